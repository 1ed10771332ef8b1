/*
 * Drives ExoPlayer's media cache against the loopback server. A clip is cached under the key
 * "clip" and reports CACHE_DOWNLOADING, then CACHE_CACHED with progress 1.0. A slowly served copy
 * is cancelled back to not cached. Stopping the server proves that playback then comes from the
 * cache, and removal by key clears it. Status and removal go by key, while cancelling goes by URL.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.VideoExample.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devicestub.ShadowPacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class CacheTest
{
	// One test, as the process's one cache outlives Robolectric's folders of a test
	@Test
	public void CachesPlaysFromTheCacheCancelsAndRemoves() throws Exception
	{
		// OnlineActivity marks the active network as connected and validated before Manager takes
		// the context.
		Manager.SetContext(OnlineActivity());
		AddVideoDecoder();
		HttpServer server = StartServer();
		s_Bodies.put("/files/clip.mov", Resource("/clip.mov"));
		s_Bodies.put("/slow/clip.mov", Resource("/clip.mov"));
		String url = Url(server, "/files/clip.mov");
		int player = MakePlayer(Manager.EXOPLAYER, 0);

		Manager.Player_AddMediaToCache(player, url, "clip", 0, 0, 0);
		assertEquals(Player_Base.CACHE_DOWNLOADING, Manager.Player_GetCachedMediaStatus(player, "clip")[0], 0.0);
		RunFor(2000);
		assertArrayEquals(new double[] { Player_Base.CACHE_CACHED, 1.0 }, Manager.Player_GetCachedMediaStatus(player, "clip"), 0.0);

		// /slow trickles at 50 kB/s, so 200 ms in, the download is still running when it is
		// cancelled.
		Manager.Player_AddMediaToCache(player, Url(server, "/slow/clip.mov"), "slow", 0, 0, 0);
		RunFor(200);
		Manager.Player_CancelDownloadOfMediaToCache(player, Url(server, "/slow/clip.mov"));
		RunFor(4000);
		assertArrayEquals(new double[] { Player_Base.CACHE_NOT_CACHED, 0.0 }, Manager.Player_GetCachedMediaStatus(player, "slow"), 0.0);

		// With the server gone, the open can only succeed from the cached copy, and the 2 s
		// duration shows that it did.
		server.stop(0);
		Manager.Player_OpenURL(player, url, "", 0, 0);
		RunFor(1000);
		assertEquals(2.0, Manager._GetDuration(player), 0.0);
		assertTrue(Manager._CanPlay(player));

		Manager.Player_RemoveMediaFromCache(player, "clip");
		RunFor(500);
		assertArrayEquals(new double[] { Player_Base.CACHE_NOT_CACHED, 0.0 }, Manager.Player_GetCachedMediaStatus(player, "clip"), 0.0);
		Manager.DestroyPlayer(player);

		// MediaPlayer has no cache
		int mediaPlayer = MakePlayer(Manager.MEDIAPLAYER, 0);
		// Whatever the key, the answer is two zeros.
		assertArrayEquals(new double[2], Manager.Player_GetCachedMediaStatus(mediaPlayer, "clip"), 0.0);
		Manager.DestroyPlayer(mediaPlayer);
	}
}
