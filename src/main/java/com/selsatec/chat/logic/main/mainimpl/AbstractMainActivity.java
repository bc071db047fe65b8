/*
 * Base main activity that first runs a health check and restarts the app when
 * MyApplication.appHearthCheckFlag equals -1; otherwise it registers itself with AppManager and
 * binds GeniusService through the application context. Each onResume installs the video and voice
 * chat request observers on the transfer data listener. onDestroy clears those observers, unbinds
 * the service and unregisters from AppManager. onActivityResult handles QR scan results.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.utils.ObserverFactory;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;
import com.king.zxing.CameraScan;

import java.util.Observer;

/**
 * 主Activity的父类，里面处理了一些通用的任务等。
 */
public class AbstractMainActivity extends ActivityRoot
{
	private static final String TAG = AbstractMainActivity.class.getSimpleName();
	
	/** 视频聊天请求观察者 */
	private Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);
	/** 实时语音聊天请求（不在聊天界面中时）观察者 */
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = new ObserverFactory.RealTimeVoiceChatRequestForNotIntChatUIObserver(this);

	/**
	 * Set by serviceConnection when the bind completes and reset to null on disconnect, so it
	 * stays null until onServiceConnected has run.
	 */
	private GeniusService boundService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			boundService = ((GeniusService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			boundService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 检查APP是否处于异常现场，是则已进入重启逻辑，直接返回
		if (appHearthCheckInvalid())
			return;
				
		AppManager.getAppManager().addActivity(this);

		// 绑定服务GeniusService
		doBindService();
	}

	@Override
	protected void onResume()
	{
		// Installed again on every resume, before super.onResume; the observers are set to null
		// only in onDestroy.
		this.initObservers();
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and results without data are ignored, as are request codes other than
		// 1018.
		if(resultCode == Activity.RESULT_OK && data!=null) {
			switch (requestCode) {
				// 二维码扫码请求
				case 1018:
					//解析二维码扫码结果
					String result = CameraScan.parseScanResult(data);
					Log.v(TAG, "2维码扫码结果："+result);
					// 处理扫码结果
					QRCodeScanActivity.processQRCodeScanResult(this, result);
					break;
			}
		}
	}

	/**
	 * 设置音视频聊天请求的observer。
	 */
	private void initObservers()
	{
		imc().getTransDataListener().setViodeoChatRequestObserver(viodeoChatRequestObserver);
		imc().getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(realTimeVoiceChatRequestForNotIntChatUIObserver);
	}

	/**
	 * 清除observers通知。
	 */
	private void clearObservers()
	{
		imc().getTransDataListener().setViodeoChatRequestObserver(null);
		imc().getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(null);
	}

	/**
	 * 方法用于检查 APP 是否处于异常现场，如果是，则重启APP并进入登陆/闪屏等入口界面。
	 *
	 * @return true表示处理了（即做了“返回动作”），否则表示正常情况（即未做“返回动作”）
	 */
	private boolean appHearthCheckInvalid() {
		try {
			String name = this.getClass().getSimpleName();
			if (MyApplication.appHearthCheckFlag == -1) {
				Log.w(TAG, "【APP异常现场检查-主】已在" + name + "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				// 重启APP
				Context ctx = MyApplication.getInstance2();
				// FLAG_ACTIVITY_NEW_TASK is required because the launch intent is started from the
				// application context rather than from an activity; CLEAR_TOP closes activities
				// above the entry activity if it is already running in its task.
				Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);

				// 系统退出，并结束自身
				LoginHelper.systemExit(ctx, false);
				this.finish();
				return true;
			} else {
				Log.d(TAG, "【APP异常现场检查-主】在" + name + "中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag=" + MyApplication.appHearthCheckFlag + "）");
			}
		} catch (Exception e) {
			// Any failure during the restart is only logged and false is returned, so onCreate
			// then continues with normal registration and binding.
			Log.w(TAG, e);
		}
		return false;
	}

	/**
	 * 建立与GeniusService的连接
	 */
	protected void doBindService()
	{
		// Bound on the application context rather than on this activity, so doUnbindService must
		// unbind through that same application context.
		getApplicationContext().bindService(new Intent(getApplicationContext(), GeniusService.class)
				, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 断开与GeniusService的连接
	 */
	protected void doUnbindService()
	{
		// Catches the exception unbindService raises for a connection that was never bound, as
		// happens when onCreate returned early after the health check.
		try {
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy？");
		this.clearObservers();

		// 断开与GeniusService的绑定
		doUnbindService();

		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}
}
