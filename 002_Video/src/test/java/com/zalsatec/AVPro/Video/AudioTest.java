/*
 * Checks the ExoPlayer audio paths that go around the system output. In capture mode, the decoded
 * 4 s, 440 Hz stereo tone is pulled back with _GrabAudio and remixed to one, two or four channels.
 * In 360 mode, every setting handed to the player is checked on m_Audio360 through its toString.
 * SetUp gives Manager a Robolectric activity and registers the decoder and the WAV. Play then
 * makes, opens and starts a player, and runs the clock 1 s so audio exists before any grab.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.VideoExample.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devicestub.ShadowPacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPacedAudioTrack.class)
public class AudioTest
{
	String m_Wav;

	@Before
	public void SetUp() throws Exception
	{
		Manager.SetContext(Robolectric.buildActivity(Activity.class).setup().get());
		AddVideoDecoder();
		m_Wav = WriteWav(4.0, 2, 440).getPath();
		RegisterForMediaPlayer(m_Wav, 4000);
	}

	int Play(int type, int audioOutputMode) throws Exception
	{
		// Unlike VideoExample.MakePlayer, this passes 4 and 1 after the audio output mode, and the
		// 360 test reads them back as channelMode=4 latencyMode=1.
		int player = Manager.MakePlayer(type, false, 0, audioOutputMode, 4, 1, false, 0, 0, 0, 0, 0, 0.0, 0.0, false, true);
		Manager.Player_OpenURL(player, m_Wav, "", 0, 0);
		Manager.Player_SetRate(player, 1.0f);
		RunFor(1000);
		return player;
	}

	@Test
	public void CapturesTheToneAndRemixesItsChannels() throws Exception
	{
		int player = Play(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_CAPTURE);
		assertEquals(2, Manager._GetCurrentAudioTrackNumChannels(player));
		float[] stereo = Manager._GrabAudio(player, 2, 2);
		// At 8000 Hz one second of stereo is 16000 samples; asking for at least 8000 (4000 frames,
		// half a second) leaves room for the clock's pacing.
		assertTrue(stereo.length >= 2 * 4000);
		for (int frame = 0; frame < 200; frame++)
		{
			// WriteWav writes channel c at 0.5 / (c + 1), so the right channel is always half the
			// left; the 0.001 tolerance is far above 16-bit rounding of about 0.00003.
			double tone = 0.5 * Math.sin(2 * Math.PI * 440 * frame / 8000);
			assertEquals(tone, stereo[2 * frame], 0.001);
			assertEquals(tone / 2, stereo[2 * frame + 1], 0.001);
		}
		RunFor(500);
		float[] mono = Manager._GrabAudio(player, 1, 2);
		float peak = 0.0f;
		for (float sample : mono)
		{
			peak = Math.max(peak, Math.abs(sample));
		}
		// The mean of the channels: (1 + 1/2) / 2 of the left's 0.5
		assertEquals(0.375f, peak, 0.01f);
		RunFor(500);
		// Four output channels from a stereo source repeat left and right in slots 2 and 3, so
		// every four-sample frame reads L, R, L, R with R half of L.
		float[] four = Manager._GrabAudio(player, 4, 2);
		assertTrue(four.length > 0 && four.length % 4 == 0);
		for (int i = 0; i < four.length; i += 4)
		{
			assertEquals(four[i], four[i + 2], 0.0f);
			assertEquals(four[i + 1], four[i + 3], 0.0f);
			assertEquals(four[i] / 2, four[i + 1], 0.001f);
		}
		Manager.DestroyPlayer(player);

		int mediaPlayer = Play(Manager.MEDIAPLAYER, Player_Base.AUDIOOUTPUT_CAPTURE);
		// MediaPlayer has no capture path: although capture was asked for, the grab answers null
		// and the channel count 0.
		assertNull(Manager._GrabAudio(mediaPlayer, 2, 2));
		assertEquals(0, Manager._GetCurrentAudioTrackNumChannels(mediaPlayer));
		Manager.DestroyPlayer(mediaPlayer);
	}

	@Test
	public void HandsThe360ValuesToTheEngineAndResetsFocus() throws Exception
	{
		int player = Play(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_360);
		// The 3 and 25 here come back in the engine's string as channelIndex and latencyMs.
		Manager.Player_SetPlayerSettings(player, false, 0, 3, 25, 0, 0, 0, false, false);
		Manager.Player_SetHeadRotation(player, 0.5, 0.5, 0.5, 0.5);
		Manager.Player_SetPositionTrackingEnabled(player, true);
		Manager.Player_SetAudioFocusEnabled(player, true);
		Manager.Player_SetAudioFocusProperties(player, 0.25, 45);
		Manager.Player_SetAudioFocusRotation(player, 0, 1, 0, 0);
		Object engine = ((Player_ExoPlayer)Manager.GetAVProClassForPlayerIndex(player)).m_Audio360;
		assertEquals("channelMode=4 latencyMode=1 channelIndex=3 latencyMs=25 head=[0.5, 0.5, 0.5, 0.5] positionTracking=true"
				+ " focus=true offFocusLevel=0.25 focusWidth=45.0 focusRotation=[0.0, 1.0, 0.0, 0.0] released=false", engine.toString());
		// Resetting focus puts back focus off, off-focus level 0, width 90 and the identity
		// rotation, while the engine itself stays live.
		Manager.Player_ResetAudioFocus(player);
		assertTrue(engine.toString().endsWith("focus=false offFocusLevel=0.0 focusWidth=90.0 focusRotation=[0.0, 0.0, 0.0, 1.0] released=false"));
		Manager.DestroyPlayer(player);
		// The test keeps its own reference to the engine, so it can still read the released flag
		// after the player is gone.
		assertTrue(engine.toString().endsWith("released=true"));
		player = Play(Manager.EXOPLAYER, Player_Base.AUDIOOUTPUT_SYSTEM);
		// With system output no 360 engine is made, so the field stays null.
		assertNull(((Player_ExoPlayer)Manager.GetAVProClassForPlayerIndex(player)).m_Audio360);
		Manager.DestroyPlayer(player);
	}
}
