/*
 * Stand-in for ZXing-Lite's CaptureActivity (com.king.zxing; no artifact of the library, nor of the
 * CameraX it uses, is available to this build, so this own version serves the app's calls). Base of
 * a scan screen: shows the subclass's layout (getLayoutId) and sets up its scanner (initCameraScan,
 * which subclasses extend to configure getCameraScan()). The camera is a device, so the preview in
 * that layout is a plain stand-in area; no frames arrive from it.
 */
package com.king.zxing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity
{
	private CameraScan cameraScan;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initCameraScan();
	}

	/** Layout of the scan screen, with its preview area. */
	public abstract int getLayoutId();

	/** Creates the scanner; subclasses call this first, then configure getCameraScan(). */
	public void initCameraScan()
	{
		cameraScan = new CameraScan();
	}

	public CameraScan getCameraScan()
	{
		return cameraScan;
	}
}
