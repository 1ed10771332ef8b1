// Stand-in for media3's RTSP module, which no registry serves at 1.8.0. It holds only the factory
// members that Player_ExoPlayer calls. It has no RTSP client: a source it makes keeps the settings it
// was handed and fails its preparation with an error that names them, so the player reports a load
// error as for any stream it cannot reach.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource
{
	public static final class Factory
	{
		private boolean forceUseRtpTcp;

		public Factory setForceUseRtpTcp(boolean forceUseRtpTcp)
		{
			this.forceUseRtpTcp = forceUseRtpTcp;
			return this;
		}

		public RtspMediaSource createMediaSource(MediaItem mediaItem)
		{
			return new RtspMediaSource(mediaItem, forceUseRtpTcp);
		}
	}

	private final MediaItem mediaItem;
	private final boolean forceUseRtpTcp;

	private RtspMediaSource(MediaItem mediaItem, boolean forceUseRtpTcp)
	{
		this.mediaItem = mediaItem;
		this.forceUseRtpTcp = forceUseRtpTcp;
	}

	@Override
	public MediaItem getMediaItem()
	{
		return mediaItem;
	}

	@Override
	protected void prepareSourceInternal(TransferListener mediaTransferListener)
	{
	}

	@Override
	public void maybeThrowSourceInfoRefreshError() throws IOException
	{
		// This always throws, whatever settings were handed in, and createPeriod always throws
		// too, unlike media3's RtspMediaSource, which throws here only after its RTSP session
		// fails.
		throw new IOException("No RTSP client in this build for " + mediaItem.localConfiguration.uri + (forceUseRtpTcp ? " (RTP over TCP)" : " (RTP over UDP)"));
	}

	@Override
	public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs)
	{
		throw new IllegalStateException("No RTSP client in this build");
	}

	@Override
	public void releasePeriod(MediaPeriod mediaPeriod)
	{
	}

	@Override
	protected void releaseSourceInternal()
	{
	}
}
