/*
 * The app's emoji set and its rendering. In message text an emoji is a token such as "[smile]";
 * for display the token is covered by an ImageSpan whose drawable paints the matching Unicode
 * emoji, so the text (and what is sent) stays the plain token while the user sees the emoji. No
 * image assets are needed.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil
{
	/** A token: a lower-case name in square brackets. */
	private static final Pattern TOKEN = Pattern.compile("\\[[a-z_]+\\]");

	private static final Map<String, FaceEntity> FACES = new LinkedHashMap<>();
	static
	{
		String[][] set = {
			{"[smile]", "\uD83D\uDE0A"}, {"[grin]", "\uD83D\uDE01"}, {"[joy]", "\uD83D\uDE02"},
			{"[wink]", "\uD83D\uDE09"}, {"[love]", "\uD83D\uDE0D"}, {"[kiss]", "\uD83D\uDE18"},
			{"[cool]", "\uD83D\uDE0E"}, {"[think]", "\uD83E\uDD14"}, {"[wow]", "\uD83D\uDE2E"},
			{"[sad]", "\uD83D\uDE22"}, {"[cry]", "\uD83D\uDE2D"}, {"[angry]", "\uD83D\uDE20"},
			{"[sleepy]", "\uD83D\uDE34"}, {"[sweat]", "\uD83D\uDE05"}, {"[tongue]", "\uD83D\uDE1B"},
			{"[shock]", "\uD83D\uDE31"}, {"[thumbs_up]", "\uD83D\uDC4D"}, {"[thumbs_down]", "\uD83D\uDC4E"},
			{"[ok]", "\uD83D\uDC4C"}, {"[clap]", "\uD83D\uDC4F"}, {"[pray]", "\uD83D\uDE4F"},
			{"[heart]", "\u2764\uFE0F"}, {"[broken_heart]", "\uD83D\uDC94"}, {"[rose]", "\uD83C\uDF39"},
			{"[gift]", "\uD83C\uDF81"}, {"[cake]", "\uD83C\uDF82"}, {"[coffee]", "\u2615"},
		};
		for(String[] f : set)
			FACES.put(f[0], new FaceEntity(f[0], f[1]));
	}

	/** All emoji in board order. */
	public static List<FaceEntity> getFaces()
	{
		return Collections.unmodifiableList(new ArrayList<>(FACES.values()));
	}

	/**
	 * Covers every known emoji token in the text with an emoji image.
	 *
	 * @param w width of each emoji image in pixels
	 * @param h height of each emoji image in pixels
	 * @param verticalAlignment ImageSpan alignment (0 = ImageSpan.ALIGN_BOTTOM, 1 = ALIGN_BASELINE)
	 * @return the text with spans; an empty string for null text
	 */
	public static SpannableString replaceEmoticons(Context context, String text, int w, int h, int verticalAlignment)
	{
		SpannableString ss = new SpannableString(text == null ? "" : text);
		if(text == null)
			return ss;
		Matcher m = TOKEN.matcher(text);
		while(m.find())
		{
			Drawable d = getEmojiDrawableByDesc(context, m.group(), w, h);
			if(d != null)
				ss.setSpan(new ImageSpan(d, verticalAlignment), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * @param desc an emoji token, e.g. "[smile]"
	 * @return a drawable of w x h pixels showing that emoji, or null for an unknown token
	 */
	public static Drawable getEmojiDrawableByDesc(Context context, String desc, int w, int h)
	{
		FaceEntity f = FACES.get(desc);
		if(f == null)
			return null;
		Drawable d = new EmojiDrawable(f.getEmoji(), w, h);
		d.setBounds(0, 0, w, h);
		return d;
	}

	/** Paints one emoji character sequence centred in its bounds. */
	private static class EmojiDrawable extends Drawable
	{
		private final String emoji;
		private final int width;
		private final int height;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		EmojiDrawable(String emoji, int width, int height)
		{
			this.emoji = emoji;
			this.width = width;
			this.height = height;
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas)
		{
			Rect b = getBounds();
			paint.setTextSize(Math.min(b.width(), b.height()) * 0.8f);
			Paint.FontMetrics fm = paint.getFontMetrics();
			canvas.drawText(emoji, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2f, paint);
		}

		@Override
		public int getIntrinsicWidth()
		{
			return width;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return height;
		}

		@Override
		public void setAlpha(int alpha)
		{
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter)
		{
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}
}
