/*
 * Keeps the per-player state both engines read and the host's view of it. Manager constructs a
 * subclass, calls Initialise to store the creation settings and start the engine, then
 * OpenVideoFromFile, which turns the JSON headers into a map for the engine's OpenMedia. The
 * setters only record values that the engine reads when it next builds or opens media. Frame
 * counting is shared between threads: the engine's output calls OnFrameOutput while the renderer
 * calls Render and WaitForNewFrame, all under m_FrameLock. The state, asset and track arrays
 * flatten engine queries into fixed layouts.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.os.SystemClock;
import android.view.Surface;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * What both engines share: the settings that Manager hands a player, the frame counting for the
 * host's renderer, and the layouts of the arrays that Manager returns to the engine.
 */
public abstract class Player_Base
{
	// Track types, as Manager's Player_SetTrack numbers them
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_TEXT = 2;

	// Player_OpenURL's forceFileFormat: 0 lets the engine detect the format
	public static final int FILEFORMAT_DETECT = 0;
	public static final int FILEFORMAT_HLS = 1;
	public static final int FILEFORMAT_DASH = 2;
	public static final int FILEFORMAT_SMOOTHSTREAMING = 3;

	// MakePlayer's audioOutputMode
	public static final int AUDIOOUTPUT_SYSTEM = 0;
	public static final int AUDIOOUTPUT_CAPTURE = 1;
	public static final int AUDIOOUTPUT_360 = 2;

	// Values of _GetLastErrorCode
	public static final int ERROR_NONE = 0;
	public static final int ERROR_LOAD_FAILED = 100;
	public static final int ERROR_DECODE_FAILED = 200;

	// Slot 0 of GetCachedMediaStatus
	public static final int CACHE_NOT_CACHED = 0;
	public static final int CACHE_DOWNLOADING = 1;
	public static final int CACHE_CACHED = 2;
	public static final int CACHE_FAILED = 3;

	// How long WaitForNewFrame waits at the most
	private static final long FRAME_WAIT_MS = 100;

	/**
	 * The index Manager gave this player; the ExoPlayer engine names its thread after it.
	 */
	protected final int m_iPlayerIndex;
	// Handed in by Manager; nothing tells what they are for, so they are only kept
	protected final Random m_Random;
	protected final boolean m_bConstructionFlag;

	// The values MakePlayer hands to Initialise
	protected Context m_Context;
	protected boolean m_bHintAlphaChannel;
	protected int m_iDecoderPreference;
	protected int m_iAudioOutputMode;
	protected int m_iAudio360ChannelMode;
	protected int m_iAudio360LatencyMode;
	protected boolean m_bPreferSoftwareDecoder;
	protected int m_iVideoWidthHint;
	protected int m_iVideoHeightHint;
	protected int m_iDecodeBufferSize;
	protected int m_iPlaybackMode;
	protected int m_iFileType;
	protected float m_fFpsHint;
	protected float m_fBufferDurationHint;
	protected boolean m_bRequestAudioFocus;

	// The values Player_OpenURL and Player_SetPlayerSettings hand over
	protected long m_lFileOffset;
	protected int m_iForcedFileFormat;
	protected int m_iAudioSubsystem;
	protected int m_iAudio360ChannelIndex;
	protected int m_iAudio360LatencyMS;
	protected int m_iPreferredWidth;
	protected int m_iPreferredHeight;
	protected int m_iPreferredBitrate;
	protected boolean m_bForceRtpTCP;
	protected boolean m_bForceEnableMediaCodecAsynchronousQueueing;
	protected String m_KeyServerAuthToken;
	protected byte[] m_OverrideDecryptionKey;

	/**
	 * Kept here rather than asked of the engine, so GetCurrentStateValues reports the last rate
	 * set, 0 included.
	 */
	protected float m_fPlaybackRate = 1.0f;
	/**
	 * The host's volume, kept apart from m_bMuted so that unmuting restores it.
	 */
	protected float m_fVolume = 1.0f;
	protected boolean m_bMuted;
	protected boolean m_bLooping;
	// Set by the engines: paused by Pause() until Play(), seeking until the engine has got there
	protected volatile boolean m_bPaused;
	protected volatile boolean m_bSeeking;
	protected volatile int m_iLastError = ERROR_NONE;
	/**
	 * Starts empty and is reset to empty on each open, so GetCurrentTextCue answers "" rather than
	 * null when no cue shows.
	 */
	protected volatile String m_CurrentTextCue = "";

	/**
	 * Guards the frame counters and the display rate, and is the monitor that WaitForNewFrame
	 * waits on and OnFrameOutput notifies.
	 */
	private final Object m_FrameLock = new Object();
	/**
	 * Frames put out so far, and below it the count seen at the last Render; a new frame is
	 * waiting whenever the two differ.
	 */
	private int m_iFramesOutput;
	private int m_iFramesTaken;
	/**
	 * The start time and frame count of the current one-second window, and the rate measured over
	 * the last finished window.
	 */
	private long m_lDisplayRateStartMs;
	private int m_iDisplayRateFrames;
	private float m_fDisplayRate;

	public Player_Base(int playerIndex, Random random, boolean constructionFlag)
	{
		m_iPlayerIndex = playerIndex;
		m_Random = random;
		m_bConstructionFlag = constructionFlag;
	}

	public boolean Initialise(Context context, boolean hintAlphaChannel, int decoderPreference, int audioOutputMode,
							  int audio360ChannelMode, int audio360LatencyMode, boolean preferSoftwareDecoder,
							  int videoWidthHint, int videoHeightHint, int decodeBufferSize, int playbackMode,
							  int fileType, float fpsHint, float bufferDurationHint, boolean requestAudioFocus)
	{
		m_Context = context;
		m_bHintAlphaChannel = hintAlphaChannel;
		m_iDecoderPreference = decoderPreference;
		m_iAudioOutputMode = audioOutputMode;
		m_iAudio360ChannelMode = audio360ChannelMode;
		m_iAudio360LatencyMode = audio360LatencyMode;
		m_bPreferSoftwareDecoder = preferSoftwareDecoder;
		m_iVideoWidthHint = videoWidthHint;
		m_iVideoHeightHint = videoHeightHint;
		m_iDecodeBufferSize = decodeBufferSize;
		m_iPlaybackMode = playbackMode;
		m_iFileType = fileType;
		m_fFpsHint = fpsHint;
		m_fBufferDurationHint = bufferDurationHint;
		m_bRequestAudioFocus = requestAudioFocus;
		// The settings are stored first because the engine's start-up reads them; the ExoPlayer
		// engine reads the audio output mode there.
		return InitialiseEngine();
	}

	protected abstract boolean InitialiseEngine();
	public abstract void Deinitialise();

	/**
	 * Opens url (a path, a file:// or an http(s) URL) with the headers of the JSON object
	 * httpHeaderJSON on the engine's requests. A failure shows in GetLastErrorCode; nothing throws.
	 */
	public boolean OpenVideoFromFile(String url, String httpHeaderJSON)
	{
		Map<String, String> headers = new HashMap<String, String>();
		try
		{
			// A null or empty header string gives no headers; malformed JSON throws and the catch
			// reports ERROR_LOAD_FAILED.
			if (httpHeaderJSON != null && !httpHeaderJSON.isEmpty())
			{
				JSONObject json = new JSONObject(httpHeaderJSON);
				Iterator<String> keys = json.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					headers.put(key, json.getString(key));
				}
			}
			// The previous media's error and cue are cleared before the engine opens the new one,
			// so an error the engine records while opening isn't overwritten.
			m_iLastError = ERROR_NONE;
			m_CurrentTextCue = "";
			return OpenMedia(url, headers);
		}
		catch (Exception e)
		{
			AVPLog.Error("[AVProVideo] : OpenVideoFromFile : {0} : {1}", url, e.toString());
			m_iLastError = ERROR_LOAD_FAILED;
			return false;
		}
	}

	protected abstract boolean OpenMedia(String url, Map<String, String> headers) throws Exception;
	public abstract void CloseVideo();
	public abstract void Play();
	public abstract void Pause();
	public abstract boolean IsPlaying();
	public abstract boolean CanPlay();
	protected abstract boolean IsFinished();
	protected abstract boolean IsBuffering();
	protected abstract boolean IsLive();
	public abstract void SeekWithTolerances(double timeS, long toleranceBeforeUS, long toleranceAfterUS);
	public abstract void SetPlaybackRate(float rate);
	protected abstract void ApplyVolume(float volume);
	public abstract void SetLooping(boolean loop);
	protected abstract double GetCurrentTimeS();
	public abstract double GetDurationS();
	public abstract int GetWidth();
	public abstract int GetHeight();
	protected abstract float GetFrameRate();
	protected abstract int GetTrackCount(int trackType);
	protected abstract Object[] GetTrackInfo(int trackType, int trackIndex);
	protected abstract void SetTrack(int trackType, int trackIndex);
	public abstract double[] GetSeekableTimeRanges();
	public abstract double[] GetBufferedTimeRanges();
	public abstract int GetCurrentVideoTrackBitrate();
	public abstract void SetSurface(Surface surface);

	public void Update()
	{
	}

	public boolean IsPaused()
	{
		return m_bPaused;
	}

	protected boolean IsSeeking()
	{
		return m_bSeeking;
	}

	public void SetVolume(float volume)
	{
		m_fVolume = volume;
		// Mute wins over the volume: SetVolume(0.5) while muted applies 0, and a later
		// MuteAudio(false) applies 0.5.
		ApplyVolume(m_bMuted ? 0.0f : m_fVolume);
	}

	public void MuteAudio(boolean muted)
	{
		m_bMuted = muted;
		ApplyVolume(m_bMuted ? 0.0f : m_fVolume);
	}

	public int GetLastErrorCode()
	{
		return m_iLastError;
	}

	public String GetCurrentTextCue()
	{
		return m_CurrentTextCue;
	}

	/** The width in the upper 16 bits and the height in the lower 16. */
	public int GetVideoDimensions()
	{
		// The height is masked to 16 bits so it can't spill into the width: 1920x1080 gives
		// 0x07800438.
		return (GetWidth() << 16) | (GetHeight() & 0xFFFF);
	}

	/**
	 * The 9 state values: current time (s), playback rate, playing, paused, finished, seeking,
	 * buffering, looping (each 1 or 0), and the last error code.
	 */
	public double[] GetCurrentStateValues()
	{
		// Booleans become 1 or 0 so the whole state fits one double array; the error code is
		// carried as a double too.
		return new double[] { GetCurrentTimeS(), m_fPlaybackRate, IsPlaying() ? 1 : 0, IsPaused() ? 1 : 0,
				IsFinished() ? 1 : 0, IsSeeking() ? 1 : 0, IsBuffering() ? 1 : 0, m_bLooping ? 1 : 0, m_iLastError };
	}

	/**
	 * The 8 asset values: duration (s), width, height, frame rate, the counts of video, audio and
	 * text tracks, and live (1 or 0).
	 */
	public double[] GetAssetInfo()
	{
		return new double[] { GetDurationS(), GetWidth(), GetHeight(), GetFrameRate(), GetTrackCount(TRACK_VIDEO),
				GetTrackCount(TRACK_AUDIO), GetTrackCount(TRACK_TEXT), IsLive() ? 1 : 0 };
	}

	/**
	 * A track's info, the same for every type: id, language and MIME type (Strings), bitrate,
	 * channel count, width and height (Integers, 0 when unknown), and selected (Boolean). An index
	 * with no track gives null.
	 */
	protected static Object[] TrackInfo(String id, String language, String mimeType, int bitrate, int channelCount, int width, int height, boolean selected)
	{
		// The ints and the boolean are boxed into the array, so readers unbox Integers at
		// positions 3 to 6 and a Boolean at 7.
		return new Object[] { id, language, mimeType, bitrate, channelCount, width, height, selected };
	}

	/**
	 * Each public per-type call routes to the engine's GetTrackInfo or SetTrack with the TRACK_
	 * constant for its type.
	 */
	public Object[] GetVideoTrackInfoNew(int trackIndex) { return GetTrackInfo(TRACK_VIDEO, trackIndex); }
	public Object[] GetAudioTrackInfoNew(int trackIndex) { return GetTrackInfo(TRACK_AUDIO, trackIndex); }
	public Object[] GetTextTrackInfoNew(int trackIndex) { return GetTrackInfo(TRACK_TEXT, trackIndex); }
	public void SetVideoTrack(int trackIndex) { SetTrack(TRACK_VIDEO, trackIndex); }
	public void SetAudioTrack(int trackIndex) { SetTrack(TRACK_AUDIO, trackIndex); }
	public void SetTextTrack(int trackIndex) { SetTrack(TRACK_TEXT, trackIndex); }

	/** Engines call this for each video frame they put out. */
	protected void OnFrameOutput()
	{
		synchronized (m_FrameLock)
		{
			m_iFramesOutput++;
			// elapsedRealtime is monotonic, so a wall-clock change can't skew the measured rate.
			long now = SystemClock.elapsedRealtime();
			if (m_iDisplayRateFrames == 0)
			{
				// The first frame of a window only sets its start time.
				m_lDisplayRateStartMs = now;
			}
			m_iDisplayRateFrames++;
			// The rate is measured over a second of frames at a time
			if (now - m_lDisplayRateStartMs >= 1000)
			{
				// The count includes the frame that opened the window, so the intervals are frames
				// minus 1: 31 frames with the last at 1000 ms give 30 intervals over 1000 ms, 30
				// fps. Resetting the count makes the next frame open a new window.
				m_fDisplayRate = (m_iDisplayRateFrames - 1) * 1000.0f / (now - m_lDisplayRateStartMs);
				m_iDisplayRateFrames = 0;
			}
			// Wakes WaitForNewFrame, which then compares the counters again.
			m_FrameLock.notifyAll();
		}
	}

	/** The host's renderer takes the newest frame. */
	public void Render()
	{
		synchronized (m_FrameLock)
		{
			// Marks every frame output so far as taken, however many arrived since the last
			// Render.
			m_iFramesTaken = m_iFramesOutput;
		}
	}

	/** Waits, FRAME_WAIT_MS at the most, for a frame newer than the one Render took. */
	public void WaitForNewFrame()
	{
		synchronized (m_FrameLock)
		{
			// wait may return before its time or on a notify that brings no new frame, so the time
			// left is worked out again from a fixed deadline after each wake.
			long end = System.currentTimeMillis() + FRAME_WAIT_MS;
			long left = FRAME_WAIT_MS;
			while (m_iFramesOutput == m_iFramesTaken && left > 0)
			{
				try
				{
					m_FrameLock.wait(left);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait at once, new frame or not.
					return;
				}
				left = end - System.currentTimeMillis();
			}
		}
	}

	public int GetFrameCount()
	{
		synchronized (m_FrameLock)
		{
			return m_iFramesOutput;
		}
	}

	public float GetDisplayRate()
	{
		synchronized (m_FrameLock)
		{
			return m_fDisplayRate;
		}
	}

	/**
	 * The int offset widens to the long field; the ExoPlayer engine skips that many bytes at the
	 * start of progressive media.
	 */
	public void SetSetting_FileOffset(int offset) { m_lFileOffset = offset; }
	public void SetSetting_ForcedFileFormat(int fileFormat) { m_iForcedFileFormat = fileFormat; }
	public void SetSetting_AudioSubsystem(int audioSubsystem) { m_iAudioSubsystem = audioSubsystem; }
	public void SetSetting_Audio360ChannelIndex(int channelIndex) { m_iAudio360ChannelIndex = channelIndex; }
	public void SetSetting_Audio360LatencyMS(int latencyMS) { m_iAudio360LatencyMS = latencyMS; }
	public void SetSetting_ForceRtpTCP(boolean force) { m_bForceRtpTCP = force; }
	public void SetSetting_ForceEnableMediaCodecAsynchronousQueueing(boolean force) { m_bForceEnableMediaCodecAsynchronousQueueing = force; }
	public void SetKeyServerAuthToken(String authToken) { m_KeyServerAuthToken = authToken; }
	public void SetOverrideDecryptionKey(byte[] key) { m_OverrideDecryptionKey = key; }

	public void SetPreferredVideoResolutionAndBitrate(int width, int height, int bitrate)
	{
		m_iPreferredWidth = width;
		m_iPreferredHeight = height;
		m_iPreferredBitrate = bitrate;
	}

	// An engine with no media cache, no audio capture or no 360 audio answers these as Manager
	// answers an unknown index.
	public void AddMediaToCache(String url, String key, double length, int minimumBitrate, int maximumBitrate) { }
	public void CancelDownloadOfMediaToCache(String url) { }
	public void RemoveMediaFromCache(String key) { }
	public double[] GetCachedMediaStatus(String key) { return new double[2]; }
	public int GetCurrentAudioTrackNumChannels() { return 0; }
	public float[] GrabAudio(int desiredNumChannels, int expectedNumChannels) { return null; }
	public void SetHeadRotation(float x, float y, float z, float w) { }
	public void SetPositionTrackingEnabled(boolean enabled) { }
	public void SetFocusEnabled(boolean enabled) { }
	public void SetFocusProps(float offDotProduct, float range) { }
	public void SetFocusRotation(float x, float y, float z, float w) { }
}
