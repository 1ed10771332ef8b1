/*
 * Shared fixtures for the tests, plus example runs that print what Manager returns instead of
 * asserting. The static helpers advance the Robolectric clock alongside real time, register a
 * pass-through H.264 decoder, write test media and make players with fixed options. They also run
 * a loopback HTTP server whose behaviour is steered through s_Bodies, s_Token, s_Failures and
 * s_LastHeaders. Every run sets the context and registers the decoder before making players, and
 * gives a player its surface before opening media.
 */
package com.zalsatec.AVPro.Video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import devicestub.ShadowPacedAudioTrack;

/**
 * Plays the engine's part: sets an Activity as the Context and calls Manager as the engine would
 * through JNI, printing what comes back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class VideoExample
{
	/** The device runs for ms milliseconds of its clock, in step with the real one. */
	static void RunFor(long ms) throws InterruptedException
	{
		// Each 10 ms step idles the main looper by 10 ms of device time, then sleeps 10 ms so the
		// players' own threads keep pace. A request of 25 ms runs three steps (30 ms), and 0 runs
		// none.
		for (long t = 0; t < ms; t += 10)
		{
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/**
	 * The device's H.264 decoder, which hands on what it is given. Each test registers it, as
	 * media3 keeps the decoders it finds for the process.
	 */
	static void AddVideoDecoder()
	{
		// The codec copies each input buffer to the output unchanged, with 64 KiB buffers either
		// way.
		ShadowMediaCodec.addDecoder("device.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		format.setInteger(MediaFormat.KEY_WIDTH, 1920);
		format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileBaseline;
		level.level = CodecProfileLevel.AVCLevel31;
		// The list entry advertises AVC Baseline at level 3.1 up to 1920x1080 with flexible YUV
		// 4:2:0 output.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder").setCapabilities(
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
						.setProfileLevels(new CodecProfileLevel[] { level })
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
	}

	/** The clip the tests ship: 2 s of 64x48 H.264 at 10 fps, a mono (440 Hz) and a stereo (880 Hz) PCM track, two text cues. */
	static File Clip() throws Exception
	{
		// Players open a filesystem path, so the resource is copied out to a temporary file first.
		File file = File.createTempFile("clip", ".mov");
		try (InputStream in = VideoExample.class.getResourceAsStream("/clip.mov"))
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** A WAV file of seconds of a frequency Hz tone at 8 kHz, 16-bit, of amplitude 0.5 / (c + 1) on channel c. */
	static File WriteWav(double seconds, int channels, double frequency) throws Exception
	{
		// Example: 2 s of 2 channels is 16000 frames and 64000 data bytes, a 64044-byte file.
		int frames = (int)(seconds * 8000);
		java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + frames * channels * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The 44-byte RIFF header holds the chunk size (36 plus the data), PCM format 1, the
		// channel count, 8000 Hz, the byte rate 8000 × channels × 2, the block align channels × 2,
		// 16 bits, then the data size.
		wav.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1)
				.putShort((short)channels).putInt(8000).putInt(8000 * channels * 2).putShort((short)(channels * 2)).putShort((short)16)
				.put("data".getBytes()).putInt(frames * channels * 2);
		for (int i = 0; i < frames * channels; i++)
		{
			// Samples interleave: i % channels is the channel and i / channels the frame. 16384 /
			// (c + 1) divides as integers before scaling, so channel 0 peaks at 16384 (half of
			// full scale) and channel 1 at 8192.
			wav.putShort((short)(16384 / (i % channels + 1) * Math.sin(2 * Math.PI * frequency * (i / channels) / 8000)));
		}
		File file = File.createTempFile("tone", ".wav");
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/** The device's media for MediaPlayer: a data source plays once its MediaInfo is registered. */
	static void RegisterForMediaPlayer(String path, int durationMs)
	{
		// Registers durationMs for this data source with the MediaPlayer shadow, with a
		// preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	static int MakePlayer(int type, int audioOutputMode)
	{
		// Every option but the type and the audio output mode is fixed; AudioTest calls the full
		// form where it needs other values.
		return Manager.MakePlayer(type, false, 0, audioOutputMode, 0, 0, false, 0, 0, 0, 0, 0, 0.0, 0.0, false, true);
	}

	static String Cue(int player) throws Exception
	{
		// Cue bytes are UTF-16LE text.
		return new String(Manager.Player_GetCurrentTextCueAsByteArray(player), "UTF-16LE");
	}

	static void Print(String name, String what, Object value)
	{
		// double[] and Object[] go through Arrays.toString so their contents print; anything else
		// prints by its own toString.
		System.out.println(name + " " + what + ": " + (value instanceof double[] ? Arrays.toString((double[])value)
				: value instanceof Object[] ? Arrays.toString((Object[])value) : value));
	}

	static void DrivePlayer(Manager manager, String name, int player, String path) throws Exception
	{
		manager.SetPlayerSurface(player, new Surface(new SurfaceTexture(0)));
		// The header argument is a JSON object of extra request headers.
		Print(name, "open " + path, Manager.Player_OpenURL(player, path, "{\"X-Host\": \"engine\"}", 0, 0));
		RunFor(1000);
		Print(name, "duration, width, height, dimensions", Manager._GetDuration(player) + ", " + Manager._GetWidth(player) + ", "
				+ Manager._GetHeight(player) + ", 0x" + Integer.toHexString(Manager.Player_GetVideoDimensions(player)));
		Print(name, "can play, last error, video bitrate", Manager._CanPlay(player) + ", " + Manager._GetLastErrorCode(player) + ", " + Manager._GetCurrentVideoTrackBitrate(player));
		Print(name, "asset info", Manager.Player_GetAssetInfo(player));
		Print(name, "video track 0", Manager.Player_GetVideoTrackInfo(player, 0));
		Print(name, "audio track 1", Manager.Player_GetAudioTrackInfo(player, 1));
		Print(name, "text track 0", Manager.Player_GetTextTrackInfo(player, 0));
		Print(name, "seekable", Manager.Player_GetSeekableTimeRanges(player));

		Print(name, "select text 0, audio 1", Manager.Player_SetTrack(player, 2, 0) + ", " + Manager.Player_SetTrack(player, 1, 1));
		Manager.Player_SetVolume(player, 0.5f);
		Manager.Player_SetFlags(player, 1);
		Manager.Player_SetRate(player, 1.0f);
		// Twelve 100 ms steps, 1.2 s in all, each calling _Update, Player_Update(0) and
		// RenderPlayer in turn.
		for (int i = 0; i < 12; i++)
		{
			RunFor(100);
			Manager._Update(player);
			Manager.Player_Update(0);
			Manager.RenderPlayer(player);
		}
		Print(name, "state after 1.2 s", Manager.Player_GetState(player));
		Print(name, "frames, display rate", Manager._GetFrameCount(player) + ", " + Manager._GetVideoDisplayRate(player));
		Print(name, "cue", Cue(player));
		Print(name, "buffered", Manager.Player_GetBufferedTimeRanges(player));
		// A seek with both tolerances 0 lands exactly, as PlayerTest's seek test shows.
		Manager.Player_Seek(player, 1.5, 0, 0);
		RunFor(200);
		Print(name, "state after seek to 1.5 s", Manager.Player_GetState(player));
		Print(name, "cue", Cue(player));
		// Flags 1 keeps looping on, so 0.5 s at 2x from 1.5 s wraps past the 2 s end.
		Manager.Player_SetRate(player, 2.0f);
		RunFor(500);
		Print(name, "state after 0.5 s at rate 2, looping", Manager.Player_GetState(player));
		// PauseAllPlayers and PlayAllPlayers act on every player at once; the prints show this one
		// toggling.
		Manager.PauseAllPlayers();
		Print(name, "after PauseAllPlayers: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.PlayAllPlayers();
		Print(name, "after PlayAllPlayers: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.Player_SetRate(player, 0.0f);
		Print(name, "rate 0: playing, paused", Manager._IsPlaying(player) + ", " + Manager._IsPaused(player));
		Manager.Player_CloseVideo(player);
		Print(name, "state after close", Manager.Player_GetState(player));
		// The path does not exist; the 7 s wait gives the failed open time to report its error
		// code.
		Manager.Player_OpenURL(player, path + ".missing", "", 0, 0);
		RunFor(7000);
		Print(name, "missing file: last error", Manager._GetLastErrorCode(player));
	}

	static byte[] Resource(String name) throws Exception
	{
		try (InputStream in = VideoExample.class.getResourceAsStream(name))
		{
			// A missing resource gives a null stream, and so ends here in an exception.
			return in.readAllBytes();
		}
	}

	/**
	 * The loopback media server: serves s_Bodies by path, with byte ranges; a path ending in /key
	 * only with the Authorization s_Token; paths under /flaky answer 503 while s_Failures lasts.
	 * s_LastHeaders holds the headers of the last request.
	 */
	static final Map<String, byte[]> s_Bodies = new HashMap<String, byte[]>();
	/**
	 * Compared with the whole Authorization header, so the scheme word must be part of it.
	 */
	static String s_Token = "";
	/**
	 * Counts down once per /flaky request; tests set it before opening.
	 */
	static int s_Failures;
	/**
	 * Volatile because the server's handler thread writes it while the test thread reads it.
	 */
	static volatile Headers s_LastHeaders;

	static HttpServer StartServer() throws Exception
	{
		// Port 0 takes any free port, and Url reads the one chosen; a backlog of 0 takes the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Recorded before any check, so even a refused request leaves its headers behind.
			s_LastHeaders = exchange.getRequestHeaders();
			byte[] body = s_Bodies.get(path);
			String range = exchange.getRequestHeaders().getFirst("Range");
			// The checks run in order and later ones win. An unknown path gives 404, a Range
			// header 206, otherwise 200. A /key path without the token becomes 403 even when
			// unknown, and a /flaky path becomes 503 while failures last.
			int status = (body == null) ? 404 : (range != null) ? 206 : 200;
			if (path.endsWith("/key") && !s_Token.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				status = 403;
			}
			if (path.startsWith("/flaky") && s_Failures > 0)
			{
				s_Failures--;
				status = 503;
			}
			if (status >= 400)
			{
				// Length -1 sends no body.
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
				return;
			}
			// Only the range's start is read, and the response always runs to the end of the body:
			// bytes=100-199 on a 1000-byte body returns bytes 100 to 999 with Content-Range bytes
			// 100-999/1000.
			int from = (range != null) ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			exchange.sendResponseHeaders(status, body.length - from);
			// Paths under /slow trickle out at 50 kB/s
			for (int at = from, chunk = path.startsWith("/slow") ? 1000 : body.length; at < body.length; at += chunk)
			{
				// Outside /slow the chunk is the whole body, so a single write sends it all.
				exchange.getResponseBody().write(body, at, Math.min(chunk, body.length - at));
				exchange.getResponseBody().flush();
				Sleep(path.startsWith("/slow") ? 20 : 0);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Restores the interrupt flag rather than throwing, so the handler lambda, which cannot throw
	 * InterruptedException, can call it.
	 */
	static void Sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static String Url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static String MediaPlaylist(String segment, String keyLine)
	{
		// A finished playlist of one 2 s segment. keyLine comes before the segment so its key
		// applies to it, and may be empty.
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n" + keyLine + "#EXTINF:2.0,\n" + segment + "\n#EXT-X-ENDLIST\n";
	}

	/**
	 * Serves an AES-128 HLS stream under /hls (its key at /hls/key), the same stream unencrypted
	 * at /forced/stream, with no telling extension, and a master playlist of a 64x48 and a 128x96
	 * variant at /abr/master.m3u8.
	 */
	static void ServeStreams(byte[] key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// A zero IV, matching the IV the playlist's key line declares, so a player with the right
		// key decrypts the segment.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		s_Bodies.put("/hls/index.m3u8", MediaPlaylist("seg.ts", "#EXT-X-KEY:METHOD=AES-128,URI=\"key\",IV=0x00000000000000000000000000000000\n").getBytes());
		s_Bodies.put("/hls/seg.ts", cipher.doFinal(Resource("/small.ts")));
		s_Bodies.put("/hls/key", key);
		// A root-relative segment URI, so the forced stream reuses /abr/small.ts, unencrypted.
		s_Bodies.put("/forced/stream", MediaPlaylist("/abr/small.ts", "").getBytes());
		// Two variants at 60000 and 120000 bit/s; each media playlist names its .ts relative to
		// /abr.
		s_Bodies.put("/abr/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=64x48,CODECS=\"avc1.42c00a\"\nsmall.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=120000,RESOLUTION=128x96,CODECS=\"avc1.42c00b\"\nlarge.m3u8\n").getBytes());
		for (String variant : new String[] { "small", "large" })
		{
			s_Bodies.put("/abr/" + variant + ".m3u8", MediaPlaylist(variant + ".ts", "").getBytes());
			s_Bodies.put("/abr/" + variant + ".ts", Resource("/" + variant + ".ts"));
		}
	}

	/** Opens url on player with a surface, plays for ms and answers the player. */
	static int PlayStream(Manager manager, int player, String url, int forcedFormat, long ms) throws Exception
	{
		// Opens, starts at rate 1 straight away, then runs the clock. The player is returned so
		// that a fresh MakePlayer(...) can be passed straight in and kept.
		manager.SetPlayerSurface(player, new Surface(new SurfaceTexture(0)));
		Manager.Player_OpenURL(player, url, "", 0, forcedFormat);
		Manager.Player_SetRate(player, 1.0f);
		RunFor(ms);
		return player;
	}

	static String Report(int player)
	{
		return "frames " + Manager._GetFrameCount(player) + ", size " + Manager._GetWidth(player) + "x" + Manager._GetHeight(player)
				+ ", can play " + Manager._CanPlay(player) + ", error " + Manager._GetLastErrorCode(player);
	}

	@Test
	public void Streams() throws Exception
	{
		// Each case below makes a fresh player and destroys it after printing its report.
		Manager.SetContext(Robolectric.buildActivity(Activity.class).setup().get());
		Manager manager = new Manager();
		AddVideoDecoder();
		HttpServer server = StartServer();
		byte[] key = "0123456789abcdef".getBytes();
		ServeStreams(key);

		s_Token = "Bearer engine-token";
		int player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		// The token set on the player equals s_Token, so the key request is allowed.
		Manager.Player_SetKeyServerAuthToken(player, s_Token);
		PlayStream(manager, player, Url(server, "/hls/index.m3u8"), 0, 1500);
		System.out.println("AES-128 HLS with the key server's token: " + Report(player));
		Manager.DestroyPlayer(player);

		player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		// The key is handed to the player directly, with its full length.
		Manager.Player_SetDecryptionKey(player, key, key.length);
		PlayStream(manager, player, Url(server, "/hls/index.m3u8"), 0, 1500);
		System.out.println("AES-128 HLS with the key overridden: " + Report(player));
		Manager.DestroyPlayer(player);

		player = PlayStream(manager, MakePlayer(Manager.EXOPLAYER, 0), Url(server, "/forced/stream"), Player_Base.FILEFORMAT_HLS, 1500);
		System.out.println("playlist with no extension, forced HLS: " + Report(player));
		Manager.DestroyPlayer(player);

		byte[] clip = Resource("/clip.mov");
		File padded = File.createTempFile("padded", ".bin");
		Files.write(padded.toPath(), java.nio.ByteBuffer.allocate(1000 + clip.length).put(new byte[1000]).put(clip).array());
		player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		Manager.Player_OpenURL(player, padded.getPath(), "", 1000, 0);
		RunFor(1000);
		System.out.println("clip 1000 bytes into a file, opened at that offset: duration " + Manager._GetDuration(player) + ", " + Report(player));
		Manager.DestroyPlayer(player);

		s_Bodies.put("/flaky/clip.mov", clip);
		// Three 503s, and 8 s to get past them.
		s_Failures = 3;
		player = PlayStream(manager, MakePlayer(Manager.EXOPLAYER, 0), Url(server, "/flaky/clip.mov"), 0, 8000);
		System.out.println("server answered 503 three times, retried: failures left " + s_Failures + ", duration " + Manager._GetDuration(player) + ", " + Report(player));
		Manager.DestroyPlayer(player);

		for (int width : new int[] { 0, 64 })
		{
			player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
			Manager.Player_SetPlayerSettings(player, false, 0, 0, 0, 0, width, 0, true, true);
			PlayStream(manager, player, Url(server, "/abr/master.m3u8"), 0, 1500);
			System.out.println("preferred width " + width + ": selected " + Manager._GetWidth(player) + "x" + Manager._GetHeight(player) + " at " + Manager._GetCurrentVideoTrackBitrate(player) + " bit/s");
			Manager.DestroyPlayer(player);
		}
		player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		Manager.Player_SetPlayerSettings(player, false, 0, 0, 0, 0, 0, 0, true, false);
		// Nothing serves port 1 on loopback, so the open fails and the print shows its error code.
		Manager.Player_OpenURL(player, "rtsp://127.0.0.1:1/stream", "", 0, 0);
		RunFor(500);
		System.out.println("RTSP over TCP on the stand-in: error " + Manager._GetLastErrorCode(player));
		Manager.DestroyPlayer(player);
		server.stop(0);
	}

	/** The device is online: its active network is connected and validated. */
	static Activity OnlineActivity()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The capabilities are attached to the connectivity shadow's active network, so queries on
		// that network report internet and validated.
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		return activity;
	}

	@Test
	public void Cache() throws Exception
	{
		Manager.SetContext(OnlineActivity());
		Manager manager = new Manager();
		AddVideoDecoder();
		HttpServer server = StartServer();
		// Only the playlists and segments are needed here; the /abr master is cached as a stream
		// under the key "stream".
		ServeStreams(new byte[16]);
		s_Bodies.put("/files/clip.mov", Resource("/clip.mov"));
		s_Bodies.put("/slow/other.mov", Resource("/clip.mov"));

		int player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		Manager.Player_AddMediaToCache(player, Url(server, "/files/clip.mov"), "clip", 0, 0, 0);
		Manager.Player_AddMediaToCache(player, Url(server, "/abr/master.m3u8"), "stream", 0, 0, 100000);
		System.out.println("just added: clip " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "clip")));
		RunFor(2000);
		System.out.println("done: clip " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "clip"))
				+ ", stream " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "stream")));

		// At 50 kB/s a 1 s wait leaves the download running, so the status printed is
		// mid-download.
		Manager.Player_AddMediaToCache(player, Url(server, "/slow/other.mov"), "other", 0, 0, 0);
		RunFor(1000);
		System.out.println("downloading from a slow server: other " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "other")));
		Manager.Player_CancelDownloadOfMediaToCache(player, Url(server, "/slow/other.mov"));
		RunFor(500);
		System.out.println("cancelled: other " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "other")));

		// The open after the server stops can only be served from the cache.
		server.stop(0);
		manager.SetPlayerSurface(player, new Surface(new SurfaceTexture(0)));
		Manager.Player_OpenURL(player, Url(server, "/files/clip.mov"), "", 0, 0);
		Manager.Player_SetRate(player, 1.0f);
		RunFor(1000);
		System.out.println("server stopped, cached clip: duration " + Manager._GetDuration(player) + ", " + Report(player));
		Manager.Player_CloseVideo(player);

		Manager.Player_RemoveMediaFromCache(player, "clip");
		RunFor(500);
		System.out.println("removed: clip " + Arrays.toString(Manager.Player_GetCachedMediaStatus(player, "clip")));
		Manager.DestroyPlayer(player);
	}

	@Test
	public void Audio() throws Exception
	{
		Manager.SetContext(Robolectric.buildActivity(Activity.class).setup().get());
		String wav = WriteWav(4.0, 2, 440).getPath();
		int player = MakePlayer(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_CAPTURE);
		Manager.Player_OpenURL(player, wav, "", 0, 0);
		Manager.Player_SetRate(player, 1.0f);
		RunFor(1000);
		System.out.println("capture: channels " + Manager._GetCurrentAudioTrackNumChannels(player));
		// Capture is pulled on demand; the labels treat each grab as taking what has gathered
		// since the one before.
		float[] mono = Manager._GrabAudio(player, 1, 2);
		System.out.println("grabbed for 1 channel: " + mono.length + " samples, first " + Arrays.toString(Arrays.copyOf(mono, 4)));
		RunFor(1000);
		float[] stereo = Manager._GrabAudio(player, 2, 2);
		System.out.println("grabbed for 2 channels since: " + stereo.length + " samples, first frames " + Arrays.toString(Arrays.copyOf(stereo, 8)));
		Manager.DestroyPlayer(player);

		// The full MakePlayer form is needed for 360 output, to pass 4 and 1 after the output
		// mode.
		player = Manager.MakePlayer(Manager.EXOPLAYER, false, 0, Player_Base.AUDIOOUTPUT_360, 4, 1, false, 0, 0, 0, 0, 0, 0.0, 0.0, false, true);
		Manager.Player_SetPlayerSettings(player, false, 0, 2, 40, 0, 0, 0, false, false);
		Manager.Player_OpenURL(player, wav, "", 0, 0);
		Manager.Player_SetRate(player, 1.0f);
		RunFor(500);
		// Rotations are four values with w last, as the reset's [0, 0, 0, 1] shows; 0.7071 for y
		// and w is a 90-degree turn about y.
		Manager.Player_SetHeadRotation(player, 0, 0.7071, 0, 0.7071);
		Manager.Player_SetPositionTrackingEnabled(player, true);
		Manager.Player_SetAudioFocusEnabled(player, true);
		Manager.Player_SetAudioFocusProperties(player, 0.5, 60);
		// The same pair on z and w turns the focus direction 90 degrees about z.
		Manager.Player_SetAudioFocusRotation(player, 0, 0, 0.7071, 0.7071);
		Player_ExoPlayer exo = (Player_ExoPlayer)Manager.GetAVProClassForPlayerIndex(player);
		System.out.println("360 audio engine was handed: " + exo.m_Audio360);
		Manager.Player_ResetAudioFocus(player);
		System.out.println("after reset: " + exo.m_Audio360);
		Manager.DestroyPlayer(player);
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
		System.out.println("MakePlayer: MediaPlayer " + mediaPlayer + ", ExoPlayer " + exoPlayer);
		DrivePlayer(manager, "MediaPlayer", mediaPlayer, wav.getPath());
		DrivePlayer(manager, "ExoPlayer", exoPlayer, clip.getPath());

		Manager.Player_OpenURL(exoPlayer, clip.getPath(), "", 0, 0);
		Manager.Player_SetRate(exoPlayer, 1.0f);
		RunFor(300);
		// The focus request Manager made for the process, as the device's audio service holds it
		AudioManager.OnAudioFocusChangeListener focus = ((AudioFocusRequest)ReflectionHelpers.getStaticField(Manager.class, "s_AudioRequestFocus"))
				.getOnAudioFocusChangeListener();
		// A transient loss, where PlayerTest sends a full one.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		System.out.println("focus lost: ExoPlayer playing " + Manager._IsPlaying(exoPlayer));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		System.out.println("focus regained: ExoPlayer playing " + Manager._IsPlaying(exoPlayer));

		Manager.DestroyPlayer(mediaPlayer);
		Manager.DestroyPlayer(exoPlayer);
		// The index is read after destroy, so the print shows what a freed index answers.
		System.out.println("destroyed: state of ExoPlayer's index " + Arrays.toString(Manager.Player_GetState(exoPlayer)));
		// The crypto helpers below are static and are called after Deinitialise.
		Manager.Deinitialise();

		byte[] key = new byte[16];
		// The output buffer is 16 bytes, an AES-128 key, and the derivation fills it.
		System.out.println("PBKDF2 key bytes: " + Manager.KeyDerivationPBKDF(java.nio.ByteBuffer.wrap("pw".getBytes()), java.nio.ByteBuffer.wrap("salt".getBytes()), 100, java.nio.ByteBuffer.wrap(key)));
		javax.crypto.Cipher encryptor = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		byte[] encrypted = encryptor.doFinal("video key".getBytes());
		javax.crypto.Cipher decryptor = Manager.CreateCryptor(javax.crypto.Cipher.DECRYPT_MODE, key, new byte[16]);
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(32);
		// Update and finalise each answer the bytes they wrote; their sum is the plaintext length,
		// 9 for "video key".
		int length = Manager.UpdateCryptor(decryptor, java.nio.ByteBuffer.wrap(encrypted), out) + Manager.FinaliseCryptor(decryptor, out);
		System.out.println("decrypted " + length + " bytes: " + new String(out.array(), 0, length) + ", SHA256 bytes: " + Manager.SHA256(encrypted).length);
	}
}
