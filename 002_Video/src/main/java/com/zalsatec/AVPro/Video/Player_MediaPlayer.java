/*
 * Plays media through an android.media.MediaPlayer and answers Player_Base's queries from it.
 * InitialiseEngine must run first: it creates the player and hooks listeners that set the volatile
 * flags. OpenMedia resets the player, sets the source and starts an asynchronous prepare. Until
 * the prepared callback sets m_bPrepared, the query methods return zeros and Play only records a
 * wish to play. Update polls the position to report new frames. Track methods map a per-type index
 * to MediaPlayer's global track index. Deinitialise releases the player, and no other method may
 * follow it.
 */
package com.zalsatec.AVPro.Video;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A player over android.media.MediaPlayer. MediaPlayer has no media cache, audio capture or 360
 * audio, so those members keep Player_Base's answers.
 */
public class Player_MediaPlayer extends Player_Base
{
	/**
	 * Created in InitialiseEngine and nulled in Deinitialise; the other methods use it without a
	 * null check, so they must only run between those two calls.
	 */
	MediaPlayer m_MediaPlayer;
	/**
	 * The MediaPlayer listeners write these flags and the other methods read them, so they are
	 * volatile to keep writes visible across threads.
	 */
	private volatile boolean m_bPrepared;
	private volatile boolean m_bPlayWhenPrepared;
	private volatile boolean m_bFinished;
	private volatile boolean m_bBuffering;
	private volatile int m_iBufferedPercent;
	/**
	 * -1 means no frame has been reported, so even a first position of 0 counts as new.
	 */
	private int m_iLastFramePositionMs = -1;

	public Player_MediaPlayer(int playerIndex, Random random, boolean constructionFlag)
	{
		super(playerIndex, random, constructionFlag);
	}

	@Override
	protected boolean InitialiseEngine()
	{
		m_MediaPlayer = new MediaPlayer();
		m_MediaPlayer.setOnPreparedListener(mp ->
		{
			m_bPrepared = true;
			// Reapplies the volume, honouring mute, once the player has reached a prepared state.
			ApplyVolume(m_bMuted ? 0.0f : m_fVolume);
			// Carries out a Play call that arrived before preparation finished.
			if (m_bPlayWhenPrepared)
			{
				Play();
			}
		});
		// A looping player never completes for good, so it is only marked finished when not
		// looping.
		m_MediaPlayer.setOnCompletionListener(mp -> m_bFinished = !m_bLooping);
		m_MediaPlayer.setOnSeekCompleteListener(mp -> m_bSeeking = false);
		m_MediaPlayer.setOnBufferingUpdateListener((mp, percent) -> m_iBufferedPercent = percent);
		m_MediaPlayer.setOnTimedTextListener((mp, text) -> m_CurrentTextCue = (text == null || text.getText() == null) ? "" : text.getText());
		m_MediaPlayer.setOnInfoListener((mp, what, extra) ->
		{
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			{
				m_bBuffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
			}
			return false;
		});
		m_MediaPlayer.setOnErrorListener((mp, what, extra) ->
		{
			AVPLog.Error("[AVProVideo] : MediaPlayer error : what = {0} : extra = {1}", what, extra);
			// An error before preparation means the source could not load; after it, decoding
			// failed. Returning true marks the error handled, so MediaPlayer does not also call
			// the completion listener.
			m_iLastError = m_bPrepared ? ERROR_DECODE_FAILED : ERROR_LOAD_FAILED;
			return true;
		});
		return true;
	}

	@Override
	public void Deinitialise()
	{
		if (m_MediaPlayer != null)
		{
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	@Override
	protected boolean OpenMedia(String url, Map<String, String> headers) throws Exception
	{
		// setDataSource is only allowed on an idle player, so any previous source is reset first.
		CloseVideo();
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file"))
		{
			// A URL with no scheme is a raw path, for example "/sdcard/clip.mp4", and is used as
			// given.
			String path = (scheme == null) ? url : uri.getPath();
			if (m_lFileOffset > 0)
			{
				// The media starts m_lFileOffset bytes into the file
				try (FileInputStream stream = new FileInputStream(path))
				{
					// The length is the bytes after the offset: a 1000-byte file with offset 200
					// gives 800 bytes read from byte 200.
					m_MediaPlayer.setDataSource(stream.getFD(), m_lFileOffset, new File(path).length() - m_lFileOffset);
				}
			}
			else
			{
				m_MediaPlayer.setDataSource(path);
			}
			// Local files count as fully buffered, so GetBufferedTimeRanges covers the whole
			// duration.
			m_iBufferedPercent = 100;
		}
		else
		{
			m_MediaPlayer.setDataSource(m_Context, uri, headers);
		}
		// Returns at once; true only means loading has begun. The prepared or error listener
		// reports the outcome later.
		m_MediaPlayer.prepareAsync();
		return true;
	}

	@Override
	public void CloseVideo()
	{
		m_MediaPlayer.reset();
		m_bPrepared = m_bPlayWhenPrepared = m_bPaused = m_bFinished = m_bSeeking = m_bBuffering = false;
		m_iBufferedPercent = 0;
		m_iLastFramePositionMs = -1;
	}

	@Override
	public void Play()
	{
		if (!m_bPrepared)
		{
			m_bPlayWhenPrepared = true;
			return;
		}
		// After a non-looping completion, Play rewinds to the start before playing again.
		if (m_bFinished)
		{
			m_MediaPlayer.seekTo(0);
		}
		m_MediaPlayer.start();
		m_bPaused = m_bFinished = false;
	}

	@Override
	public void Pause()
	{
		m_bPlayWhenPrepared = false;
		// The player is only paused when it is prepared and actually playing; m_bPaused is set
		// either way.
		if (m_bPrepared && m_MediaPlayer.isPlaying())
		{
			m_MediaPlayer.pause();
		}
		m_bPaused = true;
	}

	@Override
	public boolean IsPlaying()
	{
		return m_bPrepared && m_MediaPlayer.isPlaying();
	}

	@Override
	public boolean CanPlay()
	{
		return m_bPrepared && m_iLastError == ERROR_NONE;
	}

	@Override
	protected boolean IsFinished()
	{
		return m_bFinished;
	}

	@Override
	protected boolean IsBuffering()
	{
		return m_bBuffering;
	}

	@Override
	protected boolean IsLive()
	{
		// MediaPlayer reports a duration of -1 when there is none, as for live streams.
		return m_bPrepared && m_MediaPlayer.getDuration() < 0;
	}

	/**
	 * No tolerance seeks to the exact time; otherwise to the sync frame on the side that has one,
	 * or the closest sync frame when both have.
	 */
	@Override
	public void SeekWithTolerances(double timeS, long toleranceBeforeUS, long toleranceAfterUS)
	{
		if (!m_bPrepared)
		{
			return;
		}
		// With zero tolerance on both sides the seek is exact. For example, before 0 and after
		// 500000 selects SEEK_NEXT_SYNC.
		int mode = MediaPlayer.SEEK_CLOSEST;
		if (toleranceBeforeUS > 0 && toleranceAfterUS > 0)
		{
			mode = MediaPlayer.SEEK_CLOSEST_SYNC;
		}
		else if (toleranceBeforeUS > 0)
		{
			mode = MediaPlayer.SEEK_PREVIOUS_SYNC;
		}
		else if (toleranceAfterUS > 0)
		{
			mode = MediaPlayer.SEEK_NEXT_SYNC;
		}
		m_bSeeking = true;
		m_bFinished = false;
		// Seconds become milliseconds, truncated: 1.5 s seeks to 1500 ms.
		m_MediaPlayer.seekTo((long)(timeS * 1000.0), mode);
	}

	@Override
	public void SetPlaybackRate(float rate)
	{
		m_fPlaybackRate = rate;
		// A rate of 0 is the pause that Manager has already made
		if (m_bPrepared && rate > 0.0f)
		{
			m_MediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
		}
	}

	@Override
	protected void ApplyVolume(float volume)
	{
		m_MediaPlayer.setVolume(volume, volume);
	}

	@Override
	public void SetLooping(boolean loop)
	{
		m_bLooping = loop;
		m_MediaPlayer.setLooping(loop);
	}

	@Override
	protected double GetCurrentTimeS()
	{
		return m_bPrepared ? m_MediaPlayer.getCurrentPosition() / 1000.0 : 0.0;
	}

	@Override
	public double GetDurationS()
	{
		// Clamps the -1 of a live stream to a duration of 0.
		return m_bPrepared ? Math.max(0, m_MediaPlayer.getDuration()) / 1000.0 : 0.0;
	}

	@Override
	public int GetWidth()
	{
		return m_bPrepared ? m_MediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public int GetHeight()
	{
		return m_bPrepared ? m_MediaPlayer.getVideoHeight() : 0;
	}

	// MediaPlayer tells neither the frame rate nor the bitrate: both answer 0, as for an unknown index
	@Override
	protected float GetFrameRate()
	{
		return 0.0f;
	}

	@Override
	public int GetCurrentVideoTrackBitrate()
	{
		return 0;
	}

	/** A new video frame is out whenever the position has moved on. */
	@Override
	public void Update()
	{
		// Media without a video size, such as audio only, never reports frames.
		if (m_bPrepared && GetWidth() > 0)
		{
			int position = m_MediaPlayer.getCurrentPosition();
			if (position != m_iLastFramePositionMs)
			{
				m_iLastFramePositionMs = position;
				OnFrameOutput();
			}
		}
	}

	private static int ToMediaPlayerTrackType(int trackType)
	{
		switch (trackType)
		{
			case TRACK_VIDEO: return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
			case TRACK_AUDIO: return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
			// Any type other than video or audio maps to timed text.
			default: return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
		}
	}

	/** The MediaPlayer indices of the tracks of trackType, in order. */
	private List<Integer> ListTracks(int trackType)
	{
		List<Integer> indices = new ArrayList<Integer>();
		if (!m_bPrepared)
		{
			return indices;
		}
		MediaPlayer.TrackInfo[] tracks;
		try
		{
			tracks = m_MediaPlayer.getTrackInfo();
		}
		catch (RuntimeException e)
		{
			return indices;
		}
		int type = ToMediaPlayerTrackType(trackType);
		for (int i = 0; tracks != null && i < tracks.length; i++)
		{
			int trackTypeHere = tracks[i].getTrackType();
			// Subtitle tracks are listed as text tracks too, so both kinds share one index range.
			boolean isText = trackTypeHere == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
			if (trackTypeHere == type || (isText && type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT))
			{
				indices.add(i);
			}
		}
		return indices;
	}

	/** The MediaPlayer index of the trackIndex-th track of trackType, or -1. */
	private int FindTrack(int trackType, int trackIndex)
	{
		List<Integer> indices = ListTracks(trackType);
		// Out-of-range indices give -1; with two tracks, index 2 gives -1.
		return (trackIndex >= 0 && trackIndex < indices.size()) ? indices.get(trackIndex) : -1;
	}

	@Override
	protected int GetTrackCount(int trackType)
	{
		return ListTracks(trackType).size();
	}

	@Override
	protected Object[] GetTrackInfo(int trackType, int trackIndex)
	{
		int index = FindTrack(trackType, trackIndex);
		if (index < 0)
		{
			return null;
		}
		// index comes from the same getTrackInfo order that ListTracks walked.
		MediaPlayer.TrackInfo track = m_MediaPlayer.getTrackInfo()[index];
		MediaFormat format = track.getFormat();
		String mimeType = (format != null) ? format.getString(MediaFormat.KEY_MIME) : null;
		int channels = (format != null) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0) : 0;
		int width = (format != null) ? format.getInteger(MediaFormat.KEY_WIDTH, 0) : 0;
		int height = (format != null) ? format.getInteger(MediaFormat.KEY_HEIGHT, 0) : 0;
		boolean selected = m_MediaPlayer.getSelectedTrack(track.getTrackType()) == index;
		// The track id is MediaPlayer's global index as a string. Bitrate is always 0.
		return TrackInfo(Integer.toString(index), track.getLanguage(), mimeType, 0, channels, width, height, selected);
	}

	@Override
	protected void SetTrack(int trackType, int trackIndex)
	{
		int index = FindTrack(trackType, trackIndex);
		try
		{
			if (index >= 0)
			{
				m_MediaPlayer.selectTrack(index);
			}
			else if (trackType == TRACK_TEXT && trackIndex < 0 && m_bPrepared)
			{
				int selected = m_MediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
				if (selected >= 0)
				{
					m_MediaPlayer.deselectTrack(selected);
				}
				m_CurrentTextCue = "";
			}
		}
		catch (RuntimeException e)
		{
			AVPLog.Error("[AVProVideo] : SetTrack : {0}", e.toString());
		}
	}

	@Override
	public double[] GetSeekableTimeRanges()
	{
		// The seekable range is the whole file, from 0 to the duration; it is empty when the
		// duration is 0, as when unprepared or live.
		return (GetDurationS() > 0) ? new double[] { 0.0, GetDurationS() } : new double[0];
	}

	@Override
	public double[] GetBufferedTimeRanges()
	{
		// The buffered end scales the duration by the percent: 120 s at 25% gives the range [0,
		// 30].
		return (GetDurationS() > 0) ? new double[] { 0.0, GetDurationS() * m_iBufferedPercent / 100.0 } : new double[0];
	}

	@Override
	public void SetSurface(Surface surface)
	{
		m_MediaPlayer.setSurface(surface);
	}
}
