/*
 * Bitmap utilities for chat images and previews: turn a drawable resource into a bitmap, compute
 * and apply a shrink factor so a bitmap fits a box, and save a bitmap as a JPEG file.
 */
package com.selsatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapHelper
{
	private final static String TAG = BitmapHelper.class.getSimpleName();

	/**
	 * 将drawable资源转为Bitmap。
	 *
	 * @return 失败时返回null
	 */
	public static Bitmap drawableToBitmap(Context context, int drawableResId)
	{
		try
		{
			Drawable d = ContextCompat.getDrawable(context, drawableResId);
			if(d == null)
				return null;
			if(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
				return ((BitmapDrawable) d).getBitmap();
			int w = Math.max(1, d.getIntrinsicWidth());
			int h = Math.max(1, d.getIntrinsicHeight());
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			d.setBounds(0, 0, w, h);
			d.draw(canvas);
			return bm;
		}
		catch (Exception e)
		{
			Log.w(TAG, "drawableToBitmap failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 计算将bitmap缩小到能放入maxWidth x maxHeight范围内的比例（保持宽高比）。
	 *
	 * @return 缩放比例，>=1表示不需要缩小
	 */
	public static float calculateBitmapDecreasePercent(Bitmap bm, int maxWidth, int maxHeight)
	{
		if(bm == null || bm.getWidth() <= 0 || bm.getHeight() <= 0)
			return 1.0f;
		return Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
	}

	/**
	 * 按比例缩放bitmap。
	 *
	 * @param percent 缩放比例（如0.5表示缩小一半）
	 * @param recycleSrc true表示缩放成功后回收原bitmap
	 * @return 缩放后的bitmap，失败时返回null
	 */
	public static Bitmap decreaseBitmapSize(Bitmap src, float percent, boolean recycleSrc)
	{
		if(src == null || percent <= 0)
			return null;
		try
		{
			int w = Math.max(1, Math.round(src.getWidth() * percent));
			int h = Math.max(1, Math.round(src.getHeight() * percent));
			Bitmap dest = Bitmap.createScaledBitmap(src, w, h, true);
			if(recycleSrc && dest != src)
				src.recycle();
			return dest;
		}
		catch (Throwable e)
		{
			Log.w(TAG, "decreaseBitmapSize failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 将bitmap以JPEG格式保存到文件（目录不存在时会被创建）。
	 *
	 * @param quality 压缩质量[0,100]
	 * @return true表示保存成功
	 */
	public static boolean saveBitmapToFile(Bitmap bm, int quality, File file)
	{
		if(bm == null || file == null)
			return false;
		File parent = file.getParentFile();
		if(parent != null && !parent.exists())
			parent.mkdirs();
		try(OutputStream out = new FileOutputStream(file))
		{
			return bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w(TAG, "saveBitmapToFile failed (" + file + "): " + e.getMessage(), e);
			return false;
		}
	}
}
