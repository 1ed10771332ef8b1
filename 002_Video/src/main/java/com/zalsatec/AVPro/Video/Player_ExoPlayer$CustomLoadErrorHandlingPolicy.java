package com.zalsatec.AVPro.Video;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

// Keeps retrying loads indefinitely when the last failure was an HTTP error.
public final class Player_ExoPlayer$CustomLoadErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {
  /**
   * Starts true, so before any failure has been seen the retry count is unbounded.
   */
  public boolean m_bIsHttpError = true;

  @Override
  public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
    // Each failure sets this flag, so only the latest failure decides the next retry count.
    this.m_bIsHttpError = loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException;
    return super.getRetryDelayMsFor(loadErrorInfo);
  }

  @Override
  public final int getMinimumLoadableRetryCount(int dataType) {
    // Integer.MAX_VALUE makes HTTP retries effectively unlimited.
    return this.m_bIsHttpError ? Integer.MAX_VALUE : super.getMinimumLoadableRetryCount(dataType);
  }
}
