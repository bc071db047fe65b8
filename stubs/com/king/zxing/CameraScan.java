/*
 * Stand-in for ZXing-Lite's CameraScan (com.king.zxing; no artifact of the library, nor of the
 * CameraX it drives, is available to this build, so this own version serves the app's calls). The
 * real one runs the camera preview and feeds each frame to its analyzer, then finishes the scan
 * screen with RESULT_OK and the text under SCAN_RESULT. The camera is a device: here it is a plain
 * stand-in that delivers no frames, so the scan screen runs and keeps its settings, and codes are
 * read from picked photos instead. parseScanResult reads the text back in the caller.
 */
package com.king.zxing;

import android.content.Intent;

import com.king.zxing.analyze.MultiFormatAnalyzer;

public class CameraScan
{
	/** Intent extra holding the scanned text in the scan screen's result. */
	public static final String SCAN_RESULT = "SCAN_RESULT";

	private boolean vibrate;
	private boolean playBeep;
	private boolean needAutoZoom;
	private MultiFormatAnalyzer analyzer;

	/** Vibrate on a successful scan. */
	public CameraScan setVibrate(boolean vibrate)
	{
		this.vibrate = vibrate;
		return this;
	}

	/** Beep on a successful scan. */
	public CameraScan setPlayBeep(boolean playBeep)
	{
		this.playBeep = playBeep;
		return this;
	}

	/** Zoom in when the code in the frame is small. */
	public CameraScan setNeedAutoZoom(boolean needAutoZoom)
	{
		this.needAutoZoom = needAutoZoom;
		return this;
	}

	/** Decoder of the camera frames. */
	public CameraScan setAnalyzer(MultiFormatAnalyzer analyzer)
	{
		this.analyzer = analyzer;
		return this;
	}

	/** The scanned text carried by a scan screen's result intent, or null. */
	public static String parseScanResult(Intent data)
	{
		return data != null ? data.getStringExtra(SCAN_RESULT) : null;
	}
}
