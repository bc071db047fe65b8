/*
 * Shows a bitmap (or a drawable resource) in an ImageView with rounded corners and an optional
 * border, using androidx's RoundedBitmapDrawable for the picture and a stroked rounded rectangle
 * drawn over it for the border.
 */
package com.selsatec.android.x;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.selsatec.android.BitmapHelper;

public class RoundedBitmapDrawableUtility
{
	/**
	 * 以圆角（可带边框）显示图片。
	 *
	 * @param cornerRadiusPx 圆角半径（像素）
	 * @param borderWidthDp 边框宽度（dp），<=0表示无边框
	 * @param borderColorResId 边框颜色资源id，-1表示无边框
	 */
	public static void toRound(Context context, Bitmap bitmap, ImageView imageView, int cornerRadiusPx
			, int borderWidthDp, int borderColorResId)
	{
		if(bitmap == null || imageView == null)
			return;
		RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		rbd.setCornerRadius(cornerRadiusPx);
		rbd.setAntiAlias(true);

		if(borderWidthDp <= 0 || borderColorResId == -1)
		{
			imageView.setImageDrawable(rbd);
			return;
		}

		GradientDrawable border = new GradientDrawable();
		border.setShape(GradientDrawable.RECTANGLE);
		border.setCornerRadius(cornerRadiusPx);
		border.setColor(Color.TRANSPARENT);
		int borderPx = Math.max(1, Math.round(borderWidthDp * context.getResources().getDisplayMetrics().density));
		border.setStroke(borderPx, ContextCompat.getColor(context, borderColorResId));
		imageView.setImageDrawable(new LayerDrawable(new Drawable[]{rbd, border}));
	}

	/**
	 * 以圆角（可带边框）显示drawable资源。
	 */
	public static void toRound(Context context, int drawableResId, ImageView imageView, int cornerRadiusPx
			, int borderWidthDp, int borderColorResId)
	{
		Bitmap bm = BitmapHelper.drawableToBitmap(context, drawableResId);
		if(bm != null)
			toRound(context, bm, imageView, cornerRadiusPx, borderWidthDp, borderColorResId);
		else if(imageView != null)
			imageView.setImageResource(drawableResId);
	}
}
