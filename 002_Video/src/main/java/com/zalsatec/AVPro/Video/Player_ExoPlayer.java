/*
 * Plays media with ExoPlayer on a HandlerThread per player: every host call goes through Call or
 * Run, which run the work on that thread and wait for its answer, or give a fallback when no
 * engine exists. Each OpenMedia releases the old ExoPlayer, builds a new one with the stored
 * volume, looping and preferred-video settings, and picks a media source by content type, playing
 * from the cache when a completed download matches the URL. With audio capture on, a tee processor
 * copies decoded PCM into a shared buffer that GrabAudio drains. A process-wide cache, its
 * download manager and their bookkeeping live on one more thread, made on the first cache call.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import spatialaudio.SpatialAudioEngine;

/**
 * A player over androidx.media3 ExoPlayer. The engine lives on a thread of its own, so that the
 * host may call from any thread; each call is run there and waited for.
 */
public class Player_ExoPlayer extends Player_Base
{
	/**
	 * Made in InitialiseEngine and quit in Deinitialise; the ExoPlayer is built on its looper, so
	 * player callbacks and Call's tasks share this one thread.
	 */
	private HandlerThread m_Thread;
	private Handler m_Handler;
	/**
	 * Null before the first open, after CloseVideo and when a build failed; the instance Call
	 * checks it on the player thread and answers the fallback then.
	 */
	ExoPlayer m_Player;
	private DefaultTrackSelector m_TrackSelector;
	private Surface m_Surface;
	/**
	 * When set, the surface is attached as soon as the engine is built, so a frame can show before
	 * Play; otherwise it waits for the first Play.
	 */
	private boolean m_bShowPosterFrame;
	/**
	 * True from the first Play after an open until CloseVideo; SetSurface attaches a new surface
	 * at once only when this or the poster frame flag is set.
	 */
	private volatile boolean m_bStarted;

	// Audio captured for the host: interleaved samples of m_iCaptureChannels channels
	private final Object m_CaptureLock = new Object();
	/**
	 * Grown as needed by CaptureSink and never shrunk; m_iCaptureCount says how much of it holds
	 * samples.
	 */
	private float[] m_CaptureSamples = new float[4096];
	private int m_iCaptureCount;
	private int m_iCaptureChannels;
	private int m_iCaptureEncoding;
	/**
	 * The cap in samples, set on each flush to two seconds' worth: 2 × 48000 × 2 = 192000 for 48
	 * kHz stereo.
	 */
	private int m_iCaptureMaxSamples;

	/**
	 * Made only when the output mode is AUDIOOUTPUT_360; the 360 setters forward to it when it
	 * exists and otherwise only store their values.
	 */
	SpatialAudioEngine m_Audio360;

	// One media cache for every player of the process, run on a thread of its own
	private static Handler s_CacheHandler;
	/**
	 * Set once by CacheHandler; until some player makes a cache call, s_CacheHandler stays null.
	 */
	private static SimpleCache s_Cache;
	private static DownloadManager s_DownloadManager;
	// Downloads being prepared, key to url, and the keys whose preparation failed
	private static final Map<String, String> s_PreparingDownloads = new HashMap<String, String>();
	/**
	 * This set and s_PreparingDownloads are read and changed only in tasks posted to the cache
	 * thread and in DownloadHelper's callbacks.
	 */
	private static final Set<String> s_FailedDownloads = new HashSet<String>();

	public Player_ExoPlayer(int playerIndex, Random random, boolean constructionFlag)
	{
		super(playerIndex, random, constructionFlag);
	}

	public void SetShowPosterFrame(boolean show)
	{
		m_bShowPosterFrame = show;
	}

	/**
	 * Runs call inline when already on the handler's thread, since posting and waiting there would
	 * block that thread on itself; from any other thread it posts a FutureTask and blocks until it
	 * ends. A null handler, an exception in call or an interrupted wait all give fallback, the
	 * exception logged.
	 */
	private static <T> T Call(Handler handler, Callable<T> call, T fallback)
	{
		try
		{
			if (handler == null)
			{
				return fallback;
			}
			if (Looper.myLooper() == handler.getLooper())
			{
				return call.call();
			}
			FutureTask<T> task = new FutureTask<T>(call);
			handler.post(task);
			return task.get();
		}
		catch (Exception e)
		{
			AVPLog.Error("[AVProVideo] : ExoPlayer call failed : {0}", e.toString());
			return fallback;
		}
	}

	/** Runs call on the player's thread when there is a player, else answers fallback. */
	private <T> T Call(Callable<T> call, T fallback)
	{
		// The null check runs on the player thread, so it sees the m_Player that OpenMedia and
		// CloseVideo set there.
		return Call(m_Handler, () -> (m_Player != null) ? call.call() : fallback, fallback);
	}

	private void Run(Runnable runnable)
	{
		// The result is discarded; with no player or no handler the runnable doesn't run.
		Call(() -> { runnable.run(); return null; }, null);
	}

	@Override
	protected boolean InitialiseEngine()
	{
		m_Thread = new HandlerThread("AVProVideo-" + m_iPlayerIndex);
		m_Thread.start();
		m_Handler = new Handler(m_Thread.getLooper());
		if (m_iAudioOutputMode == AUDIOOUTPUT_360)
		{
			m_Audio360 = new SpatialAudioEngine(m_iAudio360ChannelMode, m_iAudio360LatencyMode);
		}
		return true;
	}

	@Override
	public void Deinitialise()
	{
		// CloseVideo runs before the thread quits, because a task posted to a quit looper never
		// runs and Call's task.get would wait for it for ever.
		CloseVideo();
		if (m_Audio360 != null)
		{
			m_Audio360.release();
		}
		m_Thread.quitSafely();
		// With the handler gone, every later Call answers its fallback at once.
		m_Handler = null;
	}

	/** A fresh engine for each media, built with the settings in force. */
	private void BuildPlayer()
	{
		// A fresh factory per build, so the audio sink follows the output mode in force at the
		// time.
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(m_Context)
		{
			@Override
			protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams)
			{
				if (m_iAudioOutputMode != AUDIOOUTPUT_CAPTURE)
				{
					return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
				}
				// In capture mode the sink's processor chain is one TeeAudioProcessor, which hands
				// each PCM buffer to CaptureSink as it passes through.
				return new DefaultAudioSink.Builder(context).setAudioProcessors(new AudioProcessor[] { new TeeAudioProcessor(new CaptureSink()) }).build();
			}
		};
		if (m_bForceEnableMediaCodecAsynchronousQueueing)
		{
			renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
		}
		m_TrackSelector = new DefaultTrackSelector(m_Context);
		// The engine takes the player thread's looper, so its listeners run there and Call runs
		// their work inline.
		m_Player = new ExoPlayer.Builder(m_Context, renderersFactory).setLooper(m_Thread.getLooper()).setTrackSelector(m_TrackSelector).build();
		// Settings made while no engine existed were only stored; they are applied to this one
		// here.
		ApplyPreferredVideo();
		ApplyVolume(m_bMuted ? 0.0f : m_fVolume);
		m_Player.setRepeatMode(m_bLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
		// Each video frame the engine releases counts toward GetFrameCount and the display rate.
		m_Player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> OnFrameOutput());
		m_Player.addListener(new Player.Listener()
		{
			@Override
			public void onPlaybackStateChanged(int state)
			{
				if (state == Player.STATE_READY || state == Player.STATE_ENDED)
				{
					// A seek counts as done once the engine is ready again or has reached the end.
					m_bSeeking = false;
				}
			}

			@Override
			public void onPlayerError(PlaybackException error)
			{
				AVPLog.Error("[AVProVideo] : ExoPlayer error : {0} : {1}", error.getErrorCodeName(), error.getMessage());
				// Codes from the first decoder code up to, not including, the first audio track
				// code count as decode failures; every other error as a load failure.
				boolean decoding = error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && error.errorCode < PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED;
				m_iLastError = decoding ? ERROR_DECODE_FAILED : ERROR_LOAD_FAILED;
			}

			@Override
			public void onCues(CueGroup cueGroup)
			{
				StringBuilder text = new StringBuilder();
				for (Cue cue : cueGroup.cues)
				{
					if (cue.text != null)
					{
						// Cues are joined with newlines, cues with no text are skipped, and an
						// empty group clears the cue.
						text.append(text.length() > 0 ? "\n" : "").append(cue.text);
					}
				}
				m_CurrentTextCue = text.toString();
			}
		});
		if (m_Surface != null && m_bShowPosterFrame)
		{
			m_Player.setVideoSurface(m_Surface);
		}
	}

	@Override
	protected boolean OpenMedia(String url, Map<String, String> headers) throws Exception
	{
		CloseVideo();
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null)
		{
			uri = Uri.fromFile(new File(url));
		}
		final Uri mediaUri = uri;
		// The engine is built and the source prepared on the player thread; Call answers false
		// when there is no handler or a step throws.
		boolean opened = Call(m_Handler, () ->
		{
			BuildPlayer();
			m_Player.setMediaSource(BuildMediaSource(mediaUri, headers));
			m_Player.prepare();
			return true;
		}, false);
		// On success the error stays as OpenVideoFromFile reset it, or as the engine's listener
		// may already have set it.
		m_iLastError = opened ? m_iLastError : ERROR_LOAD_FAILED;
		return opened;
	}

	private MediaSource BuildMediaSource(Uri uri, Map<String, String> headers)
	{
		DataSource.Factory dataSourceFactory = DataSourceFactory(headers);
		MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(ForcedMimeType()).build();

		// Media downloaded into the cache plays from there
		Download download = FindDownload(uri.toString());
		if (download != null && download.state == Download.STATE_COMPLETED)
		{
			mediaItem = download.request.toMediaItem();
			// Reads are served from s_Cache with the network behind it, and the null write sink
			// keeps playback from adding to the cache.
			dataSourceFactory = new CacheDataSource.Factory().setCache(s_Cache).setUpstreamDataSourceFactory(dataSourceFactory).setCacheWriteDataSinkFactory(null);
		}

		CustomLoadErrorHandlingPolicy loadErrorHandlingPolicy = new CustomLoadErrorHandlingPolicy();
		// The type comes from the forced MIME type when one is set, else from the URI.
		int contentType = Util.inferContentTypeForUriAndMimeType(uri, mediaItem.localConfiguration.mimeType);
		if (contentType == C.CONTENT_TYPE_RTSP)
		{
			// RTSP gets its own source factory, so the HTTP headers, the cache and the file offset
			// don't apply to it.
			return new RtspMediaSource.Factory().setForceUseRtpTcp(m_bForceRtpTCP).createMediaSource(mediaItem);
		}
		if (contentType == C.CONTENT_TYPE_HLS)
		{
			// Key requests go out with the auth token, or are answered with the overriding key
			Map<String, String> keyHeaders = new HashMap<String, String>(headers);
			if (m_KeyServerAuthToken != null)
			{
				keyHeaders.put("Authorization", m_KeyServerAuthToken);
			}
			final DataSource.Factory mediaFactory = dataSourceFactory;
			final DataSource.Factory keyFactory = DataSourceFactory(keyHeaders);
			final byte[] overrideKey = m_OverrideDecryptionKey;
			// Only DRM loads, the HLS keys, go to the overriding key or the key factory; playlists
			// and segments use the media factory.
			return new HlsMediaSource.Factory(dataType ->
			{
				if (dataType != C.DATA_TYPE_DRM)
				{
					return mediaFactory.createDataSource();
				}
				return (overrideKey != null) ? new ByteArrayDataSource(overrideKey) : keyFactory.createDataSource();
			}).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(mediaItem);
		}
		// The offset applies only to progressive media; HLS has returned above, and DASH and
		// SmoothStreaming pass through unchanged.
		if (contentType == C.CONTENT_TYPE_OTHER && m_lFileOffset > 0)
		{
			// The media starts m_lFileOffset bytes into the file
			final DataSource.Factory upstreamFactory = dataSourceFactory;
			final long offset = m_lFileOffset;
			dataSourceFactory = () -> new OffsetDataSource(upstreamFactory.createDataSource(), offset);
		}
		return new DefaultMediaSourceFactory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(mediaItem);
	}

	/** Local files and HTTP(S), the HTTP requests sent with headers. */
	private DataSource.Factory DataSourceFactory(Map<String, String> headers)
	{
		// Cross-protocol redirects are allowed, so an http URL may be redirected to https and on.
		return new DefaultDataSource.Factory(m_Context, new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setDefaultRequestProperties(headers));
	}

	/** Reads its upstream source from offset bytes on, as if the data began there. */
	private static final class OffsetDataSource implements DataSource
	{
		private final DataSource m_Upstream;
		private final long m_lOffset;

		OffsetDataSource(DataSource upstream, long offset)
		{
			m_Upstream = upstream;
			m_lOffset = offset;
		}

		@Override public void addTransferListener(TransferListener transferListener) { m_Upstream.addTransferListener(transferListener); }
		/**
		 * subrange moves the request's position forward by the offset and shortens a set length to
		 * match: with an offset of 100, a read at position 0 starts at file byte 100.
		 */
		@Override public long open(DataSpec dataSpec) throws IOException { return m_Upstream.open(dataSpec.subrange(m_lOffset)); }
		/**
		 * Reads, the URI and close pass straight through; only open shifts the position.
		 */
		@Override public int read(byte[] buffer, int offset, int length) throws IOException { return m_Upstream.read(buffer, offset, length); }
		@Override public Uri getUri() { return m_Upstream.getUri(); }
		@Override public void close() throws IOException { m_Upstream.close(); }
	}

	// Keeps retrying loads indefinitely when the last failure was an HTTP error.
	public static final class CustomLoadErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy
	{
		/**
		 * Starts true, so before any failure has been seen the retry count is unbounded.
		 */
		public boolean m_bIsHttpError = true;

		@Override
		public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo)
		{
			// Each failure sets this flag, so only the latest failure decides the next retry count.
			this.m_bIsHttpError = loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException;
			// The delay itself is the default policy's.
			return super.getRetryDelayMsFor(loadErrorInfo);
		}

		@Override
		public final int getMinimumLoadableRetryCount(int dataType)
		{
			// Integer.MAX_VALUE makes HTTP retries effectively unlimited.
			return this.m_bIsHttpError ? Integer.MAX_VALUE : super.getMinimumLoadableRetryCount(dataType);
		}
	}

	@Override
	public void CloseVideo()
	{
		// Release runs on the player thread; with no player the instance Call skips it.
		Call(() ->
		{
			m_Player.release();
			m_Player = null;
			return null;
		}, null);
		// The flags reset even without a player, so a closed player reads as not paused, not
		// seeking and not started.
		m_bPaused = m_bSeeking = m_bStarted = false;
		synchronized (m_CaptureLock)
		{
			// The old media's samples are dropped so that GrabAudio can't return them after the
			// next open.
			m_iCaptureCount = 0;
		}
	}

	@Override
	public void Play()
	{
		// Set on the caller's thread before the post, so IsPaused answers false at once.
		m_bPaused = false;
		Run(() ->
		{
			if (m_Player.getPlaybackState() == Player.STATE_ENDED)
			{
				// Play after the end restarts from the default position instead of doing nothing.
				m_Player.seekToDefaultPosition();
			}
			// The first Play after an open attaches the surface, unless BuildPlayer already did
			// for a poster frame.
			if (!m_bStarted && m_Surface != null && !m_bShowPosterFrame)
			{
				m_Player.setVideoSurface(m_Surface);
			}
			m_bStarted = true;
			m_Player.play();
		});
	}

	@Override
	public void Pause()
	{
		m_bPaused = true;
		Run(() -> m_Player.pause());
	}

	@Override
	public boolean IsPlaying()
	{
		// playWhenReady stays true after the end and while idle, so those states are excluded.
		return Call(() -> m_Player.getPlayWhenReady() && m_Player.getPlaybackState() != Player.STATE_ENDED && m_Player.getPlaybackState() != Player.STATE_IDLE, false);
	}

	@Override
	public boolean CanPlay()
	{
		// Ready or ended counts as playable; buffering and idle don't.
		return Call(() -> m_Player.getPlaybackState() == Player.STATE_READY || m_Player.getPlaybackState() == Player.STATE_ENDED, false);
	}

	@Override
	protected boolean IsFinished()
	{
		return Call(() -> m_Player.getPlaybackState() == Player.STATE_ENDED, false);
	}

	@Override
	protected boolean IsBuffering()
	{
		return Call(() -> m_Player.getPlaybackState() == Player.STATE_BUFFERING, false);
	}

	@Override
	protected boolean IsLive()
	{
		return Call(() -> m_Player.isCurrentMediaItemLive(), false);
	}

	@Override
	public void SeekWithTolerances(double timeS, long toleranceBeforeUS, long toleranceAfterUS)
	{
		Run(() ->
		{
			m_bSeeking = true;
			// The tolerances are in microseconds and let the engine land that much early or late.
			m_Player.setSeekParameters(new SeekParameters(toleranceBeforeUS, toleranceAfterUS));
			// Seconds become whole milliseconds, truncated: 12.3456 becomes 12345.
			m_Player.seekTo((long)(timeS * 1000.0));
		});
	}

	@Override
	public void SetPlaybackRate(float rate)
	{
		// Stored before the check, so a rate of 0 still shows in the state values.
		m_fPlaybackRate = rate;
		// A rate of 0 is the pause that Manager has already made
		if (rate > 0.0f)
		{
			Run(() -> m_Player.setPlaybackSpeed(rate));
		}
	}

	@Override
	protected void ApplyVolume(float volume)
	{
		// Captured audio goes to the host, not to the device's output
		Run(() -> m_Player.setVolume(m_iAudioOutputMode == AUDIOOUTPUT_CAPTURE ? 0.0f : volume));
	}

	@Override
	public void SetLooping(boolean loop)
	{
		m_bLooping = loop;
		Run(() -> m_Player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF));
	}

	@Override
	protected double GetCurrentTimeS()
	{
		return Call(() -> m_Player.getCurrentPosition() / 1000.0, 0.0);
	}

	@Override
	public double GetDurationS()
	{
		// TIME_UNSET, an unknown duration, reads as 0.
		return Call(() -> (m_Player.getDuration() == C.TIME_UNSET) ? 0.0 : m_Player.getDuration() / 1000.0, 0.0);
	}

	/** The format the engine is playing for trackType, else that of its selected track, or null. */
	private Format SelectedFormat(int trackType)
	{
		return Call(() ->
		{
			// trackType here is a media3 C.TRACK_TYPE_ value, and anything but video asks for the
			// audio format.
			Format playing = (trackType == C.TRACK_TYPE_VIDEO) ? m_Player.getVideoFormat() : m_Player.getAudioFormat();
			if (playing != null)
			{
				return playing;
			}
			// Until the renderer has a format, the first selected track of the type in the current
			// tracks is used instead.
			for (Tracks.Group group : m_Player.getCurrentTracks().getGroups())
			{
				for (int i = 0; group.getType() == trackType && i < group.length; i++)
				{
					if (group.isTrackSelected(i))
					{
						return group.getTrackFormat(i);
					}
				}
			}
			return null;
		}, null);
	}

	@Override
	public int GetWidth()
	{
		Format format = SelectedFormat(C.TRACK_TYPE_VIDEO);
		// Format.NO_VALUE is -1, so Math.max turns an unknown width into 0; the getters below do
		// the same.
		return (format != null) ? Math.max(format.width, 0) : 0;
	}

	@Override
	public int GetHeight()
	{
		Format format = SelectedFormat(C.TRACK_TYPE_VIDEO);
		return (format != null) ? Math.max(format.height, 0) : 0;
	}

	@Override
	protected float GetFrameRate()
	{
		Format format = SelectedFormat(C.TRACK_TYPE_VIDEO);
		return (format != null) ? Math.max(format.frameRate, 0.0f) : 0.0f;
	}

	@Override
	public int GetCurrentVideoTrackBitrate()
	{
		Format format = SelectedFormat(C.TRACK_TYPE_VIDEO);
		return (format != null) ? Math.max(format.bitrate, 0) : 0;
	}

	@Override
	public int GetCurrentAudioTrackNumChannels()
	{
		Format format = SelectedFormat(C.TRACK_TYPE_AUDIO);
		return (format != null) ? Math.max(format.channelCount, 0) : 0;
	}

	private static int ToMedia3TrackType(int trackType)
	{
		switch (trackType)
		{
			case TRACK_VIDEO: return C.TRACK_TYPE_VIDEO;
			case TRACK_AUDIO: return C.TRACK_TYPE_AUDIO;
			// Every value other than TRACK_VIDEO and TRACK_AUDIO maps to text.
			default: return C.TRACK_TYPE_TEXT;
		}
	}

	/** Every track of trackType, as pairs of its group and its index in the group. */
	private List<Object[]> ListTracks(int trackType)
	{
		return Call(() ->
		{
			List<Object[]> tracks = new ArrayList<Object[]>();
			for (Tracks.Group group : m_Player.getCurrentTracks().getGroups())
			{
				// The type test sits in the loop condition, so groups of other types add nothing.
				// Indices run across groups in order: groups of 1 and 2 audio tracks give indices
				// 0, 1 and 2, the last two from the second group.
				for (int i = 0; group.getType() == ToMedia3TrackType(trackType) && i < group.length; i++)
				{
					tracks.add(new Object[] { group, i });
				}
			}
			return tracks;
		}, new ArrayList<Object[]>());
	}

	@Override
	protected int GetTrackCount(int trackType)
	{
		return ListTracks(trackType).size();
	}

	@Override
	protected Object[] GetTrackInfo(int trackType, int trackIndex)
	{
		List<Object[]> tracks = ListTracks(trackType);
		// An index outside 0 to count - 1 gives null.
		if (trackIndex < 0 || trackIndex >= tracks.size())
		{
			return null;
		}
		Tracks.Group group = (Tracks.Group)tracks.get(trackIndex)[0];
		int index = (Integer)tracks.get(trackIndex)[1];
		Format format = group.getTrackFormat(index);
		return TrackInfo(format.id, format.language, format.sampleMimeType, Math.max(format.bitrate, 0), Math.max(format.channelCount, 0),
				Math.max(format.width, 0), Math.max(format.height, 0), group.isTrackSelected(index));
	}

	/** Selects the trackIndex-th track of trackType; an index below 0 turns the type off. */
	@Override
	protected void SetTrack(int trackType, int trackIndex)
	{
		// The list is taken before the post; Run's task then reads it on the player thread.
		List<Object[]> tracks = ListTracks(trackType);
		Run(() ->
		{
			int type = ToMedia3TrackType(trackType);
			TrackSelectionParameters.Builder parameters = m_Player.getTrackSelectionParameters().buildUpon();
			if (trackIndex < 0)
			{
				parameters.setTrackTypeDisabled(type, true);
				m_CurrentTextCue = (type == C.TRACK_TYPE_TEXT) ? "" : m_CurrentTextCue;
			}
			else if (trackIndex < tracks.size())
			{
				Tracks.Group group = (Tracks.Group)tracks.get(trackIndex)[0];
				// The override selects just that one track of its group and replaces any earlier
				// override for the type, and re-enabling the type undoes an earlier index below 0.
				parameters.setTrackTypeDisabled(type, false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), (Integer)tracks.get(trackIndex)[1]));
			}
			// Parameters are set even when nothing changed: an index past the end leaves them as
			// they were.
			m_Player.setTrackSelectionParameters(parameters.build());
		});
	}

	@Override
	public double[] GetSeekableTimeRanges()
	{
		// One range from 0 to the duration when the item is seekable and its duration known, else
		// an empty array.
		return Call(() -> m_Player.isCurrentMediaItemSeekable() && m_Player.getDuration() != C.TIME_UNSET ? new double[] { 0.0, m_Player.getDuration() / 1000.0 } : new double[0], new double[0]);
	}

	@Override
	public double[] GetBufferedTimeRanges()
	{
		// A single range from the playhead to the buffered position, both in seconds.
		return Call(() -> new double[] { m_Player.getCurrentPosition() / 1000.0, m_Player.getBufferedPosition() / 1000.0 }, new double[0]);
	}

	@Override
	public void SetSurface(Surface surface)
	{
		// Stored even with no player, so BuildPlayer and Play can attach it later.
		m_Surface = surface;
		Run(() ->
		{
			if (m_bStarted || m_bShowPosterFrame)
			{
				m_Player.setVideoSurface(surface);
			}
		});
	}

	@Override
	public void SetPreferredVideoResolutionAndBitrate(int width, int height, int bitrate)
	{
		super.SetPreferredVideoResolutionAndBitrate(width, height, bitrate);
		// Applied now on the player thread; with no player BuildPlayer applies the stored values
		// later.
		Run(this::ApplyPreferredVideo);
	}

	/** The preferred width, height and bitrate bound the video track selection; 0 leaves it open. */
	private void ApplyPreferredVideo()
	{
		// A value of 0 or below becomes Integer.MAX_VALUE: 1280, 0, 0 caps only the width, at
		// 1280.
		m_TrackSelector.setParameters(m_TrackSelector.buildUponParameters()
				.setMaxVideoSize(m_iPreferredWidth > 0 ? m_iPreferredWidth : Integer.MAX_VALUE, m_iPreferredHeight > 0 ? m_iPreferredHeight : Integer.MAX_VALUE)
				.setMaxVideoBitrate(m_iPreferredBitrate > 0 ? m_iPreferredBitrate : Integer.MAX_VALUE));
	}

	/** Gathers the decoded PCM for GrabAudio, as floats, at most 2 seconds of it. */
	private final class CaptureSink implements TeeAudioProcessor.AudioBufferSink
	{
		@Override
		public void flush(int sampleRateHz, int channelCount, int encoding)
		{
			synchronized (m_CaptureLock)
			{
				// Samples of another channel count can't be grabbed with the new ones
				m_iCaptureCount = (channelCount == m_iCaptureChannels) ? m_iCaptureCount : 0;
				m_iCaptureChannels = channelCount;
				m_iCaptureEncoding = encoding;
				m_iCaptureMaxSamples = 2 * sampleRateHz * channelCount;
			}
		}

		@Override
		public void handleBuffer(ByteBuffer buffer)
		{
			// duplicate has its own position, so reading doesn't move the position of the buffer
			// the tee passes on; the PCM is read little-endian.
			ByteBuffer data = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			boolean isFloat = m_iCaptureEncoding == C.ENCODING_PCM_FLOAT;
			synchronized (m_CaptureLock)
			{
				// A float sample is 4 bytes and a 16-bit one 2: a 4096-byte buffer holds 1024
				// float or 2048 short samples.
				int count = data.remaining() / (isFloat ? 4 : 2);
				if (m_iCaptureCount + count > m_iCaptureMaxSamples)
				{
					// Past the two-second cap the gathered samples are dropped, and gathering
					// starts over with this buffer.
					m_iCaptureCount = 0;
				}
				if (m_iCaptureCount + count > m_CaptureSamples.length)
				{
					m_CaptureSamples = Arrays.copyOf(m_CaptureSamples, m_iCaptureCount + count);
				}
				for (int i = 0; i < count; i++)
				{
					// 16-bit samples are scaled by 1/32768 into the range -1 to just under 1.
					m_CaptureSamples[m_iCaptureCount++] = isFloat ? data.getFloat() : data.getShort() / 32768.0f;
				}
			}
		}
	}

	/**
	 * The samples gathered since the last grab, interleaved for desiredNumChannels. Fewer channels
	 * take the mean of the source channels that fold onto each; more repeat the source channels.
	 */
	@Override
	public float[] GrabAudio(int desiredNumChannels, int expectedNumChannels)
	{
		// Only capture mode gathers samples; other modes and a channel count of 0 or below give
		// null.
		if (m_iAudioOutputMode != AUDIOOUTPUT_CAPTURE || desiredNumChannels <= 0)
		{
			return null;
		}
		synchronized (m_CaptureLock)
		{
			// A channel count of 0, before any flush, is taken as 1 so the division works.
			int channels = Math.max(m_iCaptureChannels, 1);
			// A partial frame at the end is left out.
			int frames = m_iCaptureCount / channels;
			float[] samples = new float[frames * desiredNumChannels];
			for (int frame = 0; frame < frames; frame++)
			{
				for (int channel = 0; channel < desiredNumChannels; channel++)
				{
					float sum = 0.0f;
					int folded = 0;
					// Source channels channel, channel + desired and so on fold onto channel: 6
					// channels grabbed as 2 average 0, 2 and 4 into the first and 1, 3 and 5 into
					// the second. With more channels desired than there are, each takes source
					// channel % channels alone, so stereo grabbed as 4 gives L, R, L, R.
					for (int source = channel % channels; source < channels; source += desiredNumChannels)
					{
						sum += m_CaptureSamples[frame * channels + source];
						folded++;
					}
					samples[frame * desiredNumChannels + channel] = sum / folded;
				}
			}
			// Grabbing empties the buffer, so each sample is returned once.
			m_iCaptureCount = 0;
			return samples;
		}
	}

	@Override
	public void SetSetting_Audio360ChannelIndex(int channelIndex)
	{
		super.SetSetting_Audio360ChannelIndex(channelIndex);
		// Stored in the base first, then forwarded when the 360 engine exists.
		if (m_Audio360 != null) m_Audio360.setChannelIndex(channelIndex);
	}

	@Override
	public void SetSetting_Audio360LatencyMS(int latencyMS)
	{
		super.SetSetting_Audio360LatencyMS(latencyMS);
		if (m_Audio360 != null) m_Audio360.setLatencyMs(latencyMS);
	}

	@Override
	public void SetHeadRotation(float x, float y, float z, float w)
	{
		if (m_Audio360 != null) m_Audio360.setHeadRotation(x, y, z, w);
	}

	@Override
	public void SetPositionTrackingEnabled(boolean enabled)
	{
		if (m_Audio360 != null) m_Audio360.setPositionTracking(enabled);
	}

	@Override
	public void SetFocusEnabled(boolean enabled)
	{
		if (m_Audio360 != null) m_Audio360.setFocusEnabled(enabled);
	}

	@Override
	public void SetFocusProps(float offDotProduct, float range)
	{
		if (m_Audio360 != null) m_Audio360.setFocusProperties(offDotProduct, range);
	}

	@Override
	public void SetFocusRotation(float x, float y, float z, float w)
	{
		if (m_Audio360 != null) m_Audio360.setFocusRotation(x, y, z, w);
	}

	/** Makes the process's cache and its download manager on first use. */
	private static synchronized Handler CacheHandler(Context context)
	{
		// The method is synchronized, so concurrent first calls make only one thread and one
		// cache.
		if (s_CacheHandler == null)
		{
			HandlerThread thread = new HandlerThread("AVProVideo-Cache");
			thread.start();
			s_CacheHandler = new Handler(thread.getLooper());
			// The cache and manager are made on the cache thread and waited for, so they exist
			// when this returns unless making them threw, which Call logs.
			Call(s_CacheHandler, () ->
			{
				StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
				// NoOpCacheEvictor never evicts, so cached media stays until RemoveMediaFromCache
				// removes it.
				s_Cache = new SimpleCache(new File(context.getCacheDir(), "AVProVideoCache"), new NoOpCacheEvictor(), database);
				// Downloads run on two pooled threads, and resumeDownloads starts those left
				// queued in the index.
				s_DownloadManager = new DownloadManager(context, database, s_Cache, new DefaultDataSource.Factory(context), Executors.newFixedThreadPool(2));
				s_DownloadManager.resumeDownloads();
				return null;
			}, null);
		}
		return s_CacheHandler;
	}

	/** The download of url in the cache, or null. */
	private static Download FindDownload(String url)
	{
		// With no cache thread yet, Call answers null at once, so nothing plays from the cache
		// until a cache call has run; the match is on the exact URI string of the request.
		return Call(s_CacheHandler, () ->
		{
			try (DownloadCursor cursor = s_DownloadManager.getDownloadIndex().getDownloads())
			{
				while (cursor.moveToNext())
				{
					if (cursor.getDownload().request.uri.toString().equals(url))
					{
						return cursor.getDownload();
					}
				}
			}
			return null;
		}, null);
	}

	/**
	 * Downloads url into the cache under key: a progressive file whole, an adaptive stream with its
	 * tracks whose bitrate lies between the bounds, for length seconds when length is above 0.
	 */
	@Override
	public void AddMediaToCache(String url, String key, double length, int minimumBitrate, int maximumBitrate)
	{
		Context context = m_Context;
		MediaItem mediaItem = new MediaItem.Builder().setUri(url).setMimeType(ForcedMimeType()).build();
		Call(CacheHandler(context), () ->
		{
			// A retry clears an earlier failure, and the preparing entry lets GetCachedMediaStatus
			// report downloading straight away.
			s_FailedDownloads.remove(key);
			s_PreparingDownloads.put(key, url);
			// The helper reports back through the callback below, on the cache thread where
			// prepare is called.
			DownloadHelper helper = DownloadHelper.forMediaItem(context, mediaItem, new DefaultRenderersFactory(context), new DefaultDataSource.Factory(context));
			helper.prepare(new DownloadHelper.Callback()
			{
				@Override
				public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable)
				{
					// Cancelled while being prepared
					if (s_PreparingDownloads.remove(key) == null)
					{
						helper.release();
						return;
					}
					// An adaptive stream has a manifest; a progressive file is taken whole
					for (int period = 0; helper.getManifest() != null && period < helper.getPeriodCount(); period++)
					{
						helper.replaceTrackSelections(period, DownloadHelper.getDefaultTrackSelectorParameters(context).buildUpon()
								.setMinVideoBitrate(minimumBitrate).setMaxVideoBitrate(maximumBitrate > 0 ? maximumBitrate : Integer.MAX_VALUE).build());
					}
					// The key becomes the request id; a length of 30 asks for 30000 ms from
					// position 0, otherwise the whole media is requested.
					DownloadRequest request = (length > 0) ? helper.getDownloadRequest(key, null, 0, (long)(length * 1000.0)) : helper.getDownloadRequest(key, null);
					s_DownloadManager.addDownload(request);
					helper.release();
				}

				@Override
				public void onPrepareError(DownloadHelper helper, IOException e)
				{
					AVPLog.Error("[AVProVideo] : AddMediaToCache : {0} : {1}", url, e.toString());
					s_PreparingDownloads.remove(key);
					// The failure is remembered by key, since no download exists to carry it.
					s_FailedDownloads.add(key);
					helper.release();
				}
			});
			return null;
		}, null);
	}

	/** The MIME type that forceFileFormat gives the media item, or null to detect it. */
	private String ForcedMimeType()
	{
		switch (m_iForcedFileFormat)
		{
			case FILEFORMAT_HLS: return MimeTypes.APPLICATION_M3U8;
			case FILEFORMAT_DASH: return MimeTypes.APPLICATION_MPD;
			case FILEFORMAT_SMOOTHSTREAMING: return MimeTypes.APPLICATION_SS;
			default: return null;
		}
	}

	@Override
	public void CancelDownloadOfMediaToCache(String url)
	{
		// Dropping the preparing entry makes onPrepared release the helper instead of adding the
		// download; values().remove drops one entry with that URL.
		Call(CacheHandler(m_Context), () -> s_PreparingDownloads.values().remove(url), false);
		Download download = FindDownload(url);
		// A completed download is kept; only an unfinished one is removed.
		if (download != null && download.state != Download.STATE_COMPLETED)
		{
			Call(s_CacheHandler, () -> { s_DownloadManager.removeDownload(download.request.id); return null; }, null);
		}
	}

	@Override
	public void RemoveMediaFromCache(String key)
	{
		// Completed data is removed too, by the key that AddMediaToCache used as the request id.
		Call(CacheHandler(m_Context), () -> { s_PreparingDownloads.remove(key); s_FailedDownloads.remove(key); s_DownloadManager.removeDownload(key); return null; }, null);
	}

	@Override
	public double[] GetCachedMediaStatus(String key)
	{
		return Call(CacheHandler(m_Context), () ->
		{
			// Failed wins over preparing, and neither has any progress yet.
			if (s_PreparingDownloads.containsKey(key) || s_FailedDownloads.contains(key))
			{
				return new double[] { s_FailedDownloads.contains(key) ? CACHE_FAILED : CACHE_DOWNLOADING, 0.0 };
			}
			Download download = null;
			// Current downloads are searched first, the last match kept, then the index for
			// downloads no longer current.
			for (Download current : s_DownloadManager.getCurrentDownloads())
			{
				download = current.request.id.equals(key) ? current : download;
			}
			download = (download != null) ? download : s_DownloadManager.getDownloadIndex().getDownload(key);
			// A download being removed already reads as not cached.
			if (download == null || download.state == Download.STATE_REMOVING)
			{
				return new double[] { CACHE_NOT_CACHED, 0.0 };
			}
			// The percentage is below 0 when unknown and is clamped to 0; 42.5 percent becomes
			// 0.425.
			double progress = Math.max(download.getPercentDownloaded(), 0.0f) / 100.0;
			switch (download.state)
			{
				// Completed reads as fully downloaded whatever the percentage says.
				case Download.STATE_COMPLETED: return new double[] { CACHE_CACHED, 1.0 };
				case Download.STATE_FAILED: return new double[] { CACHE_FAILED, progress };
				default: return new double[] { CACHE_DOWNLOADING, progress };
			}
		}, new double[2]);
	}
}
