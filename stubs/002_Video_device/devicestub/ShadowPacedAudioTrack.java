// Stand-in for the device's audio output, used under Robolectric by 002_Video's example and tests.
// Robolectric's AudioTrack counts every byte written as played at once, so a player's audio clock
// would run to the end of the media in one step. This one plays at the track's sample rate by the
// device's clock, at the speed of its playback params, from play() until pause(), and takes no
// more than its buffer holds, as an audio output does.
package devicestub;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack
{
	@RealObject
	private AudioTrack m_Track;
	private int m_iHeadAtStart;
	private long m_lStartMs = -1;

	@Implementation
	@Override
	protected int getPlaybackHeadPosition()
	{
		PlaybackParams params = getPlaybackParams();
		float speed = (params == null) ? 1.0f : params.getSpeed();
		long played = (m_lStartMs < 0) ? 0 : (long)((SystemClock.uptimeMillis() - m_lStartMs) * m_Track.getSampleRate() * speed / 1000);
		return (int)Math.min(super.getPlaybackHeadPosition(), m_iHeadAtStart + played);
	}

	@Implementation
	@Override
	protected void play()
	{
		m_iHeadAtStart = getPlaybackHeadPosition();
		super.play();
		m_lStartMs = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected int native_write_native_bytes(ByteBuffer buffer, int offset, int sizeInBytes, int format, boolean isBlocking)
	{
		int frameSize = m_Track.getChannelCount() * AudioFormat.getBytesPerSample(m_Track.getAudioFormat());
		int queued = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
		int free = (native_get_buffer_size_frames() - queued) * frameSize;
		// The write is cut to the frames the buffer has room for, even when isBlocking is true, so
		// a blocking write can return short here, unlike AudioTrack in WRITE_BLOCKING mode, which
		// waits until every byte is written.
		return super.native_write_native_bytes(buffer, offset, Math.max(0, Math.min(sizeInBytes, free)), format, isBlocking);
	}

	@Implementation
	@Override
	public void setPlaybackParams(PlaybackParams params)
	{
		m_iHeadAtStart = getPlaybackHeadPosition();
		m_lStartMs = (m_lStartMs < 0) ? -1 : SystemClock.uptimeMillis();
		super.setPlaybackParams(params);
	}

	@Implementation
	protected void pause()
	{
		m_iHeadAtStart = getPlaybackHeadPosition();
		m_lStartMs = -1;
		Shadow.directlyOn(m_Track, AudioTrack.class, "pause");
	}

	@Implementation
	@Override
	protected void flush()
	{
		super.flush();
		m_iHeadAtStart = 0;
		m_lStartMs = (m_lStartMs < 0) ? -1 : SystemClock.uptimeMillis();
	}
}
