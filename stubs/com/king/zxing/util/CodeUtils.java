/*
 * Stand-in for ZXing-Lite's CodeUtils (com.king.zxing.util; no artifact of the library is available
 * to this build, so this own version on top of zxing core serves the app's calls). createQRCode
 * draws a square QR code bitmap for a text (with an optional logo in the middle); parseQRCode
 * decodes the QR code in a picture.
 */
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import java.util.EnumMap;
import java.util.Map;

public final class CodeUtils
{
	/** Share of the code's side the logo may cover; error correction H restores the hidden modules. */
	private static final float LOGO_SIZE_RATIO = 0.2f;

	private CodeUtils()
	{
	}

	/**
	 * Makes a QR code picture.
	 *
	 * @param content text to encode (UTF-8)
	 * @param heightPix side of the square bitmap in pixels
	 * @param logo picture drawn in the middle, or null for none
	 * @return the bitmap, or null when the text cannot be encoded
	 */
	public static Bitmap createQRCode(String content, int heightPix, Bitmap logo)
	{
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
		}
		catch (WriterException | IllegalArgumentException e)
		{
			return null;
		}

		int width = matrix.getWidth(), height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		if(logo != null && logo.getWidth() > 0 && logo.getHeight() > 0)
		{
			float side = width * LOGO_SIZE_RATIO;
			float scale = side / Math.max(logo.getWidth(), logo.getHeight());
			float w = logo.getWidth() * scale, h = logo.getHeight() * scale;
			RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
			new Canvas(bitmap).drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), dst, null);
		}
		return bitmap;
	}

	/**
	 * Reads the QR code in a picture (looking at the whole picture).
	 *
	 * @return the code's text, or null when the picture holds no readable QR code
	 */
	public static String parseQRCode(Bitmap bitmap)
	{
		if(bitmap == null)
			return null;
		Result result = new MultiFormatAnalyzer(new DecodeConfig()
				.setHints(DecodeFormatManager.QR_CODE_HINTS).setFullAreaScan(true)).analyze(bitmap);
		return result != null ? result.getText() : null;
	}
}
