/*
 * Stand-in for ZXing-Lite's DecodeFormatManager (com.king.zxing, library by jenly1314; no artifact
 * of it is available to this build, so the app's calls are served by this small own version on top
 * of zxing core). Holds ready-made zxing decode hint maps; the app uses the QR-only one.
 */
package com.king.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class DecodeFormatManager
{
	/** Hints for decoding QR codes only (trying harder, UTF-8 text). */
	public static final Map<DecodeHintType, Object> QR_CODE_HINTS = createQRCodeHints();

	private DecodeFormatManager()
	{
	}

	private static Map<DecodeHintType, Object> createQRCodeHints()
	{
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		return Collections.unmodifiableMap(hints);
	}
}
