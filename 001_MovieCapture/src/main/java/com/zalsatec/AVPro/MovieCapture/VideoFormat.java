/*
 * Holds the settings of one video stream as public fields: size, frame rate, bitrate, key-frame
 * interval, plane layout, chroma layout and rotation. Each setter raises _Changed only when the
 * new value differs from the stored one. Callers can therefore test _Changed to see whether
 * settings moved since the flag was last cleared.
 */
package com.zalsatec.AVPro.MovieCapture;

public class VideoFormat
{
	public double _FrameRate;
	public double _IFrameInterval;
	public int _Width;
	public int _Height;
	public int _Bitrate;
	public int _SliceHeight;
	public int _Plane0RowStride;
	public int _Plane1RowStride;
	/**
	 * The chroma fields and _Rotate90 are not constructor arguments, so they keep these defaults
	 * until their setters are called.
	 */
	public int _UVInterleaved = 0;
	public int _UVOrder = 0;
	public boolean _Rotate90 = false;
	/**
	 * Starts false in the constructor and is set true by any setter that stores a new value; no
	 * method here clears it.
	 */
	public boolean _Changed;
	
	public VideoFormat(int width, int height, double frameRate, int bitRate, double iFrameInterval)
	{
		_FrameRate = frameRate;
		// Only the constructor or a direct field write sets this, since it has no setter.
		_IFrameInterval = iFrameInterval;
		_Width = width;
		_Height = height;
		_Bitrate = bitRate;
		_Plane0RowStride = _Width;
		// Plane 1 stride is half the width, e.g. width 1280 gives 1280 and 640.
		_Plane1RowStride = _Width >> 1;
		_SliceHeight = _Height;
		_Changed = false;
	}
	
	/**
	 * Setters do not recompute the strides or the slice height, so after setWidth(1920) the row
	 * strides keep their earlier values.
	 */
	public void setWidth(int width)
	{
		if(_Width != width)
		{
			_Width = width;
			_Changed = true;
		}
	}
	
	public void setHeight(int height)
	{
		if(_Height != height)
		{
			_Height = height;
			_Changed = true;
		}
	}
	
	public void setFrameRate(double frameRate)
	{
		// Doubles are compared exactly, so even a tiny difference in the value marks the format
		// changed.
		if(_FrameRate != frameRate)
		{
			_FrameRate = frameRate;
			_Changed = true;
		}
	}
	
	public void setBitrate(int bitrate)
	{
		if(_Bitrate != bitrate)
		{
			_Bitrate = bitrate;
			_Changed = true;
		}
	}
	
	public void setSliceHeight(int sliceHeight)
	{
		if(_SliceHeight != sliceHeight)
		{
			_SliceHeight = sliceHeight;
			_Changed = true;
		}
	}
	
	public void setPlane0RowStride(int plane0RowStride)
	{
		if(_Plane0RowStride != plane0RowStride)
		{
			_Plane0RowStride = plane0RowStride;
			_Changed = true;
		}
	}
	
	public void setPlane1RowStride(int plane1RowStride)
	{
		if(_Plane1RowStride != plane1RowStride)
		{
			_Plane1RowStride = plane1RowStride;
			_Changed = true;
		}
	}
	
	public void setUVInterleaved(int interleaved)
	{
		if(_UVInterleaved != interleaved)
		{
			_UVInterleaved = interleaved;
			_Changed = true;
		}
	}
	
	public void setUVOrder(int order)
	{
		if(_UVOrder != order)
		{
			_UVOrder = order;
			_Changed = true;
		}
	}
	
	public void setRotate90(boolean state)
	{
		if(_Rotate90 != state)
		{
			_Rotate90 = state;
			_Changed = true;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("_FrameRate=");
		sb.append(_FrameRate);
		sb.append(", _IFrameInterval=");
		sb.append(_IFrameInterval);
		sb.append(", _Width=");
		sb.append(_Width);
		sb.append(", _Height=");
		sb.append(_Height);
		sb.append(", _Bitrate=");
		sb.append(_Bitrate);
		sb.append(", _SliceHeight=");
		sb.append(_SliceHeight);
		sb.append(", _Plane0RowStride=");
		sb.append(_Plane0RowStride);
		sb.append(", _Plane1RowStride=");
		sb.append(_Plane1RowStride);
		sb.append(", _UVInterleaved=");
		sb.append(_UVInterleaved);
		sb.append(", _UVOrder=");
		sb.append(_UVOrder);
		sb.append(", _Rotate90=");
		sb.append(_Rotate90);
		sb.append(", _Changed=");
		sb.append(_Changed);
		sb.append("}");
		return sb.toString();
	}
}
