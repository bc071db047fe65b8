/*
 * Stand-in for ZXing-Lite's DecodeConfig (com.king.zxing; no artifact of the library is available
 * to this build, so this own version serves the app's calls). Tells the analyzer which formats to
 * decode (zxing hints) and which part of a frame to look at: the whole frame, or a centred square
 * of ratio x the shorter side, moved by the given pixel offsets.
 */
package com.king.zxing;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class DecodeConfig
{
	private Map<DecodeHintType, Object> hints = DecodeFormatManager.QR_CODE_HINTS;
	private boolean fullAreaScan = false;
	private float areaRectRatio = 0.8f;
	private int areaRectVerticalOffset = 0;
	private int areaRectHorizontalOffset = 0;

	public DecodeConfig setHints(Map<DecodeHintType, Object> hints)
	{
		this.hints = hints;
		return this;
	}

	public DecodeConfig setFullAreaScan(boolean fullAreaScan)
	{
		this.fullAreaScan = fullAreaScan;
		return this;
	}

	public DecodeConfig setAreaRectRatio(float areaRectRatio)
	{
		this.areaRectRatio = areaRectRatio;
		return this;
	}

	public DecodeConfig setAreaRectVerticalOffset(int areaRectVerticalOffset)
	{
		this.areaRectVerticalOffset = areaRectVerticalOffset;
		return this;
	}

	public DecodeConfig setAreaRectHorizontalOffset(int areaRectHorizontalOffset)
	{
		this.areaRectHorizontalOffset = areaRectHorizontalOffset;
		return this;
	}

	public Map<DecodeHintType, Object> getHints()
	{
		return hints;
	}

	public boolean isFullAreaScan()
	{
		return fullAreaScan;
	}

	public float getAreaRectRatio()
	{
		return areaRectRatio;
	}

	public int getAreaRectVerticalOffset()
	{
		return areaRectVerticalOffset;
	}

	public int getAreaRectHorizontalOffset()
	{
		return areaRectHorizontalOffset;
	}
}
