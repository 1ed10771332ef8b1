/*
 * Plays network and offset streams through ExoPlayer against VideoExample's loopback server,
 * judging a stream by the frames a player reached in 1.5 s. SetUp starts the server, publishes the
 * HLS, forced-format and ABR streams under KEY, and sets the token the key server accepts.
 * TearDown stops the server. PlayHls and Play destroy the player and return only its frame count,
 * so a test reads 0 as a failed stream.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.VideoExample.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devicestub.ShadowPacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class StreamTest
{
	/**
	 * 16 bytes, an AES-128 key; it encrypts the /hls segment and is what /hls/key serves.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();
	Manager m_Manager;
	HttpServer m_Server;

	@Before
	public void SetUp() throws Exception
	{
		Manager.SetContext(Robolectric.buildActivity(Activity.class).setup().get());
		m_Manager = new Manager();
		AddVideoDecoder();
		m_Server = StartServer();
		ServeStreams(KEY);
		s_Token = "Bearer right";
	}

	@After
	public void TearDown()
	{
		m_Server.stop(0);
	}

	int PlayHls(String token, byte[] key) throws Exception
	{
		int player = MakePlayer(Manager.EXOPLAYER, 0);
		Manager.Player_SetKeyServerAuthToken(player, token);
		// A null key goes over with length 0.
		Manager.Player_SetDecryptionKey(player, key, (key == null) ? 0 : key.length);
		return Play(player, Url(m_Server, "/hls/index.m3u8"), 0);
	}

	int Play(int player, String url, int forcedFormat) throws Exception
	{
		PlayStream(m_Manager, player, url, forcedFormat, 1500);
		int frames = Manager._GetFrameCount(player);
		Manager.DestroyPlayer(player);
		return frames;
	}

	@Test
	public void EncryptedHlsTakesTheTokenOrTheOverridingKey() throws Exception
	{
		assertTrue(PlayHls("Bearer right", null) > 0);
		// With the wrong token the key server answers 403, the segment cannot be decrypted and no
		// frame is drawn.
		assertEquals(0, PlayHls("Bearer wrong", null));
		// A key set on the player decrypts without any token, so the key server's 403 does not
		// block it.
		assertTrue(PlayHls(null, KEY) > 0);
		// A wrong overriding key gives 0 frames even though the key server is never needed.
		assertEquals(0, PlayHls(null, "fedcba9876543210".getBytes()));
	}

	@Test
	public void ForcedFormatPlaysAPlaylistWithNoExtension() throws Exception
	{
		assertTrue(Play(MakePlayer(Manager.EXOPLAYER, 0), Url(m_Server, "/forced/stream"), Player_Base.FILEFORMAT_HLS) > 0);
		int player = MakePlayer(Manager.EXOPLAYER, 0);
		// Without the forced format the extensionless playlist is not recognised, and the open
		// ends in ERROR_LOAD_FAILED.
		Manager.Player_OpenURL(player, Url(m_Server, "/forced/stream"), "", 0, Player_Base.FILEFORMAT_DETECT);
		RunFor(500);
		assertEquals(Player_Base.ERROR_LOAD_FAILED, Manager._GetLastErrorCode(player));
		Manager.DestroyPlayer(player);
	}

	@Test
	public void FileOffsetSkipsToTheMedia() throws Exception
	{
		byte[] clip = Resource("/clip.mov");
		File padded = File.createTempFile("padded", ".bin");
		// 500 zero bytes, then the clip. Only an offset of 500 lands on the clip's first byte;
		// offset 0 reads the zeros and fails with duration 0.
		Files.write(padded.toPath(), ByteBuffer.allocate(500 + clip.length).put(new byte[500]).put(clip).array());
		for (int offset : new int[] { 500, 0 })
		{
			int player = MakePlayer(Manager.EXOPLAYER, 0);
			Manager.Player_OpenURL(player, padded.getPath(), "", offset, 0);
			RunFor(500);
			assertEquals(offset > 0 ? 2.0 : 0.0, Manager._GetDuration(player), 0.0);
			assertEquals(offset > 0 ? Player_Base.ERROR_NONE : Player_Base.ERROR_LOAD_FAILED, Manager._GetLastErrorCode(player));
			Manager.DestroyPlayer(player);
		}
	}

	@Test
	public void HttpErrorsAreRetriedUntilTheServerRecovers() throws Exception
	{
		s_Bodies.put("/flaky/clip.mov", Resource("/clip.mov"));
		// The server answers 503 to the first four /flaky requests. 12 s gives the player time to
		// retry past them, and s_Failures at 0 shows all four were used up.
		s_Failures = 4;
		int player = MakePlayer(Manager.EXOPLAYER, 0);
		Manager.Player_OpenURL(player, Url(m_Server, "/flaky/clip.mov"), "{\"X-Host\": \"engine\"}", 0, 0);
		RunFor(12000);
		assertEquals(0, s_Failures);
		// The JSON header string is sent with the requests, as the last request's X-Host shows.
		assertEquals("engine", s_LastHeaders.getFirst("X-Host"));
		assertEquals(2.0, Manager._GetDuration(player), 0.0);
		assertEquals(Player_Base.ERROR_NONE, Manager._GetLastErrorCode(player));
		Manager.DestroyPlayer(player);
	}

	@Test
	public void PreferredSizeBoundsTheVideoSelection() throws Exception
	{
		for (int width : new int[] { 0, 64 })
		{
			int player = MakePlayer(Manager.EXOPLAYER, 0);
			Manager.Player_SetPlayerSettings(player, false, 0, 0, 0, 0, width, 0, false, true);
			PlayStream(m_Manager, player, Url(m_Server, "/abr/master.m3u8"), 0, 1000);
			// With no preferred width the 128x96 variant is chosen; a preferred width of 64 bounds
			// the choice to the 64x48 one.
			assertEquals(width > 0 ? 64 : 128, Manager._GetWidth(player));
			Manager.DestroyPlayer(player);
		}
	}
}
