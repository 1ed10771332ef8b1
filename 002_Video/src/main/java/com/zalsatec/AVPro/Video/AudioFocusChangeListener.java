/*
 * Turns audio focus changes into calls to Manager.PauseAllPlayers on a loss and
 * Manager.PlayAllPlayers on a gain, leaving a change of 0 without effect.
 */
package com.zalsatec.AVPro.Video;

import android.media.AudioManager;

/**
 * Handed to the audio focus request that Manager makes. A loss of focus, lasting or passing,
 * pauses the playing players; regaining it resumes those players.
 */
public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener
{
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		AVPLog.Debug("[AVProVideo] : onAudioFocusChange : {0}", focusChange);
		// Every AUDIOFOCUS_LOSS value is negative and every AUDIOFOCUS_GAIN value positive
		if (focusChange < 0)
		{
			Manager.PauseAllPlayers();
		}
		else if (focusChange > 0)
		{
			Manager.PlayAllPlayers();
		}
	}
}
