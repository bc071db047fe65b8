/*
 * Base of most screens. onCreate runs the onCreateAfter hook, colours the status bar text dark and
 * then init(Bundle) = initDataFromIntent, initViews (which sets customeTitleBarResId and calls
 * setContentView), initListeners. All hooks are protected no-ops. The back key and the title bar's
 * back button both run doBackLogic: go to the background when goHomeOnBackPressed, else finish.
 * setTitle also writes the CustomeTitleBar found under customeTitleBarResId. Shortcuts: self(), $$,
 * i18n (MessageFormat on a string resource), imc() and lu() (IM session and local user).
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.WindowCompat;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class ActivityRoot extends BaseActivity
{
	private static final String TAG = ActivityRoot.class.getSimpleName();

	/** 界面布局中CustomeTitleBar的id（子类在setContentView前设置），0表示没有标题栏 */
	protected int customeTitleBarResId = 0;
	/** true表示按返回键时回到桌面（本界面留在后台），否则结束本界面 */
	protected boolean goHomeOnBackPressed = false;

	private CustomeTitleBar customeTitleBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateAfter();
		configStatusBarTextColorDark();
		init(savedInstanceState);
	}

	/** Runs right after super.onCreate, before the views are built. */
	protected void onCreateAfter()
	{
	}

	/** Builds the screen: intent data first, then the views, then their listeners. */
	protected void init(Bundle savedInstanceState)
	{
		initDataFromIntent();
		initViews(savedInstanceState);
		initListeners();
	}

	protected void initDataFromIntent()
	{
	}

	protected void initViews(Bundle savedInstanceState)
	{
	}

	protected void initListeners()
	{
	}

	/** Dark status bar icons and text, for the light title bars of most screens. */
	protected void configStatusBarTextColorDark()
	{
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
	}

	@Override
	public void onBackPressed()
	{
		doBackLogic();
	}

	/** What back (key or title bar button) does on this screen. */
	protected void doBackLogic()
	{
		if(goHomeOnBackPressed)
			moveTaskToBack(true);
		else
			finish();
	}

	/**
	 * The title bar of this screen's layout, looked up once customeTitleBarResId is set and the
	 * content view holds it; null for screens without one.
	 */
	public CustomeTitleBar getCustomeTitleBar()
	{
		if(customeTitleBar == null && customeTitleBarResId != 0)
			customeTitleBar = findViewById(customeTitleBarResId);
		return customeTitleBar;
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		CustomeTitleBar bar = getCustomeTitleBar();
		if(bar != null)
			bar.setTitle(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		setTitle(getText(titleId));
	}

	protected Activity self()
	{
		return this;
	}

	/**
	 * 按资源id中的消息格式模板（如"选择来自{0}的人与您聊聊!"）填充参数后返回最终文本.
	 */
	protected String i18n(int messageFormatPatternResId, Object... arguments)
	{
		return ToolKits.i18n(this, messageFormatPatternResId, arguments);
	}

	protected IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** The logged-in user, or null (not logged in, or no IM session yet). */
	protected UserEntity lu()
	{
		try
		{
			return imc().getLocalUserInfo();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}
}
