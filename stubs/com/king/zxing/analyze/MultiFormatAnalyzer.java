/*
 * Stand-in for ZXing-Lite's MultiFormatAnalyzer (com.king.zxing.analyze; no artifact of the
 * library is available to this build, so this own version on top of zxing core serves the app's
 * calls). Decodes one image (a camera frame or a picked photo) with zxing's MultiFormatReader using
 * the hints and scan area of its DecodeConfig; tries the image as is, then inverted (light code on
 * dark ground).
 */
package com.king.zxing.analyze;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeConfig;

public class MultiFormatAnalyzer
{
	private final DecodeConfig decodeConfig;

	public MultiFormatAnalyzer(DecodeConfig decodeConfig)
	{
		this.decodeConfig = (decodeConfig != null ? decodeConfig : new DecodeConfig());
	}

	/**
	 * Decodes the code in the image.
	 *
	 * @return the decoded result, or null when no code of the configured formats is found
	 */
	public Result analyze(Bitmap image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

		if(!decodeConfig.isFullAreaScan())
		{
			// Centred square of ratio x the shorter side, moved by the offsets and kept inside.
			int size = Math.max(1, (int)(Math.min(width, height) * decodeConfig.getAreaRectRatio()));
			int left = clamp((width - size) / 2 + decodeConfig.getAreaRectHorizontalOffset(), width - size);
			int top = clamp((height - size) / 2 + decodeConfig.getAreaRectVerticalOffset(), height - size);
			source = source.crop(left, top, Math.min(size, width), Math.min(size, height));
		}

		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(decodeConfig.getHints());
		Result result = decode(reader, source);
		if(result == null)
			result = decode(reader, source.invert());
		return result;
	}

	private static Result decode(MultiFormatReader reader, LuminanceSource source)
	{
		try
		{
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		}
		catch (ReaderException e)
		{
			try
			{
				return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
			}
			catch (ReaderException e2)
			{
				return null;
			}
		}
		finally
		{
			reader.reset();
		}
	}

	private static int clamp(int v, int max)
	{
		return Math.max(0, Math.min(v, Math.max(0, max)));
	}
}
