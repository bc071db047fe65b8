/*
 * Runs the About screen: the version label, links to the terms, privacy and website pages, a mail
 * page, and three share buttons. initViews sets the title bar id before the content view, so the
 * title bar can be looked up and recolored. It then finds all buttons, which initListeners wires
 * up afterwards. Web links go through startWebAcvitity into IntentFactory's web activity. The two
 * static helpers also repaint the "My" screen's title bar and status bar gray.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.android.x.StatusBarUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.sns_friend.SendMailActivity;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;

public class AboutActivity extends ActivityRoot
{
	/**
	 * Terms and privacy buttons open language-specific pages.
	 */
	private Button termsBtn = null;
	private Button privacyBtn = null;

	private Button websiteBtn = null;
	private Button mailBtn = null;

	/**
	 * These three buttons share one generic share chooser.
	 */
	private Button facebookBtn = null;
	private Button twitterBtn = null;
	private Button tumblrBtn = null;

	private TextView versionView = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Must be assigned before getCustomeTitleBar() is called below, so the base activity can
		// locate the title bar in this layout.
		customeTitleBarResId = R.id.main_about_titleBar;
		
		setContentView(R.layout.main_about);

		// Only the title bar is recolored here; this screen leaves the status bar alone.
		setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());
		
		termsBtn = (Button)findViewById(R.id.main_about_terms_conditions);
		privacyBtn = (Button)findViewById(R.id.main_about_privacy_policy);
		facebookBtn = (Button)findViewById(R.id.main_about_facebook);
		twitterBtn = (Button)findViewById(R.id.main_about_twitter);
		tumblrBtn = (Button)findViewById(R.id.main_about_tumblr);
		
		websiteBtn = (Button)findViewById(R.id.main_about_official_website);
		mailBtn = (Button)findViewById(R.id.main_about_mail);
		versionView = (TextView) findViewById(R.id.main_about_versionView);
		
		// Shows version name and code, for example name "2.3" and code 23 display as "2.3(23)".
		versionView.setText(LoginHelper.getAPKVersionName()+"("+LoginHelper.getAPKVersionCode()+")");
		
		this.setTitle(R.string.main_about_title);

		// Applied to the layout root so the content is kept clear of the system navigation bar.
		XToolKits.avoidNavigationBars(findViewById(R.id.main_about_activity_root));
	}
	
	@Override
	protected void initListeners()
	{
		mailBtn.setOnClickListener(v -> {
			startActivity(new Intent(AboutActivity.this, SendMailActivity.class));
		});

		termsBtn.setOnClickListener(v -> {
			// Simplified Chinese locales get the CN agreement URL; all others get the EN one.
			// Terms and privacy pass true for forSafe, while the website passes false.
			startWebAcvitity(ToolKits.isChinese_SimplifiedChinese()? Config.RBCHAT_REGISTER_AGREEMENT_CN_URL : Config.RBCHAT_REGISTER_AGREEMENT_EN_URL, $$(R.string.main_about_terms_conditions), true);
		});
		
		privacyBtn.setOnClickListener(v -> {
			startWebAcvitity(ToolKits.isChinese_SimplifiedChinese()? Config.RBCHAT_PRIVACY_CN_URL : Config.RBCHAT_PRIVACY_EN_URL, $$(R.string.main_about_privacy_policy), true);
		});
		
		websiteBtn.setOnClickListener(v -> {
			startWebAcvitity(Config.RBCHAT_OFFICAL_WEBSITE, $$(R.string.main_about_official_website), false);
		});

		//背后的逻辑是一样的：显示一个选择界面，列出目前已经安装并且支持分享的Android APP列表
		View.OnClickListener shareOnClickListener = v -> {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, $$(R.string.app_name2) + " " + Config.RBCHAT_OFFICAL_WEBSITE);
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "Choose Share Client"));
		};
		
		facebookBtn.setOnClickListener(shareOnClickListener);
		twitterBtn.setOnClickListener(shareOnClickListener);
		tumblrBtn.setOnClickListener(shareOnClickListener);
	}
	
	/**
	 * Builds the intent through IntentFactory, which receives the URL, the page title and the
	 * forSafe flag.
	 */
	private void startWebAcvitity(String url, String title, boolean forSafe)
	{
		startActivity(IntentFactory.createCommonWebActivity2Intent(this, url,
				title, forSafe));
	}

	/**
	 * The title bar and its bottom line both get the gray resources, matching the content
	 * background.
	 */
	public static void setTitleBarColorToContentGrayBg(Activity activity, CustomeTitleBar titleBar)
	{
		titleBar.setBackgroundAndBottomLine(R.color.common_widget_title_bg_gray, R.color.common_widget_title_bottom_line_gray);
	}

	/**
	 * Picks the status-bar color by API level. For example, API 22 is below 23, so
	 * colorPrimaryDark_lowerA6 is used instead of the gray. The resource is resolved to a color
	 * int before being passed to StatusBarUtils.
	 */
	public static void setStatusBarColorToContentGrayBg(Activity parentActivity)
	{
		int colorResId = R.color.common_widget_title_bg_gray;
		// 低于Android 6.0时使用另一种状态栏颜色
		if (Build.VERSION.SDK_INT < 23)
			colorResId = R.color.colorPrimaryDark_lowerA6;
		StatusBarUtils.setStatusBarColor(parentActivity,
				parentActivity.getResources().getColor(colorResId), true);
	}
}
