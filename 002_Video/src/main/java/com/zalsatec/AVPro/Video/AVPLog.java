/*
 * Formats messages with MessageFormat and writes them to the Android log under one tag, at
 * verbose, debug or error level.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging for the Video plug-in. Each message is a MessageFormat pattern filled with args; a
 * pattern MessageFormat cannot read is logged as it is.
 */
public class AVPLog
{
	public static final String TAG = "AVProVideo";

	public static void Verbose(String message, Object... args)
	{
		Log.v(TAG, Format(message, args));
	}

	public static void Debug(String message, Object... args)
	{
		Log.d(TAG, Format(message, args));
	}

	public static void Error(String message, Object... args)
	{
		Log.e(TAG, Format(message, args));
	}

	private static String Format(String message, Object... args)
	{
		try
		{
			// A single quote in message starts quoted text in MessageFormat and is dropped from
			// the output; a malformed placeholder throws and falls to the catch.
			return MessageFormat.format(message, args);
		}
		catch (IllegalArgumentException e)
		{
			return message;
		}
	}
}
