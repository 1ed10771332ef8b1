/*
 * Checks Manager's encoder lookup, capability report, format fitting, gallery scan, permission
 * check and decryption helpers under Robolectric, with the codec shadow serving the encoders that
 * MovieCaptureExample.AddDeviceEncoders registers. SetUp runs before every test, so each test sees
 * the same two encoders and a set Context; MtkStridesAndUnknownUvOrder adds a third encoder of its
 * own. Most tests go through Fit, which builds a format and requires the adjustment to succeed,
 * and AssertSize, which checks the result.
 */
package com.zalsatec.AVPro.MovieCapture;

import static org.junit.Assert.*;

import android.Manifest;
import android.media.MediaCodecInfo.CodecProfileLevel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import devicestub.DeviceEncoders;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEncoders.ShadowMediaCodecWithImages.class)
public class ManagerTest
{
	static final String AVC = "c2.example.avc.encoder";

	@Before
	public void SetUp()
	{
		MovieCaptureExample.AddDeviceEncoders();
		Manager.setContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fit only passes when GetFormatAdjustmentForEncode answers true, which it does for a known
	 * codec even when the size stays as it was (1280x720 below); the format is changed in place
	 * and handed back.
	 */
	static VideoFormat Fit(String codec, int width, int height, double frameRate, int bitrate, boolean disableAutoLandscape)
	{
		VideoFormat format = new VideoFormat(width, height, frameRate, bitrate, 1);
		assertTrue(Manager.GetFormatAdjustmentForEncode(codec, "video/avc", format, disableAutoLandscape));
		return format;
	}

	static void AssertSize(VideoFormat format, int width, int height, boolean rotated)
	{
		// Width, height and rotation are compared as one string, so a failure shows all three at
		// once.
		assertEquals(width + "x" + height + " " + rotated, format._Width + "x" + format._Height + " " + format._Rotate90);
	}

	@Test
	public void FindsEncodersByMimeType()
	{
		assertEquals(AVC, Manager.GetEncoderCodecNameFromType("video/avc"));
		assertEquals("c2.example.aac.encoder", Manager.GetEncoderCodecNameFromType("audio/mp4a-latm"));
		// Neither text/plain nor video/hevc has a registered encoder, so both lookups answer null.
		assertNull(Manager.GetEncoderCodecNameFromType("text/plain"));
		assertNull(Manager.GetEncoderCodecNameFromType("video/hevc"));
		// The MIME type is matched without regard to case, and a type the codec doesn't support
		// answers null.
		assertEquals(AVC, Manager.GetMediaCodecInfo(AVC, "VIDEO/AVC").getName());
		assertNull(Manager.GetMediaCodecInfo(AVC, "audio/mp4a-latm"));
	}

	@Test
	public void ReportsVideoCapabilities()
	{
		// The 14 values follow the AVC encoder's registered ranges in order: bitrate
		// 64000-40000000, width 176-1920, height 144-1088, frame rate 1-60, alignment 2x2,
		// complexity 0-10 and quality 0-100.
		assertArrayEquals(new int[] { 64000, 40000000, 176, 1920, 144, 1088, 1, 60, 2, 2, 0, 10, 0, 100 },
				Manager.GetVideoCodecCapabilities(AVC, "video/avc"));
		// An audio codec and an unknown name both give null rather than an array.
		assertNull(Manager.GetVideoCodecCapabilities("c2.example.aac.encoder", "audio/mp4a-latm"));
		assertNull(Manager.GetVideoCodecCapabilities("missing", "video/avc"));
	}

	@Test
	public void SupportedFormatKeepsSizeAndProbesLayout()
	{
		// 1280x720 at 8000000 bit/s lies inside every range, so nothing is scaled, while the plane
		// layout fields are still set.
		VideoFormat format = Fit(AVC, 1280, 720, 30, 8000000, false);
		AssertSize(format, 1280, 720, false);
		assertEquals(720, format._SliceHeight);
		assertEquals(1280, format._Plane0RowStride);
		// The second plane's row stride is half the first: 640 for 1280.
		assertEquals(640, format._Plane1RowStride);
		assertEquals(1, format._UVInterleaved);
		assertEquals(1, format._UVOrder);
		// An unknown codec name answers false.
		assertFalse(Manager.GetFormatAdjustmentForEncode("missing", "video/avc", format, false));
	}

	@Test
	public void LandscapeFitsWidthThenHeightAndClampsRates()
	{
		// 3840x2160 scaled to the 1920 width limit gives 1080 rows, within 1088, and the 100000000
		// bitrate is cut to the 40000000 maximum.
		VideoFormat tooLarge = Fit(AVC, 3840, 2160, 30, 100000000, false);
		AssertSize(tooLarge, 1920, 1080, false);
		assertEquals(40000000, tooLarge._Bitrate);
		// 100x50: width raised to 176 gives 88 rows, under 144, so height wins: 288x144
		AssertSize(Fit(AVC, 100, 50, 30, 8000000, false), 288, 144, false);
		// 1920x1200: the width fits, the height is over 1088 for it
		AssertSize(Fit(AVC, 1920, 1200, 30, 8000000, false), 1740, 1088, false);
		// A 120 fps request is lowered to the top of the 1-60 range.
		assertEquals(60.0, Fit(AVC, 1280, 720, 120, 8000000, false)._FrameRate, 0.0);
	}

	@Test
	public void PortraitRotatesOnlyWhenLandscapeKeepsMoreAndAllowed()
	{
		// Portrait 1080x1920 would have to shrink to 1088 rows, while turned to landscape it fits
		// whole at 1920x1080, so it is rotated; with disableAutoLandscape it stays portrait at
		// 1080 × 1088 / 1920 = 612 wide.
		AssertSize(Fit(AVC, 1080, 1920, 30, 8000000, false), 1920, 1080, true);
		AssertSize(Fit(AVC, 1080, 1920, 30, 8000000, true), 612, 1088, false);
		// 120x160: heights raised to 144 give 108 wide, under 176, so width wins; rotated 160x120 fits less
		AssertSize(Fit(AVC, 120, 160, 30, 8000000, false), 176, 234, false);
		// 100x130: the height is raised to 144, then the width to 176
		AssertSize(Fit(AVC, 100, 130, 30, 8000000, false), 176, 228, false);
	}

	@Test
	public void MtkStridesAndUnknownUvOrder()
	{
		DeviceEncoders.AddEncoder("OMX.MTK.VIDEO.ENCODER.AVC", "video/avc",
				new int[] { CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41 },
				"size-range", "176x144-1920x1088", "alignment", "2x2", "block-size", "16x16", "bitrate-range", "64000-40000000");
		VideoFormat format = new VideoFormat(1000, 600, 30, 8000000, 1);
		// The return value isn't checked here; only the layout fields are.
		Manager.GetFormatAdjustmentForEncode("OMX.MTK.VIDEO.ENCODER.AVC", "video/avc", format, false);
		// 1008 equals the width 1000 rounded up to a multiple of 16 (63 × 16), and 504 is half of
		// it.
		assertEquals(1008, format._Plane0RowStride);
		assertEquals(504, format._Plane1RowStride);
		// The derived strides miss the chroma planes, so the order can't be read back
		assertEquals(0, format._UVOrder);
	}

	@Test
	public void UpdatesGalleryAndChecksPermissions()
	{
		// Robolectric's scanner shadow records each path handed to it.
		Manager.UpdateMediaGallery("/sdcard/Movies/a.mp4");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Movies/a.mp4"));
		// The permission reads as denied until the shadow application grants it.
		assertFalse(Manager.CheckPermission(Manifest.permission.RECORD_AUDIO));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(Manager.CheckPermission(Manifest.permission.RECORD_AUDIO));
		assertEquals(1, Manager.GetAudioInputDeviceCount());
	}

	@Test
	public void DecryptsWithDerivedKeyAndRejectsBadInput() throws Exception
	{
		// The first four bytes of the digest, read big-endian by getInt, are compared with the
		// start of the well-known SHA-256 digest of "abc".
		assertEquals("ba7816bf", String.format("%08x", ByteBuffer.wrap(Manager.SHA256("abc".getBytes())).getInt()));
		ByteBuffer key = ByteBuffer.allocate(16);
		// The answer is the number of key bytes written, the 16 the buffer has room for.
		assertEquals(16, Manager.KeyDerivationPBKDF(ByteBuffer.wrap("pw".getBytes()), ByteBuffer.wrap("salt".getBytes()), 10, key));
		// A password with a two-byte UTF-8 character decodes to fewer chars than bytes
		ByteBuffer accented = ByteBuffer.allocate(16);
		assertEquals(16, Manager.KeyDerivationPBKDF(ByteBuffer.wrap("p\u00e9".getBytes(StandardCharsets.UTF_8)), ByteBuffer.wrap("salt".getBytes()), 10, accented));
		// Matching the JCE result shows the password bytes are read as UTF-8 chars before PBKDF2
		// with HMAC-SHA256, 10 iterations and a 128-bit key.
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec("p\u00e9".toCharArray(), "salt".getBytes(), 10, 128)).getEncoded(), accented.array());
		byte[] iv = new byte[16];
		Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.array(), "AES"), new IvParameterSpec(iv));
		// PKCS5 padding takes the 20 plain bytes to 32 encrypted bytes, two AES blocks.
		byte[] encrypted = encryptor.doFinal("twenty bytes of text".getBytes(StandardCharsets.UTF_8));

		Cipher cipher = Manager.CreateCryptor(Cipher.DECRYPT_MODE, key.array(), iv);
		ByteBuffer out = ByteBuffer.allocate(64);
		// The decryptor holds back the last block until it can strip the padding, so the update
		// yields one block of 16 bytes and FinaliseCryptor the other 4 (20 = 16 + 4).
		assertEquals(16, Manager.UpdateCryptor(cipher, ByteBuffer.wrap(encrypted), out));
		assertEquals(4, Manager.FinaliseCryptor(cipher, out));
		assertEquals("twenty bytes of text", new String(out.array(), 0, out.position(), StandardCharsets.UTF_8));

		// CreateCryptor answers null for encrypt mode and for a 5-byte key, which is no AES key
		// length.
		assertNull(Manager.CreateCryptor(Cipher.ENCRYPT_MODE, key.array(), iv));
		assertNull(Manager.CreateCryptor(Cipher.DECRYPT_MODE, new byte[5], iv));
		// With a key other than the one that encrypted, the update still runs; the failure shows
		// only when FinaliseCryptor answers -1.
		Cipher wrongKey = Manager.CreateCryptor(Cipher.DECRYPT_MODE, new byte[16], iv);
		Manager.UpdateCryptor(wrongKey, ByteBuffer.wrap(encrypted), ByteBuffer.allocate(64));
		assertEquals(-1, Manager.FinaliseCryptor(wrongKey, ByteBuffer.allocate(64)));
		// A 4-byte output buffer can't take the 16-byte block, so UpdateCryptor answers -1.
		assertEquals(-1, Manager.UpdateCryptor(Manager.CreateCryptor(Cipher.DECRYPT_MODE, key.array(), iv), ByteBuffer.wrap(encrypted), ByteBuffer.allocate(4)));
	}
}
