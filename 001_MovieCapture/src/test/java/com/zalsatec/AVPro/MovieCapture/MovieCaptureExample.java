/*
 * Drives Manager through the calls an engine makes and prints each answer instead of asserting it,
 * so a run shows what the helpers give on the registered encoders. AddDeviceEncoders is shared
 * with ManagerTest's SetUp. Run then sets the Context, queries the encoders, fits three formats,
 * scans a path, checks a permission before and after a grant, and round-trips text through key
 * derivation and decryption.
 */
package com.zalsatec.AVPro.MovieCapture;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodecInfo.CodecProfileLevel;


import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import devicestub.DeviceEncoders;

/**
 * Plays the engine's part: sets the Context and calls Manager as the engine would through JNI,
 * on a stand-in device with an H.264 and an AAC encoder. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEncoders.ShadowMediaCodecWithImages.class)
public class MovieCaptureExample
{
	/**
	 * Registers one AVC encoder (High profile, level 4.1) whose size, alignment, block size,
	 * bitrate, frame rate, complexity and quality ranges the fitting and capability tests depend
	 * on, and one AAC-LC encoder with its bitrate, sample rates and channel count.
	 */
	static void AddDeviceEncoders()
	{
		DeviceEncoders.AddEncoder("c2.example.avc.encoder", "video/avc",
				new int[] { CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41 },
				"size-range", "176x144-1920x1088", "alignment", "2x2", "block-size", "16x16",
				"bitrate-range", "64000-40000000", "frame-rate-range", "1-60",
				"complexity-range", "0-10", "quality-range", "0-100");
		DeviceEncoders.AddEncoder("c2.example.aac.encoder", "audio/mp4a-latm",
				new int[] { CodecProfileLevel.AACObjectLC, 0 },
				"bitrate-range", "8000-320000", "sample-rate-ranges", "8000,16000,44100,48000", "max-channel-count", "2");
	}

	@Test
	public void Run() throws Exception
	{
		AddDeviceEncoders();
		Application app = RuntimeEnvironment.getApplication();
		Manager.setContext(app);

		String video = Manager.GetEncoderCodecNameFromType("video/avc");
		System.out.println("video/avc encoder: " + video);
		System.out.println("audio/mp4a-latm encoder: " + Manager.GetEncoderCodecNameFromType("audio/mp4a-latm"));
		// No encoder serves text/plain, so this prints null.
		System.out.println("text/plain encoder: " + Manager.GetEncoderCodecNameFromType("text/plain"));
		System.out.println("codec info: " + Manager.GetMediaCodecInfo(video, "video/avc").getName());
		System.out.println("capabilities: " + Arrays.toString(Manager.GetVideoCodecCapabilities(video, "video/avc")));

		VideoFormat[] formats = {
				new VideoFormat(1280, 720, 30, 8000000, 1),
				new VideoFormat(3840, 2160, 30, 100000000, 1),
				new VideoFormat(1080, 1920, 30, 8000000, 1) };
		for (VideoFormat format : formats)
		{
			String before = format._Width + "x" + format._Height;
			// The printed flag is the method's return, true for a known codec even when the size
			// stays, so only the sizes before and after show what changed.
			boolean changed = Manager.GetFormatAdjustmentForEncode(video, "video/avc", format, false);
			System.out.println("fit " + before + " changed=" + changed + " -> " + format);
		}

		Manager.UpdateMediaGallery("/sdcard/Movies/capture.mp4");
		System.out.println("scanned: " + ShadowMediaScannerConnection.getSavedPaths());

		System.out.println("CAMERA before grant: " + Manager.CheckPermission(Manifest.permission.CAMERA));
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		System.out.println("CAMERA after grant: " + Manager.CheckPermission(Manifest.permission.CAMERA));

		byte[] salt = "salt-of-the-host".getBytes(StandardCharsets.UTF_8);
		ByteBuffer key = ByteBuffer.allocate(32);
		// A 32-byte buffer makes a 32-byte key, so the cipher below runs as AES-256.
		int keyLength = Manager.KeyDerivationPBKDF(ByteBuffer.wrap("password".getBytes(StandardCharsets.UTF_8)), ByteBuffer.wrap(salt), 1000, key);
		byte[] iv = new byte[16];
		// These 30 plain bytes pad to 32, so decryption gives 16 from the update and 14 from the
		// finalise.
		byte[] plain = "a movie captured by the engine".getBytes(StandardCharsets.UTF_8);
		Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.array(), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = encryptor.doFinal(plain);

		Cipher decryptor = Manager.CreateCryptor(Cipher.DECRYPT_MODE, key.array(), iv);
		ByteBuffer out = ByteBuffer.allocate(64);
		int updated = Manager.UpdateCryptor(decryptor, ByteBuffer.wrap(encrypted), out);
		int finalised = Manager.FinaliseCryptor(decryptor, out);
		System.out.println("PBKDF key bytes: " + keyLength + ", decrypted " + updated + "+" + finalised + " bytes: "
				+ new String(out.array(), 0, out.position(), StandardCharsets.UTF_8));
		// Encrypt mode gets no cryptor, so this prints null.
		System.out.println("encrypt mode cryptor: " + Manager.CreateCryptor(Cipher.ENCRYPT_MODE, key.array(), iv));
		// BigInteger with signum 1 reads the digest as positive, so the hex has no sign but drops
		// leading zero digits.
		System.out.println("SHA256 of the text: " + new java.math.BigInteger(1, Manager.SHA256(plain)).toString(16));
		System.out.println("audio input devices: " + Manager.GetAudioInputDeviceCount());
	}
}
