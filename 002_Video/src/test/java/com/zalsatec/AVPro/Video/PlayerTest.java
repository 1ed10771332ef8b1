/*
 * Exercises Manager's player API for both MediaPlayer and ExoPlayer under Robolectric: making and
 * destroying players, media info, rate, flags, seek tolerances, audio focus, frames and cues,
 * error codes and the crypto helpers. SetUp sets the context, registers the decoder and writes a 2
 * s stereo WAV that MediaPlayer can play. Open makes a player, gives it a surface before the open
 * and runs the clock 1 s. It also records every player it makes, so TearDown destroys them even
 * when an assertion fails.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.VideoExample.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import devicestub.ShadowPacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class PlayerTest
{
	/**
	 * The loops run every check on MediaPlayer first, then on ExoPlayer.
	 */
	static final int[] TYPES = { Manager.MEDIAPLAYER, Manager.EXOPLAYER };
	Manager m_Manager;
	String m_Clip;
	String m_Wav;
	final List<Integer> m_Players = new ArrayList<Integer>();

	@Before
	public void SetUp() throws Exception
	{
		Manager.SetContext(Robolectric.buildActivity(Activity.class).setup().get());
		m_Manager = new Manager();
		AddVideoDecoder();
		m_Clip = Clip().getPath();
		m_Wav = WriteWav(2.0, 2, 440).getPath();
		RegisterForMediaPlayer(m_Wav, 2000);
	}

	@After
	public void TearDown()
	{
		for (int player : m_Players)
		{
			Manager.DestroyPlayer(player);
		}
	}

	int Open(int type, String path, int audioOutputMode) throws Exception
	{
		int player = MakePlayer(type, audioOutputMode);
		m_Players.add(player);
		m_Manager.SetPlayerSurface(player, new Surface(new SurfaceTexture(0)));
		assertTrue(Manager.Player_OpenURL(player, path, "", 0, 0));
		RunFor(1000);
		return player;
	}

	int Open(int type) throws Exception
	{
		return Open(type, (type == Manager.EXOPLAYER) ? m_Clip : "file://" + m_Wav, Player_Base.AUDIOOUTPUT_SYSTEM);
	}

	@Test
	public void MakesAndDestroysPlayersOfEitherType() throws Exception
	{
		for (int type : TYPES)
		{
			int player = MakePlayer(type, Player_Base.AUDIOOUTPUT_SYSTEM);
			// Indices fall in 1 to 65534, so 0 is never a live player, which the error test relies
			// on.
			assertTrue(player >= 1 && player <= 65534);
			assertNotNull(Manager.GetAVProClassForPlayerIndex(player));
			Manager.DestroyPlayer(player);
			assertNull(Manager.GetAVProClassForPlayerIndex(player));
		}
	}

	@Test
	public void ReportsTheOpenedMedia() throws Exception
	{
		int exo = Open(Manager.EXOPLAYER);
		assertEquals(2.0, Manager._GetDuration(exo), 0.0);
		// Dimensions pack the width into the high 16 bits and the height into the low 16: (64 <<
		// 16) | 48 is 0x400030.
		assertEquals((64 << 16) | 48, Manager.Player_GetVideoDimensions(exo));
		assertArrayEquals(new double[] { 2, 64, 48, 10, 1, 2, 1, 0 }, Manager.Player_GetAssetInfo(exo), 0.0);
		assertEquals("video/avc", Manager.Player_GetVideoTrackInfo(exo, 0)[2]);
		// Element 4 tells the clip's two audio tracks apart: 1 for the first, 2 for the second.
		assertEquals(1, Manager.Player_GetAudioTrackInfo(exo, 0)[4]);
		assertEquals(2, Manager.Player_GetAudioTrackInfo(exo, 1)[4]);
		assertEquals(false, Manager.Player_GetTextTrackInfo(exo, 0)[7]);
		// The clip has a single text track, so index 1 answers null.
		assertNull(Manager.Player_GetTextTrackInfo(exo, 1));
		assertArrayEquals(new double[] { 0, 2 }, Manager.Player_GetSeekableTimeRanges(exo), 0.0);
		assertTrue(Manager._CanPlay(exo) && Manager._GetCurrentVideoTrackBitrate(exo) > 0);

		int mediaPlayer = Open(Manager.MEDIAPLAYER);
		assertEquals(2.0, Manager._GetDuration(mediaPlayer), 0.0);
		assertTrue(Manager._CanPlay(mediaPlayer));
		assertArrayEquals(new double[] { 0, 2 }, Manager.Player_GetBufferedTimeRanges(mediaPlayer), 0.0);
	}

	@Test
	public void RateZeroPausesOtherRatesPlayAtThatRate() throws Exception
	{
		for (int type : TYPES)
		{
			int player = Open(type);
			Manager.Player_SetRate(player, 1.0f);
			RunFor(300);
			assertTrue(Manager._IsPlaying(player));
			Manager.Player_SetRate(player, 0.0f);
			// Element 0 of the state is the position; pausing must hold it within 20 ms over the
			// next 300 ms.
			double pausedAt = Manager.Player_GetState(player)[0];
			RunFor(300);
			assertTrue(Manager._IsPaused(player) && !Manager._IsPlaying(player));
			assertEquals(pausedAt, Manager.Player_GetState(player)[0], 0.02);
			// Under Robolectric ExoPlayer's audio keeps 1x, so the rate shows on the video clock
			Manager.Player_SetTrack(player, 1, -1);
			Manager.Player_SetRate(player, 2.0f);
			RunFor(400);
			double[] state = Manager.Player_GetState(player);
			// Element 1 of the state holds the rate as set.
			assertEquals(2.0, state[1], 0.0);
			assertTrue(Manager._IsPlaying(player));
			// Robolectric's MediaPlayer keeps its own speed
			if (type == Manager.EXOPLAYER)
			{
				// 400 ms at 2x moves the position 0.8 s past the pause point; the 0.25 margin
				// covers the clock's pacing.
				assertEquals(pausedAt + 0.8, state[0], 0.25);
			}
		}
	}

	@Test
	public void FlagsLoopAndMute() throws Exception
	{
		int mediaPlayer = Open(Manager.MEDIAPLAYER);
		Manager.Player_SetVolume(mediaPlayer, 0.5f);
		// Flags 3 drops the MediaPlayer's left volume to 0, and flags 1 brings back the 0.5 set
		// before, so muting keeps the volume rather than overwriting it.
		Manager.Player_SetFlags(mediaPlayer, 3);
		assertEquals(0.0f, Shadows.shadowOf(((Player_MediaPlayer)Manager.GetAVProClassForPlayerIndex(mediaPlayer)).m_MediaPlayer).getLeftVolume(), 0.0f);
		Manager.Player_SetFlags(mediaPlayer, 1);
		assertEquals(0.5f, Shadows.shadowOf(((Player_MediaPlayer)Manager.GetAVProClassForPlayerIndex(mediaPlayer)).m_MediaPlayer).getLeftVolume(), 0.0f);

		int exo = Open(Manager.EXOPLAYER);
		Manager.Player_SetFlags(exo, 1);
		Manager.Player_SetRate(exo, 1.0f);
		// 3 s is longer than the 2 s clip, so with flags 1 playback has wrapped: state[7] reads 1,
		// state[4] reads 0, and the player is still playing.
		RunFor(3000);
		double[] state = Manager.Player_GetState(exo);
		assertEquals(1.0, state[7], 0.0);
		assertEquals(0.0, state[4], 0.0);
		assertTrue(Manager._IsPlaying(exo));
		Manager.Player_SetFlags(exo, 2);
		RunFor(3000);
		// Once flags 2 drops the loop, 3 s runs past the end and state[4] turns to 1.
		assertEquals(1.0, Manager.Player_GetState(exo)[4], 0.0);
	}

	@Test
	public void SeekTolerancesChooseTheSyncFrames() throws Exception
	{
		int exo = Open(Manager.EXOPLAYER);
		// The clip has sync frames at 0 s and 1 s
		Manager.Player_Seek(exo, 1.45, 0.0, 0.0);
		RunFor(300);
		assertEquals(1.45, Manager.Player_GetState(exo)[0], 0.001);
		// A before tolerance of -1 lets the seek fall back 0.45 s to the sync frame at 1 s.
		Manager.Player_Seek(exo, 1.45, -1.0, 0.0);
		RunFor(300);
		assertEquals(1.0, Manager.Player_GetState(exo)[0], 0.001);
		// An after tolerance of 1 lets a seek to 0.55 move forward 0.45 s to the sync frame at 1
		// s.
		Manager.Player_Seek(exo, 0.55, 0.0, 1.0);
		RunFor(300);
		assertEquals(1.0, Manager.Player_GetState(exo)[0], 0.001);
		// Both sync frames are in range (0 s is 0.45 before, 1 s is 0.55 after), and the closer
		// one, at 0 s, is taken.
		Manager.Player_Seek(exo, 0.45, 0.5, 0.6);
		RunFor(300);
		assertEquals(0.0, Manager.Player_GetState(exo)[0], 0.001);
	}

	@Test
	public void FocusLossPausesPlayingPlayersAndRegainResumesThem() throws Exception
	{
		int playing = Open(Manager.EXOPLAYER);
		int paused = Open(Manager.MEDIAPLAYER);
		Manager.Player_SetRate(playing, 1.0f);
		RunFor(200);
		// Manager keeps one focus request for the process in a private static field; calling its
		// listener directly plays the system's part in a focus change.
		AudioFocusRequest request = ReflectionHelpers.getStaticField(Manager.class, "s_AudioRequestFocus");
		request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(Manager._IsPlaying(playing));
		request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(Manager._IsPlaying(playing));
		// Regaining focus resumes only players that were playing at the loss, so the MediaPlayer
		// that was never started stays paused.
		assertFalse(Manager._IsPlaying(paused));
	}

	@Test
	public void CountsFramesAndShowsCues() throws Exception
	{
		int exo = Open(Manager.EXOPLAYER);
		// Track type 2 is text; selecting index 0 answers true because the clip has that track.
		assertTrue(Manager.Player_SetTrack(exo, 2, 0));
		Manager.Player_SetFlags(exo, 1);
		Manager.Player_SetRate(exo, 1.0f);
		RunFor(2500);
		Manager.RenderPlayer(exo);
		int frames = Manager._GetFrameCount(exo);
		// Looping at 10 fps, 2.5 s gives about 25 frames; 20 leaves slack.
		assertTrue("frames " + frames, frames >= 20);
		assertEquals(10.0f, Manager._GetVideoDisplayRate(exo), 1.5f);
		// The first cue covers the first second and the second cue the rest, so the expected text
		// depends on where the loop stands.
		String cue = (Manager.Player_GetState(exo)[0] < 1.0) ? "Hello from the clip" : "Second cue";
		assertEquals(cue, new String(Manager.Player_GetCurrentTextCueAsByteArray(exo), "UTF-16LE"));
		Manager.Player_SetTrack(exo, 2, -1);
		RunFor(100);
		// Deselecting text gives a zero-length array rather than null; only an unknown index gives
		// null.
		assertEquals(0, Manager.Player_GetCurrentTextCueAsByteArray(exo).length);
		long start = System.currentTimeMillis();
		Manager.WaitForNewFramePlayer(exo);
		// With the player running, a new frame must arrive well within 1 s.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void FailedOpensGiveErrorCodesAndUnknownIndicesDefaults() throws Exception
	{
		File broken = File.createTempFile("broken", ".mp4");
		// An ftyp box header followed by three bytes: the file claims to be MP4 but holds no
		// media.
		Files.write(broken.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p', 1, 2, 3 });
		assertEquals(Player_Base.ERROR_LOAD_FAILED, Manager._GetLastErrorCode(Open(Manager.EXOPLAYER, broken.getPath(), 0)));
		int mediaPlayer = MakePlayer(Manager.MEDIAPLAYER, 0);
		m_Players.add(mediaPlayer);
		// MediaPlayer fails at once: OpenURL answers false and the error is already set.
		// ExoPlayer's open, by contrast, answered true and its error appeared only after the clock
		// ran.
		assertFalse(Manager.Player_OpenURL(mediaPlayer, "/missing.wav", "", 0, 0));
		assertEquals(Player_Base.ERROR_LOAD_FAILED, Manager._GetLastErrorCode(mediaPlayer));

		// Index 0 is never issued, so every query answers its default: zero arrays sized as for a
		// live player, null or false.
		assertArrayEquals(new double[9], Manager.Player_GetState(0), 0.0);
		assertArrayEquals(new double[8], Manager.Player_GetAssetInfo(0), 0.0);
		assertFalse(Manager.Player_OpenURL(0, m_Clip, "", 0, 0));
		assertNull(Manager.Player_GetVideoTrackInfo(0, 0));
		assertNull(Manager.Player_GetCurrentTextCueAsByteArray(0));
		assertFalse(Manager.Player_SetTrack(0, 0, 0));
	}

	@Test
	public void DecryptsWithTheCryptorHelpers() throws Exception
	{
		ByteBuffer key = ByteBuffer.allocate(32);
		// KeyDerivationPBKDF fills the output buffer and answers how many bytes it wrote, here 32.
		assertEquals(32, Manager.KeyDerivationPBKDF(ByteBuffer.wrap("pw".getBytes()), ByteBuffer.wrap("salt".getBytes()), 10, key));
		// A password with a two-byte UTF-8 character decodes to fewer chars than bytes
		ByteBuffer accented = ByteBuffer.allocate(32);
		assertEquals(32, Manager.KeyDerivationPBKDF(ByteBuffer.wrap("p\u00e9".getBytes(StandardCharsets.UTF_8)), ByteBuffer.wrap("salt".getBytes()), 10, accented));
		// The result must equal the JDK's PBKDF2-HMAC-SHA256 over the password's characters, so
		// the bytes are decoded as UTF-8 rather than taken one per char.
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec("p\u00e9".toCharArray(), "salt".getBytes(), 10, 256)).getEncoded(), accented.array());
		Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.array(), "AES"), new IvParameterSpec(new byte[16]));
		// 17 bytes of plaintext pad to two AES blocks, 32 bytes of ciphertext.
		byte[] encrypted = encryptor.doFinal("seventeen bytes!!".getBytes());
		Cipher cipher = Manager.CreateCryptor(Cipher.DECRYPT_MODE, key.array(), new byte[16]);
		ByteBuffer out = ByteBuffer.allocate(64);
		// Update releases the first 16 bytes and holds the last block back for the padding check;
		// finalise adds the remaining 1 byte, 17 in all.
		assertEquals(16, Manager.UpdateCryptor(cipher, ByteBuffer.wrap(encrypted), out));
		assertEquals(1, Manager.FinaliseCryptor(cipher, out));
		assertEquals("seventeen bytes!!", new String(out.array(), 0, out.position()));
		assertEquals(32, Manager.SHA256(encrypted).length);
		// CreateCryptor makes only decryptors: encrypt mode answers null.
		assertNull(Manager.CreateCryptor(Cipher.ENCRYPT_MODE, key.array(), new byte[16]));
		Cipher wrongKey = Manager.CreateCryptor(Cipher.DECRYPT_MODE, new byte[32], new byte[16]);
		Manager.UpdateCryptor(wrongKey, ByteBuffer.wrap(encrypted), ByteBuffer.allocate(64));
		// With a key that does not match, finalising answers -1 instead of throwing.
		assertEquals(-1, Manager.FinaliseCryptor(wrongKey, ByteBuffer.allocate(64)));
	}
}
