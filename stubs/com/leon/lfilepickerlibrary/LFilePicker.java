/*
 * Stand-in for the LFilePicker library (com.leon:lfilepickerlibrary; the app uses a fork with
 * withMyDefualtDir that no registry serves): configures and opens the file picker screen
 * (ui.LFilePickerActivity) for a result. The result is RESULT_OK with the chosen absolute paths as
 * a String ArrayList extra "paths", or RESULT_CANCELED.
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker
{
	private Activity activity;
	private int requestCode;
	private boolean mutilyMode = true;
	private String startDir;

	public LFilePicker withActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}

	public LFilePicker withRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
		return this;
	}

	/** true: several files may be ticked and confirmed; false: a tap on a file picks it. */
	public LFilePicker withMutilyMode(boolean mutilyMode)
	{
		this.mutilyMode = mutilyMode;
		return this;
	}

	/** Folder the picker opens in (created if missing); null opens the app's files folder. */
	public LFilePicker withMyDefualtDir(String dir)
	{
		this.startDir = dir;
		return this;
	}

	public void start()
	{
		if(activity == null)
			throw new IllegalStateException("LFilePicker: withActivity(...) must be called before start()");
		Intent i = new Intent(activity, LFilePickerActivity.class);
		i.putExtra(LFilePickerActivity.EXTRA_MULTI_MODE, mutilyMode);
		i.putExtra(LFilePickerActivity.EXTRA_START_DIR, startDir);
		activity.startActivityForResult(i, requestCode);
	}
}
