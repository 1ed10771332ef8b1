/*
 * Bridges the Android media and crypto APIs for the native capture code. A static initialiser
 * loads two native libraries, and the static methods report or adjust encoder settings, hash data,
 * derive keys and decrypt. Encoder work starts from a codec name and mime type and looks the
 * encoder up with GetMediaCodecInfo. The result is either flattened into int arrays of limits or,
 * in GetFormatAdjustmentForEncode, used to rewrite a VideoFormat in place, which includes probing
 * a short-lived encoder for its YUV input layout. The only shared state is a weakly held Context
 * that setContext must supply before UpdateMediaGallery or CheckPermission run. The crypto helpers
 * follow a create, update, finalise order on one Cipher and turn the failures they catch into null
 * or -1.
 */
package com.zalsatec.AVPro.MovieCapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Range;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Manager
{
	/**
	 * Index positions in the int array built by GetVideoCodecCapabilities. Each LOWER/UPPER pair
	 * holds the bounds of one range, and VIDEOCODECCAP_MAX is the array length, so a new field
	 * needs a new slot before MAX and a larger MAX.
	 */
	static final int VIDEOCODECCAP_BITRATE_LOWER				= 0;
	static final int VIDEOCODECCAP_BITRATE_UPPER				= 1;
	static final int VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER		= 2;
	static final int VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER		= 3;
	static final int VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER		= 4;
	static final int VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER		= 5;
	static final int VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER	= 6;
	static final int VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER	= 7;
	static final int VIDEOCODECCAP_WIDTH_ALIGNMENT				= 8;
	static final int VIDEOCODECCAP_HEIGHT_ALIGNMENT				= 9;
	static final int VIDEOCODECCAP_COMPLEXITY_LOWER				= 10;
	static final int VIDEOCODECCAP_COMPLEXITY_UPPER				= 11;
	static final int VIDEOCODECCAP_QUALITY_LOWER				= 12;
	static final int VIDEOCODECCAP_QUALITY_UPPER				= 13;
	static final int VIDEOCODECCAP_MAX							= 14;

	/**
	 * Index positions in the int array built by GetVideoCodecImageCapabilities. Slot 3 has no
	 * constant and is never written, so it stays 0. The UV_INTERLEAVED slot receives the raw pixel
	 * stride of plane 1, which the code treats as interleaved when it equals 2.
	 */
	static final int VIDEOCODECIMAGECAP_SLICEHEIGHT				= 0;
	static final int VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE		= 1;
	static final int VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE		= 2;
	static final int VIDEOCODECIMAGECAP_UV_INTERLEAVED			= 4;
	static final int VIDEOCODECIMAGECAP_UV_ORDER				= 5;
	static final int VIDEOCODECIMAGECAP_MAX						= 6;

	/**
	 * Held weakly so this class does not keep the Context alive, and get() returns null once it is
	 * collected. The field itself is null until setContext runs, and it is dereferenced directly
	 * by the methods that read it.
	 */
	private static	WeakReference<Context>	m_Context;

	/**
	 * Runs once, on first use of the class. It loads mediandk, then AVProMovieCaptureNative, and
	 * only then calls nativeInit, which must be resolvable from a loaded library. If a load fails,
	 * class initialisation fails and no method here can be used.
	 */
	static
	{
		MC_LOG_DEBUG("Loading library \"mediandk\"");
		System.loadLibrary("mediandk");

		MC_LOG_DEBUG("Loading library \"AVProMovieCaptureNative\"");
		System.loadLibrary("AVProMovieCaptureNative");

		nativeInit();
	}

	/**
	 * Log tag shared by the three logging helpers. It is a mutable public field, so a change
	 * applies to every later log line.
	 */
	public static	String	TAG				= "AVProMovieCapture";

	private static native void nativeInit();

	/**
	 * Replaces any earlier reference and keeps only a weak one. The caller must keep the Context
	 * alive, for example by passing an application context, or the gallery and permission helpers
	 * will find nothing.
	 */
	public static void setContext(Context context) {
		Manager.m_Context = new WeakReference<>(context);
	}

	/**
	 * Makes a finished file visible to the media store. On KitKat and later it scans only
	 * filePath, with a null mime type so the scanner infers the type from the extension, and logs
	 * the resulting uri. On older releases it broadcasts a media-mounted intent for the whole
	 * external storage root. Nothing happens once the Context has been collected.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static void UpdateMediaGallery(String filePath) {
		Context context = m_Context.get();

		if (context != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
						(path, uri) -> Manager.MC_LOG_INFO("Scanned {0} -> {1}", path, uri));
			} else {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
		}
	}

	/**
	 * Compares mimeType against every type the codec lists, ignoring case, so "VIDEO/AVC" matches
	 * "video/avc". Returns false for a codec that lists no types.
	 */
	private static boolean isMimeTypeSupportedByMediaCodec(MediaCodecInfo mediaCodecInfo, String mimeType)
	{
		String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
		for (String ty : supportedTypes)
		{
			if (ty.equalsIgnoreCase(mimeType))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Walks ALL_CODECS rather than only the regular set. Returns the first encoder whose name
	 * equals codecName exactly, case-sensitive, and that also supports mimeType. Decoders with the
	 * same name are skipped. Null means no match, and every caller here treats that as failure.
	 */
	public static MediaCodecInfo GetMediaCodecInfo(String codecName, String mimeType)
	{
		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

		for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos)
		{
			if (mediaCodecInfo.isEncoder())
			{
				if (mediaCodecInfo.getName().equals(codecName))
				{
					if (isMimeTypeSupportedByMediaCodec(mediaCodecInfo, mimeType))
					{
						return mediaCodecInfo;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Flattens one encoder's video limits into an array of VIDEOCODECCAP_MAX ints. It returns null
	 * if the encoder, its caps for mimeType, its encoder caps or its video caps are missing, so a
	 * non-null result has every slot filled. Frame-rate bounds are Doubles truncated by intValue,
	 * so 59.94 becomes 59. Quality bounds are read only from Android P on and are 0 on earlier
	 * releases.
	 */
	public static int[] GetVideoCodecCapabilities(String codecName, String mimeType)
	{
		MC_LOG_DEBUG("codecName: {0}, mimeType: {1}", codecName, mimeType);

		MediaCodecInfo mediaCodecInfo = GetMediaCodecInfo(codecName, mimeType);

		if (mediaCodecInfo == null)
		{
			return null;
		}

		MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);

		if (codecCaps == null)
		{
			return null;
		}

		// Profile levels only go to the debug log and are not copied into the result.
		for (int i = 0; i < codecCaps.profileLevels.length; i++)
		{
			MC_LOG_DEBUG("codecCaps.profileLevels[{0}].level: {1}, .profile: {2}", i, codecCaps.profileLevels[i].level, codecCaps.profileLevels[i].profile);
		}

		MediaCodecInfo.EncoderCapabilities encoderCaps = codecCaps.getEncoderCapabilities();

		if (encoderCaps == null)
		{
			return null;
		}

		MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();

		if (videoCaps == null)
		{
			return null;
		}

		int[] codecCapsBuf = new int[VIDEOCODECCAP_MAX];

		codecCapsBuf[VIDEOCODECCAP_BITRATE_LOWER] = videoCaps.getBitrateRange().getLower();
		codecCapsBuf[VIDEOCODECCAP_BITRATE_UPPER] = videoCaps.getBitrateRange().getUpper();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER] = videoCaps.getSupportedWidths().getLower();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER] = videoCaps.getSupportedWidths().getUpper();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER] = videoCaps.getSupportedHeights().getLower();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER] = videoCaps.getSupportedHeights().getUpper();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER] = videoCaps.getSupportedFrameRates().getLower().intValue();
		codecCapsBuf[VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER] = videoCaps.getSupportedFrameRates().getUpper().intValue();
		codecCapsBuf[VIDEOCODECCAP_WIDTH_ALIGNMENT] = videoCaps.getWidthAlignment();
		codecCapsBuf[VIDEOCODECCAP_HEIGHT_ALIGNMENT] = videoCaps.getHeightAlignment();
		codecCapsBuf[VIDEOCODECCAP_COMPLEXITY_LOWER] = encoderCaps.getComplexityRange().getLower();
		codecCapsBuf[VIDEOCODECCAP_COMPLEXITY_UPPER] = encoderCaps.getComplexityRange().getUpper();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			codecCapsBuf[VIDEOCODECCAP_QUALITY_LOWER] = encoderCaps.getQualityRange().getLower();
			codecCapsBuf[VIDEOCODECCAP_QUALITY_UPPER] = encoderCaps.getQualityRange().getUpper();
		}
		else
		{
			codecCapsBuf[VIDEOCODECCAP_QUALITY_LOWER] = 0;
			codecCapsBuf[VIDEOCODECCAP_QUALITY_UPPER] = 0;
		}

		MC_LOG_INFO("  supported bitrates: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_BITRATE_LOWER], codecCapsBuf[VIDEOCODECCAP_BITRATE_UPPER]);
		MC_LOG_INFO("  supported widths: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_SUPPORTED_WIDTHS_LOWER], codecCapsBuf[VIDEOCODECCAP_SUPPORTED_WIDTHS_UPPER]);
		MC_LOG_INFO("  supported heights: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_SUPPORTED_HEIGHTS_LOWER], codecCapsBuf[VIDEOCODECCAP_SUPPORTED_HEIGHTS_UPPER]);
		MC_LOG_INFO("  supported framerates: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_SUPPORTED_FRAMERATES_LOWER], codecCapsBuf[VIDEOCODECCAP_SUPPORTED_FRAMERATES_UPPER]);
		MC_LOG_INFO("  width alignment: {0}", codecCapsBuf[VIDEOCODECCAP_WIDTH_ALIGNMENT]);
		MC_LOG_INFO("  height alignment: {0}", codecCapsBuf[VIDEOCODECCAP_HEIGHT_ALIGNMENT]);
		MC_LOG_INFO("  complexity range: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_COMPLEXITY_LOWER], codecCapsBuf[VIDEOCODECCAP_COMPLEXITY_UPPER]);
		MC_LOG_INFO("  quality range: {0}-{1}", codecCapsBuf[VIDEOCODECCAP_QUALITY_LOWER], codecCapsBuf[VIDEOCODECCAP_QUALITY_UPPER]);

		return codecCapsBuf;
	}

	/**
	 * Probes the real input layout of an encoder configured for the given size, bitrate and rates.
	 * It creates and configures a throwaway codec with flexible YUV420 input and reads the slice
	 * height. It then writes a marker byte into each plane of the first input image and reads the
	 * markers back from the raw buffer, which yields the strides and the U/V order. Returns null
	 * if the codec cannot be created or configured. Exceptions during the probe still reach the
	 * caller, after the codec has been stopped and released.
	 */
	private static int[] GetVideoCodecImageCapabilities(String codecName, String mimeType, int width, int height, int bitrate, float frameRate, float iFrameInterval)
	{
		// For codec names starting with the prefix tested below, MTK turns on the stride
		// adjustment and UV_STRIDE_DIV becomes the alignment applied to the plane 0 stride.
		boolean MTK = false;
		int UV_STRIDE_DIV = 2;

		if (codecName.startsWith("OMX.MTK"))
		{
			MTK = true;
			UV_STRIDE_DIV = 16;
		}

		MediaFormat SrcFormat = new MediaFormat();

		SrcFormat.setInteger(MediaFormat.KEY_WIDTH, width);
		SrcFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
		// Flexible YUV420 lets the codec choose a planar or semi-planar layout, and the probe
		// below discovers which one it chose.
		SrcFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		SrcFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		SrcFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
		SrcFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		SrcFormat.setString(MediaFormat.KEY_MIME, mimeType);

		MC_LOG_DEBUG("input format: {0}", SrcFormat);

		MediaCodec tmpCodec;

		try
		{
			tmpCodec = MediaCodec.createByCodecName(codecName);
		}
		catch (Exception e)
		{
			MC_LOG_ERROR("Failed to create media codec, error: {0}", e.toString());
			return null;
		}

		try
		{
			// The encode flag selects encoder mode. A null surface means input arrives through
			// buffers and images, and getInputImage below depends on that.
			tmpCodec.configure(SrcFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		catch (Exception e)
		{
			MC_LOG_ERROR("Failed to configure media codec, error: {0}", e.getMessage());
			tmpCodec.release();
			return null;
		}

		int[] codecImageCapsBuf = new int[VIDEOCODECIMAGECAP_MAX];

		// The codec must be started before any input buffer can be dequeued.
		tmpCodec.start();

		// -1 marks a value not yet probed. uvOrder ends as 1 when U comes before V, 2 when V comes
		// before U, and 0 when neither marker pattern is found.
		int bufferIndex = -1;
		int uvOrder = -1;	// Unknown
		int plane0RowStride = -1;
		int plane1RowStride = -1;
		int plane1PixelStride = -1;
		// Falls back to the frame height when the format doesn't report a slice height
		int sliceHeight = height;

		// Determine slice height
		{
			// The input format is read after configure so it reflects the codec's own choices. Its
			// "slice-height" entry is the padded plane height, which can be larger than height.
			MediaFormat inputFormat = tmpCodec.getInputFormat();
			MC_LOG_DEBUG("inputFormat: {0}", inputFormat);

			// A missing or unreadable key leaves sliceHeight at height; both catch blocks only
			// log.
			try
			{
				sliceHeight = inputFormat.getInteger("slice-height");
			}
			catch (NullPointerException ignored)
			{
				MC_LOG_DEBUG("Failed to get slice height from format");
			}
			catch (Exception E)
			{
				MC_LOG_DEBUG("Failed to get slice height from format, error: {0}", E.getMessage());
			}

			codecImageCapsBuf[VIDEOCODECIMAGECAP_SLICEHEIGHT] = sliceHeight;
		}

		// This only works for a selection of YUV420_planar/packed formats.
		try
		{
			// Grab the buffer index of a buffer that is ready to be written into:
			while ((bufferIndex = tmpCodec.dequeueInputBuffer(10000)) < 0)
			{
			}

			// Determines the order and layout of the YUV data.  If planes.length == 3, the image is either YUV planar or semi-planar.
			Image image = tmpCodec.getInputImage(bufferIndex);
			// Flexible YUV420 images list Y, U and V in that order, whatever their order in
			// memory. The code below indexes three planes directly.
			Image.Plane[] imagePlanes = image.getPlanes();

			// Stride of first plane
			plane0RowStride = imagePlanes[0].getRowStride();
			// Stride of second plane
			plane1RowStride = imagePlanes[1].getRowStride();
			// Interleaved pixel UV?
			plane1PixelStride = imagePlanes[1].getPixelStride();

			// Example: a reported plane 0 stride of 1272 becomes AlignValue(1272, 16) = 1280.
			// Plane 1 stride is then set to half of that, 640, replacing the reported value.
			if (MTK)
			{
				// Fudge the plane 0 stride as RowStride doesn't report the expected value
				plane0RowStride = AlignValue(plane0RowStride, UV_STRIDE_DIV);

				// Fudge the plane 1 stride as RowStride doesn't report the expected value
				plane1RowStride = plane0RowStride >> 1;
			}

			MC_LOG_DEBUG("plane0RowStride: {0}", plane0RowStride);
			codecImageCapsBuf[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE] = plane0RowStride;

			MC_LOG_DEBUG("plane1RowStride: {0}", plane1RowStride);
			codecImageCapsBuf[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE] = plane1RowStride;

			MC_LOG_DEBUG("plane1PixelStride: {0}", plane1PixelStride);
			codecImageCapsBuf[VIDEOCODECIMAGECAP_UV_INTERLEAVED] = plane1PixelStride;

			// Write known values into the Y, U and V planes so we can read them back.
			for (int p = 0; p < 3; ++p)
			{
				// Each put writes one marker at the start of that plane's view and advances the
				// view's position. Only the first byte of each plane is touched.
				ByteBuffer planeBuffer = imagePlanes[p].getBuffer();

				switch (p)
				{
					case 0:	// Y
					{
						// Note: There is no guarantee that the Y plane starts at the beginning of the buffer and ends at the end.
						planeBuffer.put((byte)0x59);
					}
					break;

					case 1:	// U
					{
						planeBuffer.put((byte)0x55);
					}
					break;

					case 2:	// V
					{
						planeBuffer.put((byte)0x56);
					}
					break;
				}
			}

			// Close the image so we can reuse the buffer index.
			image.close();

			// Read back the first bytes to see if we are in YVU (0x59, 0x56, 0x55) or YUV (0x59, 0x55, 0x56) format

			ByteBuffer buffer = tmpCodec.getInputBuffer(bufferIndex);

			MC_LOG_DEBUG("sliceHeight: {0}", sliceHeight);

			// Determine offset of U plane
			int plane1Pos = sliceHeight * plane0RowStride;

			MC_LOG_DEBUG("plane1Pos: {0}", plane1Pos);

			// Example: with sliceHeight 720 and a plane 0 stride of 1280, the first chroma marker
			// is expected at byte 921600, just past the padded luma plane.
			byte planeType1 = buffer.get(plane1Pos);
			byte planeType2 = 0x00;

			// Interleaved UV
			if (plane1PixelStride == 2)
			{
				// Semi-planar: the two chroma samples sit side by side, so the other marker is the
				// next byte, for example 921601.
				planeType2 = buffer.get(plane1Pos + 1);
			}
			else
			{
				// Determine offset of V plane assuming it immediately follows U
				int plane2Pos = plane1Pos + ((plane1RowStride * sliceHeight) / 2);

				MC_LOG_DEBUG("plane2Pos: {0}", plane2Pos);

				// Planar: the second chroma plane is taken to start half of plane 1 stride times
				// slice height after the first, for example 921600 + 640 * 720 / 2 = 1152000.
				planeType2 = buffer.get(plane2Pos);
			}

			// Only the two exact marker pairs are accepted. Any other pair, such as one read from
			// an offset that does not hold the chroma markers, gives 0.
			if (planeType1 == 0x55 && planeType2 == 0x56)
			{
				// U first, V second
				uvOrder = 1;	// YUV
			}
			else if (planeType1 == 0x56 && planeType2 == 0x55)
			{
				// V first, U second
				uvOrder = 2;	// YVU
			}
			else
			{
				// Unknown
				uvOrder = 0;
			}

			codecImageCapsBuf[VIDEOCODECIMAGECAP_UV_ORDER] = uvOrder;
		}
		finally
		{
			// Stop the codec once we've got the info we need, or once the probe has thrown.
			tmpCodec.stop();
			// Stopping and releasing in finally frees the codec even when the probe throws, and
			// the exception still propagates afterwards.
			tmpCodec.release();
		}

		// Logging only: a pixel stride of 2 is reported as a biplanar format and any other stride
		// as planar.
		if (plane1PixelStride == 2)
		{
			if (uvOrder == 1)
			{
				MC_LOG_INFO("Colour format is YUV8_420_Biplanar");
			}
			else if (uvOrder == 2)
			{
				MC_LOG_INFO("Colour format is YVU8_420_Biplanar");
			}
			else
			{
				MC_LOG_WARNING("Colour format is unknown");
			}
		}
		else
		{
			if (uvOrder == 1)
			{
				MC_LOG_INFO("Colour format is YUV8_420");
			}
			else if (uvOrder == 2)
			{
				MC_LOG_INFO("Colour format is YVU8_420");
			}
			else
			{
				MC_LOG_WARNING("Colour format is unknown");
			}
		}

		return codecImageCapsBuf;
	}

	/**
	 * Rounds value up to a multiple of align; -align works as a mask only when align is a power of
	 * two. AlignValue(1921, 16) is (1921 + 15) & -16 = 1936, and AlignValue(719, 2) is 720. A
	 * value whose masked part is 0, meaning one below align, is returned unchanged, so
	 * AlignValue(7, 16) is 7.
	 */
	private static int AlignValue(int value, int align)
	{
		int mask = -align;

		if ((value & mask) != 0)
		{
			return (value + (align - 1)) & mask;
		}

		return value;
	}

	/**
	 * Fits a landscape or square size to the encoder in place while keeping the source aspect
	 * ratio. Width is clamped first to the overall width range, with height scaled to match and
	 * rounded up to even. Height is then clamped to the heights supported at that width, and width
	 * is rescaled from the original source ratio. A null size or a portrait one (height greater
	 * than width) is left untouched.
	 */
	private static void validateLandscape(MediaCodecInfo.VideoCapabilities videoCaps, Size size)
	{
		if (size == null || size.height > size.width)
		{
			MC_LOG_DEBUG("size is not valid");
			return;
		}

		Range<Integer> supportedWidthsRange = videoCaps.getSupportedWidths();

		int widthAlignment = videoCaps.getWidthAlignment();
		int heightAlignment = videoCaps.getHeightAlignment();

		int srcWidth = size.width;
		int srcHeight = size.height;

		int widthSelected;
		int heightSelected;

		// Example: 1366x768 with a maximum width of 1280 gives height 1280 * 768 / 1366 = 719
		// after integer division, which rounds up to 720.
		if (srcWidth > supportedWidthsRange.getUpper())
		{
			MC_LOG_INFO("src width of {0} is greater than the maximum supported width of {1}", srcWidth, supportedWidthsRange.getUpper());

			widthSelected = supportedWidthsRange.getUpper();

			int targetHeight = widthSelected * srcHeight / srcWidth;

			heightSelected = AlignValue(targetHeight, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else if (srcWidth < supportedWidthsRange.getLower())
		{
			MC_LOG_INFO("src width of {0} is less than the minimum supported width of {1}", srcWidth, supportedWidthsRange.getLower());

			widthSelected = supportedWidthsRange.getLower();

			int targetHeight = widthSelected * srcHeight / srcWidth;

			heightSelected = AlignValue(targetHeight, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else
		{
			widthSelected = srcWidth;

			heightSelected = srcHeight;
		}

		// Only the query uses an aligned width; for example, 1366 with alignment 16 is queried as
		// 1376, while widthSelected keeps 1366.
		Range<Integer> supportedHeightsForWidthRange = videoCaps.getSupportedHeightsFor(AlignValue(widthSelected, widthAlignment));

		MC_LOG_INFO("supported heights for width of {0} are [{1}-{2}]", widthSelected, supportedHeightsForWidthRange.getLower(), supportedHeightsForWidthRange.getUpper());

		// Example: 4000x2000 first becomes 1920x960. If only 720 rows are supported at width 1920,
		// height becomes 720 and width becomes 720 * 4000 / 2000 = 1440.
		if (heightSelected > supportedHeightsForWidthRange.getUpper())
		{
			MC_LOG_INFO("height of {0} is greater than the maximum supported height of {1}", heightSelected, supportedHeightsForWidthRange.getUpper());

			heightSelected = supportedHeightsForWidthRange.getUpper();

			int targetWidth = heightSelected * srcWidth / srcHeight;

			widthSelected = AlignValue(targetWidth, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else if (heightSelected < supportedHeightsForWidthRange.getLower())
		{
			MC_LOG_INFO("height of {0} is less than the minimum supported height of {1}", heightSelected, supportedHeightsForWidthRange.getLower());

			heightSelected = supportedHeightsForWidthRange.getLower();

			int targetWidth = heightSelected * srcWidth / srcHeight;

			widthSelected = AlignValue(targetWidth, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}

		// Written back even when nothing was clamped, in which case the values stay the same.
		size.width = widthSelected;
		size.height = heightSelected;
	}

	/**
	 * Mirror of validateLandscape with the axes swapped: height is clamped to the overall height
	 * range first, then width to the widths supported at that height. Only strictly portrait sizes
	 * are adjusted; square sizes and null return unchanged.
	 */
	private static void validatePortrait(MediaCodecInfo.VideoCapabilities videoCaps, Size size)
	{
		if (size == null || size.width >= size.height)
		{
			MC_LOG_DEBUG("size is not valid for a portrait layout");
			return;
		}

		Range<Integer> supportedHeightsRange = videoCaps.getSupportedHeights();

		int widthAlignment = videoCaps.getWidthAlignment();
		int heightAlignment = videoCaps.getHeightAlignment();

		int srcWidth = size.width;
		int srcHeight = size.height;

		int widthSelected;
		int heightSelected;

		// Example: 1080x2400 with a maximum height of 1920 gives width 1920 * 1080 / 2400 = 864,
		// which is already even.
		if (srcHeight > supportedHeightsRange.getUpper())
		{
			MC_LOG_INFO("src height of {0} is greater than the maximum supported height of {1}", srcHeight, supportedHeightsRange.getUpper());

			heightSelected = supportedHeightsRange.getUpper();

			int targetWidth = heightSelected * srcWidth / srcHeight;

			widthSelected = AlignValue(targetWidth, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else if (srcHeight < supportedHeightsRange.getLower())
		{
			MC_LOG_INFO("src height of {0} is less than the minimum supported height of {1}", srcHeight, supportedHeightsRange.getLower());

			heightSelected = supportedHeightsRange.getLower();

			int targetWidth = heightSelected * srcWidth / srcHeight;

			widthSelected = AlignValue(targetWidth, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else
		{
			widthSelected = srcWidth;

			heightSelected = srcHeight;
		}

		// As in the landscape case, only the query uses the aligned height.
		Range<Integer> supportedWidthsForHeightRange = videoCaps.getSupportedWidthsFor(AlignValue(heightSelected, heightAlignment));

		MC_LOG_INFO("supported widths for height of {0} are [{1}-{2}]", heightSelected, supportedWidthsForHeightRange.getLower(), supportedWidthsForHeightRange.getUpper());

		// Height is rescaled against the original source ratio, not the intermediate size. For
		// example, 864x1920 with widths up to 720 becomes 720 x (720 * 2400 / 1080) = 720x1600.
		if (widthSelected > supportedWidthsForHeightRange.getUpper())
		{
			MC_LOG_INFO("width of {0} is greater than the maximum supported width of {1}", widthSelected, supportedWidthsForHeightRange.getUpper());

			widthSelected = supportedWidthsForHeightRange.getUpper();

			int targetHeight = widthSelected * srcHeight / srcWidth;

			heightSelected = AlignValue(targetHeight, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}
		else if (widthSelected < supportedWidthsForHeightRange.getLower())
		{
			MC_LOG_INFO("width of {0} is less than the minimum supported width of {1}", widthSelected, supportedWidthsForHeightRange.getLower());

			widthSelected = supportedWidthsForHeightRange.getLower();

			int targetHeight = widthSelected * srcHeight / srcWidth;

			heightSelected = AlignValue(targetHeight, 2);

			MC_LOG_INFO("new width: {0}, height: {1}", widthSelected, heightSelected);
		}

		size.width = widthSelected;
		size.height = heightSelected;
	}

	/**
	 * Fits videoFormat to the named encoder and returns whether it changed. Bitrate is clamped
	 * first. If the size and frame rate are already supported, only the input layout is probed.
	 * Otherwise the size is fitted for its orientation, the frame rate is clamped to what that
	 * size allows, and the new values are stored before probing. Returns false when the encoder or
	 * its caps are missing and when the probe after a resize fails; otherwise it returns
	 * videoFormat._Changed as the setters leave it.
	 */
	public static boolean GetFormatAdjustmentForEncode(String codecName, String mimeType, VideoFormat videoFormat, boolean disableAutoLandscape)
	{
		MC_LOG_DEBUG("GetFormatAdjustmentForEncode");

		MediaCodecInfo mediaCodecInfo = GetMediaCodecInfo(codecName, mimeType);

		if (mediaCodecInfo == null)
		{
			MC_LOG_DEBUG("failed to get media codec info");
			return false;
		}

		String mediaCodecName = mediaCodecInfo.getName();

		MC_LOG_INFO("media codec name: {0}", mediaCodecName);

		MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);

		if (codecCaps == null)
		{
			MC_LOG_DEBUG("failed to get codec caps");
			return false;
		}

		MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();

		if (videoCaps == null)
		{
			MC_LOG_DEBUG("failed to get video caps");
			return false;
		}

		final Range<Integer> bitrateRange = videoCaps.getBitrateRange();
		final Range<Integer> widthRange = videoCaps.getSupportedWidths();
		final Range<Integer> heightRange = videoCaps.getSupportedHeights();
		final int widthAlignment = videoCaps.getWidthAlignment();
		final int heightAlignment = videoCaps.getHeightAlignment();

		MC_LOG_INFO("supported bitrates: [{0}-{1}]", bitrateRange.getLower(), bitrateRange.getUpper());
		MC_LOG_INFO("supported widths: [{0}-{1}]", widthRange.getLower(), widthRange.getUpper());
		MC_LOG_INFO("supported heights: [{0}-{1}]", heightRange.getLower(), heightRange.getUpper());
		MC_LOG_INFO("width alignment: {0}", widthAlignment);
		MC_LOG_INFO("height alignment: {0}", heightAlignment);

		int width = videoFormat._Width;
		int height = videoFormat._Height;
		int bitrate = videoFormat._Bitrate;
		double framerate = videoFormat._FrameRate;

		// Clamp bitrate to supported range
		if (!bitrateRange.contains(bitrate))
		{
			int requestedValueClamped = bitrateRange.clamp(bitrate);

			MC_LOG_INFO("bitrate adjusted from: {0}, to: {1}", bitrate, requestedValueClamped);

			videoFormat.setBitrate(requestedValueClamped);

			bitrate = requestedValueClamped;
		}

		// If the requested frame dimensions and framerate are compatible with the selected encoder then we can exit early.
		if (videoCaps.areSizeAndRateSupported(width, height, framerate))
		{
			MC_LOG_DEBUG("width: {0}, height: {1}, framerate: {2} are ok", width, height, framerate);

			// Determine extra capture parameters that may require adjusting if the video format is to change.
			int[] imageParams = GetVideoCodecImageCapabilities(mediaCodecName, mimeType, width, height, bitrate, (float)framerate, (float)videoFormat._IFrameInterval);

			// A failed probe leaves the layout fields as they were, and the early return still
			// reports any bitrate change.
			if (imageParams != null)
			{
				videoFormat.setSliceHeight(imageParams[VIDEOCODECIMAGECAP_SLICEHEIGHT]);
				videoFormat.setPlane0RowStride(imageParams[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE]);
				videoFormat.setPlane1RowStride(imageParams[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE]);
				videoFormat.setUVInterleaved(imageParams[VIDEOCODECIMAGECAP_UV_INTERLEAVED]);
				videoFormat.setUVOrder(imageParams[VIDEOCODECIMAGECAP_UV_ORDER]);
			}

			MC_LOG_DEBUG("videoFormat: {0}", videoFormat);

			return videoFormat._Changed;
		}

		MC_LOG_DEBUG("width: {0}, height: {1}, framerate: {2} are NOT supported", width, height, framerate);

		// Size is a mutable copy whose fields the validate methods overwrite.
		Size size = new Size(width, height);

		// Square sizes take the landscape path, because validatePortrait ignores them.
		if (height > width)
		{
			validatePortrait(videoCaps, size);

			// Rotation is tried only when fitting shrank the portrait size and the caller has not
			// disabled it. Example: if 1080x1920 only fits as 720x1280 (area 921600) but 1920x1080
			// fits unchanged (area 2073600), the landscape size wins and setRotate90 records the
			// swap. With equal areas the portrait size is kept.
			if (!disableAutoLandscape && (size.width < width || size.height < height))
			{
				Size rotatedSize = new Size(height, width);

				validateLandscape(videoCaps, rotatedSize);

				int originalArea = size.width * size.height;
				int rotatedArea = rotatedSize.width * rotatedSize.height;

				MC_LOG_DEBUG("portraitArea: {0}, landscapeArea: {1}", originalArea, rotatedArea);

				// Prefer the orientation that keeps the larger frame area
				if (rotatedArea > originalArea)
				{
					MC_LOG_INFO("Capturing in landscape as the encoder has better support for this resolution.");
					size = rotatedSize;

					videoFormat.setRotate90(true);
				}
			}
		}
		else
		{
			validateLandscape(videoCaps, size);
		}

		width = size.width;
		height = size.height;

		// The frame-rate range depends on the final size, so it is queried after fitting, with
		// both dimensions aligned. For example, 120 fps against a range of [1, 60] becomes 60.
		Range<Double> frameRateRange = videoCaps.getSupportedFrameRatesFor(AlignValue(width, widthAlignment), AlignValue(height, heightAlignment));

		if (!frameRateRange.contains(framerate))
		{
			MC_LOG_INFO("src frame rate of {0} is outside the supported range of [{1}-{2}]", framerate, frameRateRange.getLower(), frameRateRange.getUpper());

			framerate = frameRateRange.clamp(framerate);

			MC_LOG_INFO("new frame rate: {0}", framerate);
		}

		videoFormat.setWidth(width);
		videoFormat.setHeight(height);
		videoFormat.setFrameRate(framerate);

		// Determine extra capture parameters that may require adjusting if the video format has changed.
		int[] imageParams = GetVideoCodecImageCapabilities(mediaCodecName, mimeType, width, height, bitrate, (float)framerate, (float)videoFormat._IFrameInterval);

		// Unlike the early path, a failed probe here returns false, even though the new size and
		// rate have already been written to videoFormat.
		if (imageParams != null)
		{
			videoFormat.setSliceHeight(imageParams[VIDEOCODECIMAGECAP_SLICEHEIGHT]);
			videoFormat.setPlane0RowStride(imageParams[VIDEOCODECIMAGECAP_PLANE_0_ROWSTRIDE]);
			videoFormat.setPlane1RowStride(imageParams[VIDEOCODECIMAGECAP_PLANE_1_ROWSTRIDE]);
			videoFormat.setUVInterleaved(imageParams[VIDEOCODECIMAGECAP_UV_INTERLEAVED]);
			videoFormat.setUVOrder(imageParams[VIDEOCODECIMAGECAP_UV_ORDER]);

			MC_LOG_INFO("video format has{0}changed", (videoFormat._Changed ? " " : " NOT "));

			return videoFormat._Changed;
		}

		return false;
	}

	/**
	 * Asks the platform for an encoder supporting a format that holds only mimeType, so size and
	 * rate play no part in the choice. Null when no encoder fits.
	 */
	private static String GetVideoEncoderCodecFromType(String mimeType)
	{
		MediaFormat mediaFormat = new MediaFormat();

		mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);

		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		String codecName = mediaCodecList.findEncoderForFormat(mediaFormat);

		MC_LOG_DEBUG("GetVideoEncoderCodecFromType - codecName: {0}", codecName);

		return codecName;
	}

	/**
	 * Same lookup as the video variant. GetAudioCodecCapabilities is called only for its logging,
	 * and its result is discarded.
	 */
	private static String GetAudioEncoderCodecFromType(String mimeType)
	{
		MediaFormat mediaFormat = new MediaFormat();

		mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);

		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		String codecName = mediaCodecList.findEncoderForFormat(mediaFormat);

		MC_LOG_DEBUG("GetAudioEncoderCodecFromType - codecName: {0}", codecName);

		GetAudioCodecCapabilities(codecName, mimeType);

		return codecName;
	}

	/**
	 * Reads the audio encoder's bitrate range, maximum channel count, sample rates and
	 * profile/level pairs and passes them to MC_LOG_DEBUG. It stops early when the encoder, its
	 * caps or its audio caps are missing.
	 */
	private static int[] GetAudioCodecCapabilities(String codecName, String mimeType)
	{
		MC_LOG_DEBUG("codecName: {0}, mimeType: {1}", codecName, mimeType);

		MediaCodecInfo mediaCodecInfo = GetMediaCodecInfo(codecName, mimeType);

		if (mediaCodecInfo == null)
		{
			return null;
		}

		MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);

		if (codecCaps == null)
		{
			return null;
		}

		MediaCodecInfo.AudioCapabilities audioCaps = codecCaps.getAudioCapabilities();

		if (audioCaps == null)
		{
			return null;
		}

		Range<Integer> bitrateRange = audioCaps.getBitrateRange();

		MC_LOG_DEBUG("  bitrateRange: {0}-{1}", bitrateRange.getLower(), bitrateRange.getUpper());
		MC_LOG_DEBUG("  maxInputChannelCount: {0}", audioCaps.getMaxInputChannelCount());

		int[] sampleRates = audioCaps.getSupportedSampleRates();
		String[] sampleRateStrs = new String[sampleRates.length];

		for (int i = 0; i < sampleRates.length; i++)
		{
			sampleRateStrs[i] = Integer.toString(sampleRates[i]);
		}

		String sampleRatesJoined = String.join(", ", sampleRateStrs);

		MC_LOG_DEBUG("  supportedSampleRates: {0}", sampleRatesJoined);

		MediaCodecInfo.CodecProfileLevel[] supportedProfileLevels = codecCaps.profileLevels;

		if (supportedProfileLevels.length > 0)
		{
			String[] profileLevelStrs = new String[supportedProfileLevels.length];

			for (int i = 0; i < supportedProfileLevels.length; i++)
			{
				MediaCodecInfo.CodecProfileLevel profileLevel = supportedProfileLevels[i];

				// Quoted braces in the pattern are literal, so each entry reads like { profile,
				// level }. MessageFormat groups digits in numbers, so a profile of 2048 prints as
				// 2,048.
				String profileLevelStr = MessageFormat.format("'{' {0}, {1} '}'", profileLevel.profile, profileLevel.level);

				profileLevelStrs[i] = profileLevelStr;
			}

			String profileLevelsJoined = String.join(", ", profileLevelStrs);

			MC_LOG_DEBUG("  supportedProfileLevels: {0}", profileLevelsJoined);
		}

		return null;
	}

	/**
	 * Routes on the mime type's case-sensitive prefix: "video" goes to the video lookup and
	 * "audio" to the audio lookup. Any other prefix logs a warning and returns null.
	 */
	public static String GetEncoderCodecNameFromType(String mimeType)
	{
		MC_LOG_DEBUG("GetEncoderCodecNameFromType - mimeType: {0}", mimeType);

		String codecName;

		if (mimeType.startsWith("video"))
		{
			codecName = GetVideoEncoderCodecFromType(mimeType);
		}
		else if (mimeType.startsWith("audio"))
		{
			codecName = GetAudioEncoderCodecFromType(mimeType);
		}
		else
		{
			MC_LOG_WARNING("Unrecognised mime type: {0}", mimeType);
			codecName = null;
		}

		return codecName;
	}

	/**
	 * Fixed at one device; nothing is queried.
	 */
	public static int GetAudioInputDeviceCount()
	{
		return 1;
	}

	/**
	 * The body is empty, so callers still evaluate and box the arguments, but nothing is formatted
	 * or written.
	 */
	public static void MC_LOG_DEBUG(String message, Object... args)
	{
		// Debug logging is disabled
	}

	/**
	 * Formats message with MessageFormat, adds the caller's simple class and method name, and logs
	 * at info level. MessageFormat rules apply to message: a single quote starts a quoted span,
	 * and numbers are grouped by locale, so 1920 prints as 1,920 in an English locale.
	 */
	public static void MC_LOG_INFO(String message, Object... args)
	{
		// clang-format off

		final String formattedMsg;
		final StackTraceElement[] elements;
		final String[] classNameSplit;
		final String methodName;
		final String className;
		final String logLine;

		formattedMsg = MessageFormat.format(message, args);

		elements = Thread.currentThread().getStackTrace();

		// Frame 3 is read as the calling method. That holds only while these helpers are called
		// directly from the method to be named, because an extra wrapper adds a frame and the
		// wrapper would be reported instead.
		classNameSplit = elements[3].getClassName().split("\\.");

		// Keeps only the last dot-separated part, so Manager stays Manager and a nested class
		// keeps its suffix, as in Manager$Size.
		className = classNameSplit[classNameSplit.length - 1];

		methodName = elements[3].getMethodName();

		// The unicode escapes form a fixed prefix that differs between the info, warning and error
		// lines.
		logLine = MessageFormat.format("\uD83D\uDCAC\uFE0F {0}.{1} - {2}", className, methodName, formattedMsg);

		Log.i(TAG, logLine);

		// clang-format on
	}

	/**
	 * Same steps as MC_LOG_INFO, with a different prefix, logged at warning level.
	 */
	public static void MC_LOG_WARNING(String message, Object... args)
	{
		// clang-format off

		final String formattedMsg;
		final StackTraceElement[] elements;
		final String[] classNameSplit;
		final String methodName;
		final String className;
		final String logLine;

		formattedMsg = MessageFormat.format(message, args);

		elements = Thread.currentThread().getStackTrace();

		classNameSplit = elements[3].getClassName().split("\\.");

		className = classNameSplit[classNameSplit.length - 1];

		methodName = elements[3].getMethodName();

		logLine = MessageFormat.format("\u26A0\uFE0F {0}.{1} - {2}", className, methodName, formattedMsg);

		Log.w(TAG, logLine);

		// clang-format on
	}

	/**
	 * Same steps as MC_LOG_INFO, with a different prefix, logged at error level.
	 */
	public static void MC_LOG_ERROR(String message, Object... args)
	{
		// clang-format off

		final String formattedMsg;
		final StackTraceElement[] elements;
		final String[] classNameSplit;
		final String methodName;
		final String className;
		final String logLine;

		formattedMsg = MessageFormat.format(message, args);

		elements = Thread.currentThread().getStackTrace();

		classNameSplit = elements[3].getClassName().split("\\.");

		className = classNameSplit[classNameSplit.length - 1];

		methodName = elements[3].getMethodName();

		logLine = MessageFormat.format("\u274C\uFE0F {0}.{1} - {2}", className, methodName, formattedMsg);

		Log.e(TAG, logLine);

		// clang-format on
	}

	/**
	 * Returns the 32-byte SHA-256 digest of the whole array, or null if the algorithm is
	 * unavailable. A new MessageDigest is taken on each call, so no state carries over between
	 * calls.
	 */
	public static byte[] SHA256(byte[] bytes)
	{
		// clang-format off

		byte[] data;
		MessageDigest messageDigest;

		try
		{
			messageDigest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			Manager.MC_LOG_ERROR("SHA256: no such algorithm, exception: {0}", e.getLocalizedMessage());

			return null;
		}

		messageDigest.update(bytes);

		data = messageDigest.digest();

		return data;

		// clang-format on
	}

	/**
	 * Derives a key with PBKDF2-HMAC-SHA256, writes it into dstKeyBytes and returns the number of
	 * bytes written. Returns -1 if the algorithm or the key spec is rejected. The password is
	 * decoded as UTF-8 from its position to its limit, which consumes those bytes. The salt is
	 * read as capacity bytes from its current position, so it must be at position 0 with limit
	 * equal to capacity. The key length is the destination's capacity in bits, so a 32-byte buffer
	 * asks for 256 bits.
	 */
	public static int KeyDerivationPBKDF(ByteBuffer password, ByteBuffer salt, int iterations, ByteBuffer dstKeyBytes)
	{
		// clang-format off

		SecretKeyFactory factory;

		try
		{
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		}
		catch (NoSuchAlgorithmException e)
		{
			MC_LOG_DEBUG("No such algorithm {0}, error: {1}", "PBKDF2WithHmacSHA256", e.getLocalizedMessage());

			return -1;
		}

		char[] passwordArray;
		CharBuffer passwordCharBuf;

		passwordCharBuf = StandardCharsets.UTF_8.decode(password);

		passwordArray = new char[passwordCharBuf.remaining()];

		passwordCharBuf.get(passwordArray);

		byte[] saltArray;

		saltArray = new byte[salt.capacity()];

		salt.get(saltArray);

		int keyLengthBits = dstKeyBytes.capacity() * 8;

		// PBEKeySpec rejects a zero or negative iteration count by throwing, and that exception is
		// not caught here.
		KeySpec keySpec = new PBEKeySpec(passwordArray, saltArray, iterations, keyLengthBits);

		Key key;

		try
		{
			key = factory.generateSecret(keySpec);
		}
		catch (InvalidKeySpecException e)
		{
			MC_LOG_DEBUG("KeyDerivationPBKDF: invalid key spec, error: " + e.getLocalizedMessage());

			return -1;
		}

		byte[] keyEncoded;

		keyEncoded = key.getEncoded();

		dstKeyBytes.put(keyEncoded);

		return keyEncoded.length;

		// clang-format on
	}

	/**
	 * Builds an AES/CBC/PKCS5Padding cipher for decryption only; any other operation returns null.
	 * The key must be 16, 24 or 32 bytes and the iv 16 bytes, or init fails and null is returned.
	 * The returned Cipher holds the decryption state between UpdateCryptor calls and is finished
	 * with FinaliseCryptor.
	 */
	public static Cipher CreateCryptor(int operation, byte[] key, byte[] iv)
	{
		// clang-format off

		if (operation != Cipher.DECRYPT_MODE)
		{
			MC_LOG_DEBUG("Only decrypt mode is supported currently");

			return null;
		}

		Cipher cipher;

		try
		{
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (Exception e)
		{
			MC_LOG_DEBUG("Failed to create cipher, exception: " + e.getLocalizedMessage());

			return null;
		}

		SecretKeySpec secretKeySpec;

		secretKeySpec = new SecretKeySpec(key, "AES");

		try
		{
			cipher.init(operation, secretKeySpec, new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			MC_LOG_DEBUG("Failed to initialise cipher, exception: " + e.getLocalizedMessage());

			return null;
		}

		return cipher;

		// clang-format on
	}

	/**
	 * Decrypts everything remaining in inBuf into outBuf at its current position and returns the
	 * number of bytes produced, or -1 on any exception. With CBC and padding, the cipher holds
	 * back the last block, so 32 input bytes may yield only 16 until more input arrives or
	 * FinaliseCryptor runs. outBuf needs the room getOutputSize reports, or ShortBufferException
	 * makes the result -1.
	 */
	public static int UpdateCryptor(Cipher cipher, ByteBuffer inBuf, ByteBuffer outBuf)
	{
		// clang-format off

		try
		{
			int outLen;

			outLen = cipher.update(inBuf, outBuf);

			return outLen;
		}
		catch (ProviderException e)
		{
			MC_LOG_DEBUG("error: " + e.getLocalizedMessage());
			MC_LOG_DEBUG("cause: " + e.getCause());
		}
		catch (ShortBufferException e)
		{
			MC_LOG_DEBUG("outBuf is not large enough, error: " + e);
		}
		catch (Exception e)
		{
			MC_LOG_DEBUG("An unknown exception occurred, error: " + e);
		}

		return -1;

		// clang-format on
	}

	/**
	 * Completes the decryption, strips the padding, appends the remaining bytes to outBuf and
	 * returns their count, which is 0 to 15 bytes when only a final padded block was held back.
	 * Bad padding or a full outBuf gives -1. After doFinal the Cipher returns to its initialised
	 * state with the same key and iv.
	 */
	public static int FinaliseCryptor(Cipher cipher, ByteBuffer outBuf)
	{
		// clang-format off

		try
		{
			byte[] bytes = cipher.doFinal();

			outBuf.put(bytes);

			return bytes.length;
		}
		catch (Exception e)
		{
			MC_LOG_DEBUG("Failed to finalise, error: " + e.getLocalizedMessage());
		}

		return -1;

		// clang-format on
	}

	/**
	 * True only when the stored Context is still alive and reports the permission as granted; a
	 * collected Context gives false. Context.checkSelfPermission exists only from API 23.
	 */
	public static boolean CheckPermission(String permission) {
		// clang-format off

		Context context = m_Context.get();

		if (context == null) {
			return false;
		}

		int permissionId;

		permissionId = context.checkSelfPermission(permission);

		return permissionId == PackageManager.PERMISSION_GRANTED;

		// clang-format on
	}

	/**
	 * Mutable width and height pair that the validate methods adjust in place. toString prints
	 * {width=..., height=...} through MessageFormat, so large values are grouped by locale.
	 */
	public static final class Size
	{
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public final String toString()
		{
			final String text = "'{'width={0}, height={1}'}'";

			return MessageFormat.format(text, width, height);
		}
	}
}
