// Stand-in for the device's encoders, used under Robolectric by 001_MovieCapture's example and tests.
// Robolectric lists the codecs it is given and runs them through ShadowMediaCodec, but it has no shadow
// for MediaCodec.getInputImage. This registers encoders described as in a device's media_codecs.xml
// ("size-range", "alignment", "bitrate-range", ...) and shadows getInputImage with three YUV 4:2:0
// planes laid over the codec's own input buffer.
package devicestub;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DeviceEncoders
{
	/**
	 * Registers one encoder. keysAndValues are media_codecs-style pairs, for example
	 * "size-range", "176x144-1920x1088"; profileLevels are pairs of profile and level.
	 */
	public static void AddEncoder(String name, String mimeType, int[] profileLevels, String... keysAndValues)
	{
		MediaFormat defaultFormat = new MediaFormat();
		defaultFormat.setString(MediaFormat.KEY_MIME, mimeType);
		MediaFormat info = new MediaFormat();
		info.setString(MediaFormat.KEY_MIME, mimeType);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
		{
			info.setString(keysAndValues[i], keysAndValues[i + 1]);
		}
		MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profileLevels.length / 2];
		for (int i = 0; i < levels.length; i++)
		{
			levels[i] = new MediaCodecInfo.CodecProfileLevel();
			levels[i].profile = profileLevels[2 * i];
			levels[i].level = profileLevels[2 * i + 1];
		}
		boolean video = mimeType.startsWith("video/");
		int[] colorFormats = video ? new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible } : new int[0];
		MediaCodecInfo.CodecCapabilities caps = ReflectionHelpers.callConstructor(MediaCodecInfo.CodecCapabilities.class,
				ClassParameter.from(MediaCodecInfo.CodecProfileLevel[].class, levels),
				ClassParameter.from(int[].class, colorFormats),
				ClassParameter.from(boolean.class, true),
				ClassParameter.from(MediaFormat.class, defaultFormat),
				ClassParameter.from(MediaFormat.class, info));
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps).build());

		// An input buffer holds the largest frame of the size range in 4:2:0 (1.5 bytes a pixel)
		int bufferSize = 64 * 1024;
		if (video && info.containsKey("size-range"))
		{
			String[] max = info.getString("size-range").split("-")[1].split("x");
			bufferSize = Math.max(bufferSize, Integer.parseInt(max[0]) * Integer.parseInt(max[1]) * 3 / 2);
		}
		// The codec function is empty, so in this stub the encoder writes no encoded bytes, unlike
		// a device encoder, which fills its output buffers with compressed frames.
		ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> {}));
	}

	@Implements(MediaCodec.class)
	public static class ShadowMediaCodecWithImages extends ShadowMediaCodec
	{
		/**
		 * Planar YUV 4:2:0 for the configured size: Y rows of width bytes, then U and V planes of
		 * half the width and half the height, each a view on the input buffer.
		 */
		@Implementation
		protected Image getInputImage(int index)
		{
			final MediaFormat format = getInputFormat();
			final int width = format.getInteger(MediaFormat.KEY_WIDTH);
			final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
			final ByteBuffer buffer = getBuffer(true, index);
			final int ySize = width * height;
			final Image.Plane[] planes = new Image.Plane[] {
					MakePlane(buffer, 0, ySize, width),
					MakePlane(buffer, ySize, ySize / 4, width / 2),
					MakePlane(buffer, ySize + ySize / 4, ySize / 4, width / 2) };
			return new Image()
			{
				@Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
				@Override public int getWidth() { return width; }
				@Override public int getHeight() { return height; }
				// The timestamp is always 0 and close does nothing, so this image stays usable
				// after close, unlike a codec's own Image, which carries the frame's time and
				// throws IllegalStateException once closed.
				@Override public long getTimestamp() { return 0; }
				@Override public int getTransform() { return 0; }
				@Override public int getScalingMode() { return 0; }
				@Override public Image.Plane[] getPlanes() { return planes; }
				@Override public void close() { }
			};
		}

		private static Image.Plane MakePlane(ByteBuffer buffer, int offset, int size, final int rowStride)
		{
			ByteBuffer view = buffer.duplicate();
			view.clear();
			view.position(offset);
			view.limit(offset + size);
			final ByteBuffer slice = view.slice();
			return new Image.Plane()
			{
				@Override public int getRowStride() { return rowStride; }
				@Override public int getPixelStride() { return 1; }
				@Override public ByteBuffer getBuffer() { return slice; }
			};
		}
	}
}
