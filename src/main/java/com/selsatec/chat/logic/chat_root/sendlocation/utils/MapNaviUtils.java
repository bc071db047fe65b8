/*
 * Hands a route to an installed navigation app: Tencent Maps, Baidu Maps or Gaode (AMap), each
 * through the app's public URI scheme, plus the popup that lets the user choose one. Coordinates
 * are GCJ-02 (what the AMap SDK uses). An origin that is not known (no own fix yet: 0,0 and no
 * name) is left out of the route, so the navigation app starts from its own current position.
 * The open* methods throw ActivityNotFoundException when the app is not installed.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.chat.R;

public class MapNaviUtils
{
	private static final String PACKAGE_TENCENT = "com.tencent.map";
	private static final String PACKAGE_BAIDU = "com.baidu.BaiduMap";
	private static final String PACKAGE_GAODE = "com.autonavi.minimap";

	public static boolean isTencentMapInstalled(Context context)
	{
		return isInstalled(context, PACKAGE_TENCENT);
	}

	public static boolean isBaiduMapInstalled(Context context)
	{
		return isInstalled(context, PACKAGE_BAIDU);
	}

	public static boolean isGdMapInstalled(Context context)
	{
		return isInstalled(context, PACKAGE_GAODE);
	}

	private static boolean isInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** An origin of 0,0 without a name means the own position is not known yet. */
	private static boolean originKnown(double fromLat, double fromLng, String fromName)
	{
		return fromName != null || fromLat != 0 || fromLng != 0;
	}

	private static String enc(String s)
	{
		return Uri.encode(s == null ? "" : s);
	}

	public static void openTencentMap(Activity activity, double fromLat, double fromLng, String fromName
			, double toLat, double toLng, String toName)
	{
		StringBuilder uri = new StringBuilder("qqmap://map/routeplan?type=drive");
		if(originKnown(fromLat, fromLng, fromName))
			uri.append("&from=").append(enc(fromName)).append("&fromcoord=").append(fromLat).append(',').append(fromLng);
		uri.append("&to=").append(enc(toName)).append("&tocoord=").append(toLat).append(',').append(toLng)
				.append("&referer=").append(enc(activity.getPackageName()));
		startNavi(activity, uri.toString(), PACKAGE_TENCENT);
	}

	public static void openBaiDuNavi(Activity activity, double fromLat, double fromLng, String fromName
			, double toLat, double toLng, String toName)
	{
		StringBuilder uri = new StringBuilder("baidumap://map/direction?mode=driving&coord_type=gcj02");
		if(originKnown(fromLat, fromLng, fromName))
			uri.append("&origin=").append(enc("latlng:" + fromLat + "," + fromLng + "|name:" + (fromName == null ? "" : fromName)));
		uri.append("&destination=").append(enc("latlng:" + toLat + "," + toLng + "|name:" + (toName == null ? "" : toName)))
				.append("&src=").append(enc(activity.getPackageName()));
		startNavi(activity, uri.toString(), PACKAGE_BAIDU);
	}

	public static void openGaoDeNavi(Activity activity, double fromLat, double fromLng, String fromName
			, double toLat, double toLng, String toName)
	{
		StringBuilder uri = new StringBuilder("amapuri://route/plan/?sourceApplication=").append(enc(activity.getPackageName()));
		if(originKnown(fromLat, fromLng, fromName))
			uri.append("&slat=").append(fromLat).append("&slon=").append(fromLng).append("&sname=").append(enc(fromName));
		uri.append("&dlat=").append(toLat).append("&dlon=").append(toLng).append("&dname=").append(enc(toName))
				.append("&dev=0&t=0");
		startNavi(activity, uri.toString(), PACKAGE_GAODE);
	}

	private static void startNavi(Activity activity, String uri, String packageName)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		i.setPackage(packageName);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		activity.startActivity(i);
	}

	/**
	 * Bottom sheet popup with one button per navigation app and a cancel button. The app buttons
	 * carry the ids chatting_location_goto_3rdnavi_choice_dialog_btn_tencent,
	 * chatting_location_goto_3rdnavi_dialog_btn_pick_baidu and
	 * chatting_location_goto_3rdnavi_dialog_btn_pick_gaode, and go to the given listener.
	 */
	public static class ThridpartMapNavigationChoicePopWindow extends PopupWindow
	{
		private final Activity activity;

		public ThridpartMapNavigationChoicePopWindow(Activity activity, View.OnClickListener itemsOnClick)
		{
			super(activity);
			this.activity = activity;

			LinearLayout sheet = new LinearLayout(activity);
			sheet.setOrientation(LinearLayout.VERTICAL);
			sheet.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
			sheet.addView(button("Tencent Maps", R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent, itemsOnClick, 1));
			sheet.addView(button("Baidu Maps", R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu, itemsOnClick, 1));
			sheet.addView(button("Gaode Maps (AMap)", R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode, itemsOnClick, 8));
			sheet.addView(button(activity.getString(R.string.general_cancel), View.NO_ID, v -> dismiss(), 0));

			setContentView(sheet);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		private TextView button(String text, int id, View.OnClickListener onClick, int gapBelowDp)
		{
			TextView b = new TextView(activity);
			b.setId(id);
			b.setText(text);
			b.setGravity(Gravity.CENTER);
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			b.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			b.setBackgroundColor(Color.WHITE);
			b.setOnClickListener(onClick);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
			lp.bottomMargin = dp(gapBelowDp);
			b.setLayoutParams(lp);
			return b;
		}

		/**
		 * Shows the popup at the bottom of the anchor's window, above the navigation bar (which
		 * Android 15 draws over the window's content).
		 */
		public void showAtLocationA15(View anchor)
		{
			int navBar = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && anchor.getRootWindowInsets() != null)
				navBar = anchor.getRootWindowInsets().getInsets(WindowInsets.Type.navigationBars()).bottom;
			showAtLocation(anchor.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, navBar);
		}

		private int dp(float v)
		{
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
		}
	}
}
