/*
 * Edge-to-edge helpers: make the status bar or the navigation bar transparent so the content is
 * laid out behind it (called before super.onCreate), and pad a view by the system bars' insets so
 * that its content is not covered by them.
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

public class XToolKits
{
	/**
	 * 设置状态栏是否透明（透明时界面内容延伸到状态栏下面）。
	 */
	public static void setStatusBarTranslucent(Activity activity, boolean translucent)
	{
		Window window = activity.getWindow();
		View decor = window.getDecorView();
		int flags = decor.getSystemUiVisibility();
		// A status bar colour takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
		// FLAG_TRANSLUCENT_STATUS cleared, hence the two flag calls before the colour.
		if(translucent)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		else
			flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		// The off branch clears only LAYOUT_FULLSCREEN. The window flags, the transparent colour
		// and LAYOUT_STABLE set earlier all stay.
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * 设置底部导航栏是否透明（透明时界面内容延伸到导航栏下面，否则导航栏为黑色）。
	 */
	public static void setNavigationBarTranslucent(Activity activity, boolean translucent)
	{
		Window window = activity.getWindow();
		View decor = window.getDecorView();
		int flags = decor.getSystemUiVisibility();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if(translucent)
		{
			window.setNavigationBarColor(Color.TRANSPARENT);
			// From Android 10 the system may draw a contrast scrim over a transparent navigation
			// bar; turning enforcement off keeps the bar clear.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				window.setNavigationBarContrastEnforced(false);
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		else
		{
			window.setNavigationBarColor(Color.BLACK);
			flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		}
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * 给view的底部加上导航栏的高度作为内边距（避免被导航栏遮挡）。
	 */
	public static void avoidNavigationBars(View view)
	{
		applySystemBarPadding(view, false, true);
	}

	/**
	 * 给view的顶部和底部分别加上状态栏和导航栏的高度作为内边距。
	 */
	public static void avoidSystemBar(View view)
	{
		applySystemBarPadding(view, true, true);
	}

	private static void applySystemBarPadding(View view, boolean top, boolean bottom)
	{
		if(view == null)
			return;
		// The padding is captured once, so each insets pass adds to the original values: a bottom
		// of 16 px with a 48 px bar gives 64 px every time, never 112.
		final int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(l, t + (top ? bars.top : 0), r, b + (bottom ? bars.bottom : 0));
			// The insets are returned unconsumed, so child views still receive them.
			return insets;
		});
		// Asks for a fresh insets dispatch, so the listener runs even if the window has already
		// dispatched its insets.
		ViewCompat.requestApplyInsets(view);
	}
}
