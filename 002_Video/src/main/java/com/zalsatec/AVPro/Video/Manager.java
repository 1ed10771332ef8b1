/*
 * Keeps a process-wide registry of video players keyed by random integer indices and exposes
 * static entry points, most of which look a player up by index and forward the call to it. For an
 * unknown index they return zero, false, null or a shared default array. MakePlayer picks a free
 * index under the s_Players lock, builds a MediaPlayer- or ExoPlayer-backed player with the
 * context from SetContext, and registers it. DestroyPlayer deinitialises the player, unregisters
 * it and then releases its native side. PauseAllPlayers and PlayAllPlayers share
 * s_mapPlayerWasPaused so that only the players paused by the former are resumed. The class also
 * supplies SHA-256, PBKDF2 and AES-CBC decryption helpers over byte buffers, plus native surface
 * and audio capture bindings, and loads the native library and calls nativeInit when the class is
 * first initialised.
 */
package com.zalsatec.AVPro.Video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.Surface;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Almost all state is static; an instance matters only through s_Interface, which RenderPlayer
 * checks, and through the instance method SetPlayerSurface.
 */
public class Manager
{
	/**
	 * Values for the playerType argument of MakePlayer. Any other value still returns a fresh
	 * index but registers no player, so later lookups by that index find nothing.
	 */
	public static final int MEDIAPLAYER	= 1;
	public static final int EXOPLAYER	= 2;

	/**
	 * Registry of live players by index. It is also the lock that guards index selection,
	 * insertion, removal, lookup and the pause/play sweeps.
	 */
	private static Map<Integer, Player_Base> s_Players = new HashMap<Integer, Player_Base>();
	/**
	 * Draws candidate indices. Its lock is only ever taken nested inside the s_Players lock.
	 */
	private static Random s_PlayerIndexRandom = new Random();
	/**
	 * Indices of players paused by PauseAllPlayers; only the keys are read, and every value stored
	 * is true.
	 */
	private static Map<Integer, Boolean> s_mapPlayerWasPaused = new HashMap<Integer, Boolean>();
	/**
	 * One Random instance shared by every player that MakePlayer constructs.
	 */
	private static Random s_Random = new Random();
	/**
	 * Handed to each player when it is initialised, and used to reach the audio service.
	 */
	private static Context s_Context = null;
	/**
	 * Built once by CreateAudioRequestFocus and kept for the rest of the process.
	 */
	private static AudioFocusRequest s_AudioRequestFocus = null;
	/**
	 * First Manager instance created; RenderPlayer returns at once while this is null.
	 */
	private static Manager s_Interface = null;
	static { System.loadLibrary("AVProVideo2Native"); nativeInit(); }

	/**
	 * Only the first instance is recorded; later instances leave s_Interface unchanged until
	 * Deinitialise clears it.
	 */
	public Manager () { if (s_Interface == null) s_Interface = this; }
	public static void Deinitialise () { s_Interface = null; }
	/**
	 * Set this before MakePlayer, since each new player is initialised with whatever s_Context
	 * holds at that moment and audio focus cannot be built without it.
	 */
	public static void SetContext(Context context)
	{
		s_Context = context;
	}

	// wantFramePoolPowerOfTwo is accepted but not passed on to the player
	public static int MakePlayer(int playerType,
								 boolean hintAlphaChannel,
								 int decoderPreference,
								 int audioOutputMode,
								 int audio360ChannelMode,
								 int audio360LatencyMode,
								 boolean preferSoftwareDecoder,
								 int videoWidthHint,
								 int videoHeightHint,
								 int decodeBufferSize,
								 int playbackMode,
								 int fileType,
								 double fpsHint,
								 double bufferDurationHint,
								 boolean wantFramePoolPowerOfTwo,
								 boolean requestAudioFocus)
	{
		// Only does work until a focus request has been built.
		if (requestAudioFocus)
		{
			// Runs before an index is chosen, so focus is requested even when no player ends up
			// being created.
			CreateAudioRequestFocus();
		}

		// Stays 0 if every try hits a taken index, which is how callers see failure.
		int playerIndex = 0;
		// Make sure we have a unique player index
		synchronized (s_Players)
		{
			// Nested inside the s_Players lock, so no other thread can register the same candidate
			// between the containsKey check and the put below.
			synchronized (s_PlayerIndexRandom)
			{
				// Bounds the search; with 65534 possible indices, the loop almost always ends on
				// the first draw unless the registry is nearly full.
				int maxTries = 10000;
				int tries = 0;
				boolean containsKey = true;
				while (containsKey && tries < maxTries)
				{
					// nextInt(65534) yields 0..65533, so candidates run from 1 to 65534 and 0 is
					// never issued; for example a draw of 0 gives index 1.
					int candidateIndex = 1 + s_PlayerIndexRandom.nextInt(65534);
					containsKey = s_Players.containsKey(candidateIndex);
					if (!containsKey)
					{
						playerIndex = candidateIndex;
					}
					tries++;
				}
			}
			AVPLog.Debug("[AVProVideo] : MakePlayer: index is " + playerIndex);
			// Index 0 means all 10000 draws collided with registered players.
			if (playerIndex >= 1)
			{
				switch (playerType)
				{
					case MEDIAPLAYER:
					{
						Player_Base player = new Player_MediaPlayer(playerIndex, s_Random, true);
						// Initialise runs while s_Players is held, so any lookup, pause or destroy
						// on another thread waits until it has finished.
						player.Initialise(
								s_Context,
								hintAlphaChannel,
								decoderPreference,
								audioOutputMode,
								audio360ChannelMode,
								audio360LatencyMode,
								preferSoftwareDecoder,
								videoWidthHint,
								videoHeightHint,
								decodeBufferSize,
								playbackMode,
								fileType,
								(float) fpsHint,
								(float) bufferDurationHint,
								requestAudioFocus);

						s_Players.put(Integer.valueOf(playerIndex), player);
					}
					break;
					case EXOPLAYER:
					{
						// Held with its concrete type so SetShowPosterFrame can be applied before
						// Initialise.
						Player_ExoPlayer player = new Player_ExoPlayer(playerIndex, s_Random, true);

						// Option to show poster frame at start
						player.SetShowPosterFrame(false);

						player.Initialise(
								s_Context,
								hintAlphaChannel,
								decoderPreference,
								audioOutputMode,
								audio360ChannelMode,
								audio360LatencyMode,
								preferSoftwareDecoder,
								videoWidthHint,
								videoHeightHint,
								decodeBufferSize,
								playbackMode,
								fileType,
								(float) fpsHint,
								(float) bufferDurationHint,
								requestAudioFocus);

						s_Players.put(Integer.valueOf(playerIndex), player);
					}
					break;
					default:
						break;
				}
			}
			else
			{
				AVPLog.Error("[AVProVideo] : MakePlayer: FAILED to find available player index");
			}
		}
		// The new index, or 0 when no free index was found.
		return playerIndex;
	}

	private static void CreateAudioRequestFocus()
	{
		// Focus is built and requested at most once per process. If s_Context is null or has no
		// audio service, nothing is stored and the next MakePlayer that asks for focus tries
		// again.
		if( s_AudioRequestFocus == null ) {
			AudioManager audioManager = null;
			if (s_Context != null) {
				audioManager = (AudioManager) s_Context.getSystemService(Context.AUDIO_SERVICE);
			}
			if (audioManager != null) {
				// Media usage with movie content describes the stream to the audio system when it
				// arbitrates focus.
				AudioAttributes audioAttributes = new AudioAttributes .Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
				AudioFocusChangeListener changeListener = new AudioFocusChangeListener();

				// AUDIOFOCUS_GAIN asks for focus of unbounded duration; later focus changes are
				// delivered to the listener built above.
				s_AudioRequestFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(changeListener).build();
				audioManager.requestAudioFocus(s_AudioRequestFocus);
			}
		}
	}


	/**
	 * Implemented in the AVProVideo2Native library loaded by the static block.
	 */
	public static native Surface CreateSurface(int playerIndex, int width, int height);

	public static native void DestroySurface(int texture);

	public static native int GetTextureFrameCount(int playerIndex);

	/**
	 * Order matters: the Java player is deinitialised and unregistered before nativeDestroy, so no
	 * later lookup returns a player whose native side is gone. An unknown index is ignored, so a
	 * second call for the same index does nothing.
	 */
	public static void DestroyPlayer(int playerIndex)
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null ) {

			player.Deinitialise();
			RemovePlayer( playerIndex );

			// Destroy the native side of the player
			nativeDestroy( playerIndex );

		}
	}
	private native static void nativeDestroy(int playerIndex);
	private native static void nativeInit();

	/**
	 * DestroyPlayer is the only caller that removes entries from the registry.
	 */
	private static void RemovePlayer( int playerIndex )
	{
		AVPLog.Debug("[AVProVideo] : RemovePlayer : playerIndex = "+playerIndex);
		synchronized (s_Players)
		{
			if( s_Players.containsKey(playerIndex) ) {
				s_Players.remove(Integer.valueOf(playerIndex));
			}
		}
	}

	/**
	 * Resumes only players recorded by PauseAllPlayers that are still registered, then clears the
	 * whole record, including entries for players destroyed in between. Both sweeps take s_Players
	 * before s_mapPlayerWasPaused; any new code taking both locks must keep that order.
	 */
	public static void PlayAllPlayers()
	{
		synchronized (s_Players)
		{
			synchronized (s_mapPlayerWasPaused)
			{
				Iterator it = s_Players.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry pair = (Map.Entry)it.next();
					if (s_mapPlayerWasPaused.containsKey(pair.getKey()))
					{
						Player_Base player = (Player_Base)pair.getValue();
						player.Play();
					}
				}
				s_mapPlayerWasPaused.clear();
			}
		}
	}

	/**
	 * Pauses each registered player that reports IsPlaying and records its index. Players that
	 * were already paused are not recorded, so PlayAllPlayers leaves them paused.
	 */
	public static void PauseAllPlayers()
	{
		synchronized (s_Players)
		{
			synchronized (s_mapPlayerWasPaused)
			{
				// The record is added to, not replaced, so a second call before PlayAllPlayers
				// keeps the players the first one paused. PlayAllPlayers clears it.
				Iterator it = s_Players.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry pair = (Map.Entry)it.next();
					Player_Base player = (Player_Base)pair.getValue();
					if (player.IsPlaying())
					{
						s_mapPlayerWasPaused.put((Integer)pair.getKey(), true);
						player.Pause();
					}
				}
			}
		}
	}

	/**
	 * Shared lookup used by every wrapper below; returns null for an unknown index. The lock
	 * covers only the lookup itself, and callers then use the returned player outside it.
	 */
	static Player_Base GetAVProClassForPlayerIndex( int playerIndex )
	{
		Player_Base player = null;
		synchronized (s_Players)
		{
			if ( s_Players != null && s_Players.containsKey( playerIndex ) )
			{
				player = s_Players.get( playerIndex );
			}
		}
		return player;
	}

	/**
	 * Passes the player's GetVideoDimensions value through unchanged, or 0 for an unknown index.
	 */
	public static int Player_GetVideoDimensions( int playerIndex )
	{
		int videoDimensions = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			videoDimensions = player.GetVideoDimensions();
		}
		return videoDimensions;
	}

	public static void Player_Update(int textureHandle)
	{
		Activity myActivity = (Activity) s_Context;
		myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * For an unknown index, returns the shared nine-element array of zeros; the same instance
	 * comes back on every miss, so callers must not write into it.
	 */
	public static double[] Player_GetState( int playerIndex )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			return player.GetCurrentStateValues();
		}
		else
		{
			return m_aDefaultStateValues;
		}
	}

	public static void Player_CloseVideo( int playerIndex )
	{
		AVPLog.Debug("[AVProVideo] : Player_CloseVideo");

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.CloseVideo();
		}
	}

	/**
	 * Tolerances arrive in seconds and are turned into microseconds, while time is passed through
	 * unchanged. A negative tolerance becomes Long.MAX_VALUE; for example 0.5 gives 500000 and -1
	 * gives Long.MAX_VALUE. By Java cast rules, NaN gives 0 and very large values saturate at
	 * Long.MAX_VALUE.
	 */
	public static void Player_Seek( int playerIndex, double time, double toleranceBefore, double toleranceAfter )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			long toleranceBeforeUS = (long)(toleranceBefore * 1000000.0);
			if( toleranceBeforeUS < 0 )
			{
				toleranceBeforeUS = Long.MAX_VALUE;
			}

			long toleranceAfterUS = (long)(toleranceAfter * 1000000.0);
			if( toleranceAfterUS < 0 )
			{
				toleranceAfterUS = Long.MAX_VALUE;
			}

			player.SeekWithTolerances( time, toleranceBeforeUS, toleranceAfterUS );
		}
	}

	public static void Player_SetHeadRotation( int playerIndex, double x, double y, double z, double w )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetHeadRotation( (float)x, (float)y, (float)z, (float)w );
		}
	}

	public static void Player_SetPositionTrackingEnabled( int playerIndex, boolean enabled )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetPositionTrackingEnabled( enabled );
		}
	}

	public static void Player_SetAudioFocusEnabled( int playerIndex, boolean enabled )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetFocusEnabled( enabled );
		}
	}

	public static void Player_SetAudioFocusProperties( int playerIndex, double offDotProduct, double range )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetFocusProps( (float)offDotProduct, (float)range );
		}
	}

	public static void Player_SetAudioFocusRotation( int playerIndex, double x, double y, double z, double w )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetFocusRotation( (float)x, (float)y, (float)z, (float)w );
		}
	}

	/**
	 * Returns all three focus settings to fixed values: props 0 and 90, focus disabled, and
	 * rotation (0, 0, 0, 1), the identity quaternion in x, y, z, w order.
	 */
	public static void Player_ResetAudioFocus( int playerIndex )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetFocusProps( 0.0f, 90.0f );
			player.SetFocusEnabled( false );
			player.SetFocusRotation( 0.0f, 0.0f, 0.0f, 1.0f );
		}
	}

	public static void Player_SetKeyServerAuthToken( int playerIndex, String authToken )
	{
		AVPLog.Debug("[AVProVideo] : Player_SetKeyServerAuthToken : playerIndex = {0}", playerIndex);
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetKeyServerAuthToken( authToken );
		}
	}

	/**
	 * length is only logged; the whole key array is handed to the player.
	 */
	public static void Player_SetDecryptionKey( int playerIndex, byte[] key, int length )
	{
		AVPLog.Debug("[AVProVideo] : Player_SetDecryptionKey : playerIndex = {0} : token = {1} : length = {2}", playerIndex, key, length);
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetOverrideDecryptionKey( key );
		}
	}

	/**
	 * The file offset and forced format are set on the player before OpenVideoFromFile is called.
	 * Returns false for an unknown index, otherwise the result of the open.
	 */
	public static boolean Player_OpenURL( int playerIndex, String url, final String httpHeaderJSON, int skipToIndex, int forceFileFormat )
	{
		AVPLog.Debug("[AVProVideo] : Player_OpenURL : playerIndex = {0} : url = {1} : header = {2}", playerIndex, url, httpHeaderJSON);
		boolean result = false;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetSetting_FileOffset( skipToIndex );
			player.SetSetting_ForcedFileFormat( forceFileFormat );

			result = player.OpenVideoFromFile(url, httpHeaderJSON);
		}

		return result;
	}

	/**
	 * Encodes the cue as UTF-16LE, two bytes per UTF-16 unit with the low byte first; for example
	 * "Hi" becomes 48 00 69 00. Returns null for an unknown index or when getBytes throws.
	 */
	public static byte[] Player_GetCurrentTextCueAsByteArray( int playerIndex )
	{
		byte[] result = null;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			String textCue = player.GetCurrentTextCue();
			try
			{
				result = textCue.getBytes( "UTF-16LE" );
			}
			catch( UnsupportedEncodingException e )
			{
				AVPLog.Debug("[AVProVideo] : GetCurrentTextCueAsByteArray : getBytes has thrown an exception : {0}", e.toString());
			}
		}

		return result;
	}

	/**
	 * A rate of 0 pauses the player; any other value, including a negative one, starts playback if
	 * it is not already playing. SetPlaybackRate is then called with the same value in both cases,
	 * including 0.
	 */
	public static void Player_SetRate( int playerIndex, float rate )
	{
		AVPLog.Debug("[AVProVideo] : Player_SetRate : playerIndex = {0} : rate = {1}", playerIndex, rate);
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			if (rate == 0.0f) {
				if (!player.IsPaused()) {
					player.Pause();
				}
			} else {
				if (!player.IsPlaying()) {
					player.Play();
				}
			}
			player.SetPlaybackRate(rate);
		}
	}

	public static void Player_SetVolume( int playerIndex, float volume )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetVolume( volume );
		}
	}

	/**
	 * Returns true only for the three known track types. Any other type, or an unknown index,
	 * returns false, and trackIndex is not range-checked here.
	 */
	public static boolean Player_SetTrack( int playerIndex, int trackType, int trackIndex )
	{
		boolean result = false;
		AVPLog.Debug("[AVProVideo] : Player_SetTrack : playerIndex = {0} : type = {1} : index = {2}", playerIndex, trackType, trackIndex);
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			switch (trackType)
			{
				case Player_Base.TRACK_VIDEO:
					player.SetVideoTrack(trackIndex);
					result = true;
					break;
				case Player_Base.TRACK_AUDIO:
					player.SetAudioTrack(trackIndex);
					result = true;
					break;
				case Player_Base.TRACK_TEXT:
					player.SetTextTrack(trackIndex);
					result = true;
					break;
			}
		}
		return result;
	}

	/**
	 * Bit 0 controls looping and bit 1 muting, and other bits are ignored. Both settings are
	 * written on every call, so value 3 loops and mutes, value 2 mutes and turns looping off, and
	 * 0 clears both.
	 */
	public static void Player_SetFlags(int playerIndex, int value)
	{
		AVPLog.Debug("Player_SetFlags - playerIndex: {0}, flags: {1}");
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			boolean bLoop = (value & (1<<0)) != 0;
			player.SetLooping(bLoop);

			boolean bMuted = (value & (1<<1)) != 0;
			player.MuteAudio(bMuted);
		}
	}

	/**
	 * Bitrate, width and height are truncated from double to int, so 1500000.9 becomes 1500000.
	 * They are passed to the player as width, height, bitrate, not in parameter order.
	 */
	public static void Player_SetPlayerSettings(int playerIndex,
												boolean enableDebugLog,
												int audioSubsystem,
												int audio360ChannelIndex,
												int audio360LatencyMS,
												double preferredBitrate,
												double preferredWidth,
												double preferredHeight,
												boolean forceRtpTCP,
												boolean forceEnableMediaCodecAsynchronousQueueing)
	{
		AVPLog.Debug("[AVProVideo] : Player_SetPlayerSettings");
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.SetSetting_AudioSubsystem(audioSubsystem);
			player.SetSetting_Audio360ChannelIndex(audio360ChannelIndex);
			player.SetSetting_Audio360LatencyMS(audio360LatencyMS);
			player.SetPreferredVideoResolutionAndBitrate((int)preferredWidth, (int)preferredHeight, (int)preferredBitrate);
			player.SetSetting_ForceRtpTCP(forceRtpTCP);
			player.SetSetting_ForceEnableMediaCodecAsynchronousQueueing(forceEnableMediaCodecAsynchronousQueueing);
		}

	}

    /**
     * The three cache calls forward url and key unchanged and do nothing for an unknown index.
     */
    public static void Player_AddMediaToCache(int playerIndex,
                                              String url,
                                              String key,
                                              double length,
                                              int minimumBitrate,
                                              int maximumBitrate) {
        AVPLog.Debug("[AVProVideo] : Player_AddMediaToCache");

        Player_Base player = GetAVProClassForPlayerIndex(playerIndex);
        if (player != null) {
            player.AddMediaToCache(url, key, length, minimumBitrate, maximumBitrate);
        }
    }

    public static void Player_CancelDownloadOfMediaToCache(int playerIndex, String url) {
        AVPLog.Debug("[AVProVideo] : Player_CancelDownloadOfMediaToCache");

        Player_Base player = GetAVProClassForPlayerIndex(playerIndex);
        if (player != null) {
            player.CancelDownloadOfMediaToCache(url);
        }
    }

    public static void Player_RemoveMediaFromCache(int playerIndex, String key) {
        AVPLog.Debug("[AVProVideo] : Player_RemoveMediaFromCache");

        Player_Base player = GetAVProClassForPlayerIndex(playerIndex);
        if (player != null) {
            player.RemoveMediaFromCache(key);
        }
    }

    /**
     * For an unknown index, returns the shared two-element zero array, which is the same instance
     * on every miss.
     */
    public static double[] Player_GetCachedMediaStatus(int playerIndex, String key) {
        double[] result = null;

        Player_Base player = GetAVProClassForPlayerIndex(playerIndex);
        if (player != null) {
            result = player.GetCachedMediaStatus(key);
        } else {
            result = m_aDefaultCachedMediaStatusValues;
        }

        return result;
    }

    /**
     * For an unknown index, returns the shared eight-element zero array, which is the same
     * instance on every miss.
     */
    public static double[] Player_GetAssetInfo(int playerIndex)
    {
		AVPLog.Debug("[AVProVideo] : Player_GetAssetInfo");
		double[] result = null;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			result = player.GetAssetInfo();
		}
		else
		{
			result = m_aDefaultAssetInfo;
		}

		return result;
    }

	/**
	 * Unlike the double[] getters, the three track-info calls return null rather than a default
	 * array for an unknown index.
	 */
	public static Object[] Player_GetVideoTrackInfo(int playerIndex, int trackIndex)
	{
		AVPLog.Verbose("[AVProVideo] : Player_GetVideoTrackInfo");
		Object[] result = null;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			result = player.GetVideoTrackInfoNew(trackIndex);
		}

		return result;
	}

	public static Object[] Player_GetAudioTrackInfo(int playerIndex, int trackIndex)
	{
		AVPLog.Debug("[AVProVideo] : Player_GetAudioTrackInfo");
		Object[] result = null;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			result = player.GetAudioTrackInfoNew(trackIndex);
		}

		return result;
	}

	public static Object[] Player_GetTextTrackInfo(int playerIndex, int trackIndex)
	{
		AVPLog.Debug("[AVProVideo] : Player_GetTextTrackInfo");
		Object[] result = null;

		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			result = player.GetTextTrackInfoNew(trackIndex);
		}

		return result;
	}

	// Renders the player; does nothing once the manager has been deinitialised
	public static void RenderPlayer( int playerIndex )
	{
		if( s_Interface == null ) return;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.Render();
		}
	}

	public static void WaitForNewFramePlayer( int playerIndex )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.WaitForNewFrame();
		}
	}

	/**
	 * Returns 0 channels for an unknown index.
	 */
	public static int _GetCurrentAudioTrackNumChannels( int playerIndex )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			return player.GetCurrentAudioTrackNumChannels();
		}
		return 0;
	}

	/**
	 * Returns null for an unknown index; both channel counts are passed to the player unchanged.
	 */
	public static float[] _GrabAudio( int playerIndex, int desiredNumChannels, int expectedNumChannels )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		float[] result = null;

		if( player != null )
		{
			result = player.GrabAudio( desiredNumChannels, expectedNumChannels );
		}

		return result;
	}

	/**
	 * These simple getters return 0, 0.0 or false for an unknown index, so a zero result on its
	 * own does not show whether the index was valid.
	 */
	public static int _GetWidth( int playerIndex )
	{
		int width = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			width = player.GetWidth();
		}
		return width;
	}

	public static int _GetHeight( int playerIndex )
	{
		int height = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			height = player.GetHeight();
		}
		return height;
	}

	public static double _GetDuration( int playerIndex )
	{
		double duration = 0.0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			duration = player.GetDurationS();
		}
		return duration;
	}

	public static int _GetLastErrorCode( int playerIndex )
	{
		int errorCode = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			errorCode = player.GetLastErrorCode();
		}
		return errorCode;
	}

	public static int _GetFrameCount( int playerIndex )
	{
		int frameCount = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			frameCount = player.GetFrameCount();
		}
		return frameCount;
	}

	public static float _GetVideoDisplayRate( int playerIndex )
	{
		float displayRate = 0.0f;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			displayRate = player.GetDisplayRate();
		}
		return displayRate;
	}

	public static boolean _CanPlay( int playerIndex )
	{
		boolean canPlay = false;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			canPlay = player.CanPlay();
		}
		return canPlay;
	}

	public static boolean _IsPlaying( int playerIndex )
	{
		boolean playing = false;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			playing = player.IsPlaying();
		}
		return playing;
	}

	public static boolean _IsPaused( int playerIndex )
	{
		boolean paused = false;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			paused = player.IsPaused();
		}
		return paused;
	}

	/**
	 * Returns null, not an empty array, for an unknown index; the buffered-ranges getter below
	 * does the same.
	 */
	public static double[] Player_GetSeekableTimeRanges( int playerIndex )
	{
		double[] ranges = null;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			ranges = player.GetSeekableTimeRanges();
		}
		return ranges;
	}

	public static double[] Player_GetBufferedTimeRanges( int playerIndex )
	{
		double[] ranges = null;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			ranges = player.GetBufferedTimeRanges();
		}
		return ranges;
	}

	public static void _Update( int playerIndex )
	{
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			player.Update();
		}
	}

	public static int _GetCurrentVideoTrackBitrate( int playerIndex )
	{
		int bitrate = 0;
		Player_Base player = GetAVProClassForPlayerIndex( playerIndex );
		if( player != null )
		{
			bitrate = player.GetCurrentVideoTrackBitrate();
		}
		return bitrate;
	}

	/**
	 * Unlike the other player calls, this is an instance method, so callers need a Manager object.
	 * An unknown index is logged as an error and otherwise ignored.
	 */
	public void SetPlayerSurface( int playerIndex, final Surface newSurface )
	{
		final Player_Base player = GetAVProClassForPlayerIndex(playerIndex);
		if (player == null)
		{
			AVPLog.Error("Failed to get player with id: {0}", playerIndex);
			return;
		}

		player.SetSurface(newSurface);
	}

	/**
	 * These arrays are allocated once and shared, so a caller writing into one changes what every
	 * later miss returns.
	 */
	private static double[] m_aDefaultStateValues = new double[9];
	private static double[] m_aDefaultAssetInfo = new double[8];
	private static double[] m_aDefaultCachedMediaStatusValues = new double[2];

	/**
	 * Returns the 32-byte SHA-256 digest of the whole array, or null if no provider offers the
	 * algorithm.
	 */
	public static byte[] SHA256(byte[] array) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			AVPLog.Error("SHA256: no such algorithm, exception: {0}", e.getLocalizedMessage());
			return null;
		}

		digest.update(array);
		return digest.digest();
	}

	/**
	 * Decodes the password bytes as UTF-8 text and derives outKey.capacity() bytes with
	 * PBKDF2-HMAC-SHA256. The key is written at outKey's current position, and the method returns
	 * the number of bytes written, or -1 on failure.
	 */
	public static int KeyDerivationPBKDF(ByteBuffer password, ByteBuffer salt, int numIterations, ByteBuffer outKey) {
		SecretKeyFactory secretKeyFactory = null;
		try {
			secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			AVPLog.Error("No such algorithm {0}, error: {1}", "PBKDF2WithHmacSHA256", e.getLocalizedMessage());
			return -1;
		}
		// Charset.decode reads from the password buffer's position to its limit and leaves the
		// buffer advanced to its limit.
		CharBuffer passwordBuffer = StandardCharsets.UTF_8.decode(password);
		char[] passwordCharacters = new char[passwordBuffer.remaining()];
		passwordBuffer.get(passwordCharacters);
		// Salt length comes from capacity, not remaining, so the salt buffer must be at position 0
		// with limit equal to capacity, otherwise get throws BufferUnderflowException.
		byte[] saltBytes = new byte[salt.capacity()];
		salt.get(saltBytes);
		// The key length is given in bits; for example a 32-byte outKey requests 256 bits.
		PBEKeySpec spec = new PBEKeySpec(passwordCharacters, saltBytes, numIterations, outKey.capacity() * Byte.SIZE);
		Key key = null;
		try {
			key = secretKeyFactory.generateSecret(spec);
		} catch (InvalidKeySpecException e) {
			AVPLog.Error("KeyDerivationPBKDF: invalid key spec, error: {0}", e.getLocalizedMessage());
			return -1;
		}
		byte[] encoded = key.getEncoded();
		// outKey needs room for every derived byte from its position onward, and put advances that
		// position.
		outKey.put(encoded);
		return encoded.length;
	}

	/**
	 * Any mode other than Cipher.DECRYPT_MODE returns null. The key must be a valid AES length
	 * (16, 24 or 32 bytes) and the IV 16 bytes, otherwise init throws and null is returned.
	 */
	public static Cipher CreateCryptor(int mode, byte[] key, byte[] iv) {
		if( mode != Cipher.DECRYPT_MODE ) {
			AVPLog.Debug("Only decrypt mode is supported currently");
			return null;
		}
		Cipher cipher = null;
		try
		{
			// With PKCS5 padding, FinaliseCryptor strips the padding from the last block and fails
			// if that padding is malformed.
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (Exception e)
		{
			AVPLog.Error("Failed to create cipher, exception: {0}", e.getLocalizedMessage());
			return null;
		}
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

		try
		{
			cipher.init(mode, secretKeySpec, new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			AVPLog.Error("Failed to initialise cipher, exception: {0}", e.getLocalizedMessage());
			return null;
		}
		return cipher;
	}

	/**
	 * Decrypts the bytes between inBuf's position and limit into outBuf, advancing both, and
	 * returns the count written or -1 on any exception. In padded decryption, the last full block
	 * is held back until doFinal, so 32 input bytes may yield only 16.
	 */
	public static int UpdateCryptor(Cipher cipher, ByteBuffer inBuf, ByteBuffer outBuf)
	{
		try
		{
			int length = cipher.update(inBuf, outBuf);

			return length;
		}
		catch (ShortBufferException e)
		{
			AVPLog.Error("outBuf is not large enough, error: {0}", e);
		}
		catch (ProviderException e)
		{
			AVPLog.Error("error: {0}", e.getLocalizedMessage());
			AVPLog.Error("cause: {0}", e.getCause());
		}
		catch (Exception e)
		{
			AVPLog.Error("An unknown exception occurred, error: {0}", e);
		}
		return -1;
	}

	/**
	 * Decrypts the held-back block, strips the padding and writes the plaintext at outBuffer's
	 * position; a final 16-byte block yields 0 to 15 bytes. Too little room makes put throw, which
	 * is caught below and gives -1.
	 */
	public static int FinaliseCryptor(Cipher cipher, ByteBuffer outBuffer)
	{
		try
		{
			byte[] byteArray = cipher.doFinal();
			outBuffer.put(byteArray);
			return byteArray.length;
		}
		catch (Exception e)
		{
			AVPLog.Error("Failed to finalise, error: {0}", e.getLocalizedMessage());
		}
		return -1;
	}


	/**
	 * reqGlEsVersion carries the major version in its high 16 bits: 0x30000 and above map to 3,
	 * 0x20000 and above to 2, anything lower to 1. For example 0x00030002 gives 3. Returns 1 when
	 * the context, ActivityManager or configuration info is missing.
	 */
	private static int getGlVersionFromDeviceConfig(Context context) {
		int result = 1;
		if (context == null)
		{
			return result;
		}
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
		{
			return result;
		}

		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		if (configurationInfo == null)
		{
			return result;
		}
		int glESMajorVersionInt = configurationInfo.reqGlEsVersion;
		if (glESMajorVersionInt >= 0x00030000)
		{
			result = 3;
		}
		else if (glESMajorVersionInt >= 0x00020000)
		{
			result = 2;
		}

		return result;
	}

	/**
	 * Android reports the OpenGL ES version in the system feature whose name is null, so named
	 * features are skipped. The first unnamed feature decides the result, and 1 is returned when
	 * there is none or when its version is undefined.
	 */
	private static int getVersionFromPackageManager(Context context) {
		int result = 1;
		if (context == null)
		{
			return result;
		}
		PackageManager packageManager = context.getPackageManager();
		FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
		if (featureInfos == null)
		{
			return result;
		}
		if (featureInfos != null && featureInfos.length > 0)
		{
			for (FeatureInfo featureInfo : featureInfos)
			{
				if (featureInfo.name != null)
				{
					continue;
				}
				if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED)
				{
					result = getMajorVersion(featureInfo.reqGlEsVersion);
				}
				else
				{
					result = 1; // Lack of property means OpenGL ES version 1
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Keeps the high 16 bits and shifts them down; for example 0x00020000 gives 2.
	 */
	private static int getMajorVersion(int glEsVersion) {
		return (glEsVersion & 0xffff0000) >> 16;
	}

	/**
	 * Native audio capture buffers are addressed by player index, except Poll, which takes no
	 * index.
	 */
	public native static void AudioCaptureBuffer_Initialise(int playerIndex, int numChannels);
	public static native void AudioCaptureBuffer_Destroy(int playerIndex);
	public static native boolean AudioCaptureBuffer_OfferBytes(int playerIndex, float[] data, int size);
	public static native int AudioCaptureBuffer_GetSpaceUsed(int playerIndex);
	public static native int AudioCaptureBuffer_Poll(float[] destination, int size);
	public static native void AudioCaptureBuffer_Reset(int playerIndex);
}
