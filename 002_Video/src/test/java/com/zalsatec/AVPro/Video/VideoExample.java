package com.zalsatec.AVPro.Video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import devicestub.ShadowPacedAudioTrack;

/**
 * Plays the engine's part: sets an Activity as the Context and calls Manager as the engine would
 * through JNI, printing what comes back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class VideoExample
{
	/** The device runs for ms milliseconds of its clock. */
	static void RunFor(long ms) throws InterruptedException
	{
		for (long t = 0; t < ms; t += 10)
		{
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/** The device's H.264 decoder, which hands on what it is given. */
	static void AddVideoDecoder()
	{
		ShadowMediaCodec.addDecoder("device.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileBaseline;
		level.level = CodecProfileLevel.AVCLevel31;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder").setCapabilities(
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
						.setProfileLevels(new CodecProfileLevel[] { level })
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
	}

	/** The clip the tests ship: 2 s of 64x48 H.264 at 10 fps, a mono (440 Hz) and a stereo (880 Hz) PCM track, two text cues. */
	static File Clip() throws Exception
	{
		File file = File.createTempFile("clip", ".mov");
		try (InputStream in = VideoExample.class.getResourceAsStream("/clip.mov"))
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** A WAV file of seconds of a frequency Hz tone at 8 kHz, 16-bit, the same on every channel. */
	static File WriteWav(double seconds, int channels, double frequency) throws Exception
	{
		int frames = (int)(seconds * 8000);
		java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + frames * channels * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1)
				.putShort((short)channels).putInt(8000).putInt(8000 * channels * 2).putShort((short)(channels * 2)).putShort((short)16)
				.put("data".getBytes()).putInt(frames * channels * 2);
		for (int i = 0; i < frames * channels; i++)
		{
			wav.putShort((short)(16384 * Math.sin(2 * Math.PI * frequency * (i / channels) / 8000)));
		}
		File file = File.createTempFile("tone", ".wav");
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/** The device's media for MediaPlayer: a data source plays once its MediaInfo is registered. */
	static void RegisterForMediaPlayer(String path, int durationMs)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	static int MakePlayer(int type, int audioOutputMode)
	{
		return Manager.MakePlayer(type, false, 0, audioOutputMode, 0, 0, false, 0, 0, 0, 0, 0, 0.0, 0.0, false, true);
	}

	static String Cue(int player) throws Exception
	{
		return new String(Manager.Player_GetCurrentTextCueAsByteArray(player), "UTF-16LE");
	}

	static void Print(String name, String what, Object value)
	{
		System.out.println(name + " " + what + ": " + (value instanceof double[] ? Arrays.toString((double[])value)
				: value instanceof Object[] ? Arrays.toString((Object[])value) : value));
	}

	static void PlayerJobs(Manager manager, String name, int player, String path) throws Exception
	{
		manager.SetPlayerSurface(player, new Surface(new SurfaceTexture(0)));
		Print(name, "V2 open " + path, Manager.Player_OpenURL(player, path, "{\"X-Host\": \"engine\"}", 0, 0));
		RunFor(1000);
		Print(name, "V2 duration, width, height, dimensions", Manager._GetDuration(player) + ", " + Manager._GetWidth(player) + ", "
				+ Manager._GetHeight(player) + ", 0x" + Integer.toHexString(Manager.Player_GetVideoDimensions(player)));
		Print(name, "V2 can play, last error, video bitrate", Manager._CanPlay(player) + ", " + Manager._GetLastErrorCode(player) + ", " + Manager._GetCurrentVideoTrackBitrate(player));
		Print(name, "V2 asset info", Manager.Player_GetAssetInfo(player));
		Print(name, "V2 video track 0", Manager.Player_GetVideoTrackInfo(player, 0));
		Print(name, "V2 audio track 1", Manager.Player_GetAudioTrackInfo(player, 1));
		Print(name, "V2 text track 0", Manager.Player_GetTextTrackInfo(player, 0));
		Print(name, "V2 seekable", Manager.Player_GetSeekableTimeRanges(player));

		Print(name, "V3 select text 0, audio 1", Manager.Player_SetTrack(player, 2, 0) + ", " + Manager.Player_SetTrack(player, 1, 1));
		Manager.Player_SetVolume(player, 0.5f);
		Manager.Player_SetFlags(player, 1);
		Manager.Player_SetRate(player, 1.0f);
		for (int i = 0; i < 12; i++)
		{
			RunFor(100);
			Manager._Update(player);
			Manager.Player_Update(0);
			Manager.RenderPlayer(player);
		}
		Print(name, "V3 state after 1.2 s", Manager.Player_GetState(player));
		Print(name, "V5 frames, display rate", Manager._GetFrameCount(player) + ", " + Manager._GetVideoDisplayRate(player));
		Print(name, "V9 cue", Cue(player));
		Print(name, "V2 buffered", Manager.Player_GetBufferedTimeRanges(player));
		Manager.Player_Seek(player, 1.5, 0, 0);
		RunFor(200);
		Print(name, "V3 state after seek to 1.5 s", Manager.Player_GetState(player));
		Print(name, "V9 cue", Cue(player));
		Manager.Player_SetRate(player, 2.0f);
		RunFor(500);
		Print(name, "V3 state after 0.5 s at rate 2, looping", Manager.Player_GetState(player));
		Manager.PauseAllPlayers();
		Print(name, "V4 after PauseAllPlayers: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.PlayAllPlayers();
		Print(name, "V4 after PlayAllPlayers: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.Player_SetRate(player, 0.0f);
		Print(name, "V3 rate 0: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.Player_CloseVideo(player);
		Print(name, "V3 state after close", Manager.Player_GetState(player));
		Manager.Player_OpenURL(player, path + ".missing", "", 0, 0);
		RunFor(7000);
		Print(name, "V2 missing file: last error", Manager._GetLastErrorCode(player));
	}

	@Test
	public void Run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Manager.SetContext(activity);
		Manager manager = new Manager();
		AddVideoDecoder();
		File clip = Clip();
		File wav = WriteWav(2.0, 2, 440);
		RegisterForMediaPlayer(wav.getPath(), 2000);

		int mediaPlayer = MakePlayer(Manager.MEDIAPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		int exoPlayer = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		System.out.println("V1 MakePlayer: MediaPlayer " + mediaPlayer + ", ExoPlayer " + exoPlayer);
		PlayerJobs(manager, "MediaPlayer", mediaPlayer, wav.getPath());
		PlayerJobs(manager, "ExoPlayer", exoPlayer, clip.getPath());

		Manager.Player_OpenURL(exoPlayer, clip.getPath(), "", 0, 0);
		Manager.Player_SetRate(exoPlayer, 1.0f);
		RunFor(300);
		AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		System.out.println("V1 focus lost: ExoPlayer playing " + Manager._IsPlaying(exoPlayer));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		System.out.println("V1 focus regained: ExoPlayer playing " + Manager._IsPlaying(exoPlayer));

		Manager.DestroyPlayer(mediaPlayer);
		Manager.DestroyPlayer(exoPlayer);
		System.out.println("V1 destroyed: state of ExoPlayer's index " + Arrays.toString(Manager.Player_GetState(exoPlayer)));
		Manager.Deinitialise();

		byte[] key = new byte[16];
		System.out.println("V11 PBKDF2 key bytes: " + Manager.KeyDerivationPBKDF(java.nio.ByteBuffer.wrap("pw".getBytes()), java.nio.ByteBuffer.wrap("salt".getBytes()), 100, java.nio.ByteBuffer.wrap(key)));
		javax.crypto.Cipher encryptor = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		byte[] encrypted = encryptor.doFinal("video key".getBytes());
		javax.crypto.Cipher decryptor = Manager.CreateCryptor(javax.crypto.Cipher.DECRYPT_MODE, key, new byte[16]);
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(32);
		int length = Manager.UpdateCryptor(decryptor, java.nio.ByteBuffer.wrap(encrypted), out) + Manager.FinaliseCryptor(decryptor, out);
		System.out.println("V11 decrypted " + length + " bytes: " + new String(out.array(), 0, length) + ", SHA256 bytes: " + Manager.SHA256(encrypted).length);
	}
}
