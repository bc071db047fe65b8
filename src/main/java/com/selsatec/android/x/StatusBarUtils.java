/*
 * Status bar styling: an immersive status bar (transparent or dimmed, content behind it, a given
 * top bar padded down below it) and a plain colored status bar with light or dark icons.
 */
package com.selsatec.android.x;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class StatusBarUtils
{
	/**
	 * 沉浸式状态栏：界面内容延伸到状态栏下面，状态栏为黑色（alpha为其不透明度，0表示全透明），
	 * 并给toolbar的顶部加上状态栏高度的内边距。
	 *
	 * @param toolbar 界面顶部的标题栏（可为null）
	 * @param alpha 状态栏背景的不透明度[0,1]
	 */
	public static void immersiveStatusBar(Activity activity, View toolbar, float alpha)
	{
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
		window.setStatusBarColor(Color.argb(a, 0, 0, 0));
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		if(toolbar != null)
		{
			final int l = toolbar.getPaddingLeft(), t = toolbar.getPaddingTop(), r = toolbar.getPaddingRight(), b = toolbar.getPaddingBottom();
			ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
				Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
				v.setPadding(l, t + bars.top, r, b);
				return insets;
			});
			ViewCompat.requestApplyInsets(toolbar);
		}
	}

	/**
	 * 设置状态栏颜色。
	 *
	 * @param color 颜色值（不是资源id）
	 * @param lightStatusBar true表示状态栏背景是浅色的，图标和文字用深色显示（Android 6.0及以上）
	 */
	public static void setStatusBarColor(Activity activity, int color, boolean lightStatusBar)
	{
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			View decor = window.getDecorView();
			int flags = decor.getSystemUiVisibility();
			if(lightStatusBar)
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			else
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decor.setSystemUiVisibility(flags);
		}
	}
}
