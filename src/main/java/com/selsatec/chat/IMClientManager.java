/*
 * Holds the IM client session for the app. The constructor points the MobileIMSDK ConfigEntity at
 * the configured server and calls initMobileIMSDK. That method registers three event listeners
 * with the ClientCoreSDK singleton and builds the cache providers, file transfer managers, revoke
 * manager and mall object once, guarded by _init. Other code reaches these through getters, along
 * with shared state: the logged-in user, the friend or group chat in front, the open video
 * activity and a photo refresh flag. releaseMobileIMSDK tears the session down and clears _init so
 * a later initMobileIMSDK rebuilds it; doLogoutIMServer sends the logout packet off the UI thread
 * and then calls release.
 */
package com.selsatec.chat;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.FaceDataProvider;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.cache.FriendsReqProvider;
import com.selsatec.chat.cache.GroupsMessagesProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_friend.vv.IVideoActivity;
import com.selsatec.chat.logic.chat_friend.vv.VVP2PProvider;
import com.selsatec.chat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.selsatec.chat.logic.chat_root.impl.MessageRevokingManager;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;
import com.selsatec.chat.network.im.ChatBaseEventListener;
import com.selsatec.chat.network.im.ChatMessageEventListener;
import com.selsatec.chat.network.im.MessageQoSListener;
import com.selsatec.mall.MallGlobal;
import com.selsatec.mall.MallGlobalImpl;
import com.selvanor.chat.http.logic.dto.UserEntity;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * Also acts as MallGlobal.MyMallProvider by handing out the MallGlobalImpl built during
 * initMobileIMSDK.
 */
public class IMClientManager implements MallGlobal.MyMallProvider {
	private static String TAG = IMClientManager.class.getSimpleName();

	private final Application applicationContext;

	/**
	 * Guards initMobileIMSDK so repeated calls keep the same listeners and providers; only
	 * resetInitFlag, called from releaseMobileIMSDK, sets it back to false.
	 */
	private boolean _init = false;
	
	private ChatBaseEventListener baseEventListener = null;
	private ChatMessageEventListener transDataListener = null;
	private MessageQoSListener messageQoSListener = null;
	/**
	 * Null means no user is logged in; getTokenSafe, isLocalUser and doLogoutIMServer all read it
	 * that way, and releaseMobileIMSDK sets it back to null.
	 */
	private UserEntity localUserInfo = null;
	private MessagesProvider messagesProvider = null;
	private GroupsMessagesProvider groupsMessagesProvider = null;
	private AlarmsProvider alarmsProvider = null;
	private FriendsListProvider friendsListProvider = null;
	private GroupsProvider groupsProvider = null;
	private FaceDataProvider faceDataProvider = null;
	private FriendsReqProvider friendsReqProvider = null;
	private BigFileUploadManager bigFileUploadManager = null;
	private BigFileDownloadManager bigFileDownloadManager = null;
	private MessageRevokingManager messageRevokingManager = null;
	private MallGlobal robotimeMall = null;
	
	/**
	 * IDs of the one-to-one or group chat currently shown, null when none; releaseMobileIMSDK
	 * clears both.
	 */
	private String currentFrontChattingUserUID = null;
	private String currentFrontGroupChattingGroupID = null;
	private IVideoActivity currentVideoChattingActivity = null;
	
	private boolean needRefreshPhotoListForUpdate = false;

	static {
		WidgetUtils.toastTypeSurport = 31;
	}

	public IMClientManager(Application applicationContext) {
		this.applicationContext = applicationContext;
		init();
	}

	/**
	 * The server address is written into the static ConfigEntity fields before the SDK is
	 * initialised below.
	 */
	private void init(){
		// IM服务端的IP（或服务器域名）
		ConfigEntity.serverIP = Config.IM_SERVER_IP;
		// IM服务端的端口
		ConfigEntity.serverPort = Config.IM_SERVER_PORT;

		initMobileIMSDK();
	}

	/**
	 * 初始化开源IM SDK的调用.
	 */
	public void initMobileIMSDK() {
		// Later calls do nothing until releaseMobileIMSDK resets the flag, so calling this again
		// after a release creates fresh listeners and providers.
		if (!_init)
		{
			this.baseEventListener = new ChatBaseEventListener(applicationContext);
			this.transDataListener = new ChatMessageEventListener(applicationContext);
			this.messageQoSListener = new MessageQoSListener(applicationContext);

			// 设置 BaseEventListener
			ClientCoreSDK.getInstance().init(applicationContext);
			// The same listener objects are kept in fields so the getters below return exactly
			// what the SDK singleton calls back into; releaseMobileIMSDK later detaches them by
			// passing null.
			ClientCoreSDK.getInstance().setChatBaseEvent(this.baseEventListener);
			ClientCoreSDK.getInstance().setChatMessageEvent(this.transDataListener);
			ClientCoreSDK.getInstance().setMessageQoSEvent(this.messageQoSListener);
			ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);

			ClientCoreSDK.DEBUG = false;
			
			// # 初始化好开源IM SDK框架对外的服务接口
			friendsListProvider = new FriendsListProvider();
			// faceDataProvider is not built here; getFaceDataProvider creates it on first use.
			groupsProvider = new GroupsProvider();
			messagesProvider = new MessagesProvider();
			groupsMessagesProvider = new GroupsMessagesProvider();
			alarmsProvider = new AlarmsProvider(applicationContext);
			friendsReqProvider = new FriendsReqProvider();
			bigFileUploadManager = new BigFileUploadManager(applicationContext);
			bigFileDownloadManager = new BigFileDownloadManager(applicationContext);
			messageRevokingManager = new MessageRevokingManager();
			robotimeMall = new MallGlobalImpl(Config.HTTP_COMMON_CONTROLLER_URL);

			// The flag is set only after every object above is built, so if a constructor throws,
			// the flag stays false and the next call tries the whole setup again.
			_init = true;
		}
	}

	/**
	 * Builds a client-side Netty SslContext with no client certificate. When building throws, the
	 * error is only logged and null is returned, so callers must handle a null context rather than
	 * an exception.
	 */
	public SslContext createSslContext() {
		SslContext sslContext = null;
		try {
			// 单向认证：使用系统默认的信任库校验服务端证书
			sslContext = SslContextBuilder.forClient().build();
			Log.d(TAG, "【IMCORE-TCP】已开启SSL/TLS加密(单向认证)，且sslContext创建成功。");
		}
		catch (Exception e)
		{
			Log.w(TAG, "【IMCORE-TCP】创建sslContext时出错，原因是：" + e.getMessage(), e);
		}
		return sslContext;
	}

	/**
	 * Releases the SDK first, then detaches the listeners and drops session state. The providers
	 * become null and return only when initMobileIMSDK runs again, so their getters return null in
	 * between, except getFaceDataProvider, which rebuilds on demand. The file transfer managers,
	 * revoke manager and mall object keep their references; the revoke manager is cleared instead,
	 * and the video P2P resources are released on a background thread.
	 */
	public void releaseMobileIMSDK() {
		ClientCoreSDK.getInstance().release();

		this.resetInitFlag();
		ClientCoreSDK.getInstance().setChatBaseEvent(null);
		ClientCoreSDK.getInstance().setChatMessageEvent(null);
		ClientCoreSDK.getInstance().setMessageQoSEvent(null);

		this.localUserInfo = null;

		this.currentFrontGroupChattingGroupID = null;
		this.currentFrontChattingUserUID = null;

		this.friendsListProvider = null;
		this.groupsProvider = null;
		this.messagesProvider = null;
		this.groupsMessagesProvider = null;
		this.alarmsProvider = null;
		this.faceDataProvider = null;
		this.friendsReqProvider = null;

		this.currentVideoChattingActivity = null;
		ProhibitSpeechCheckerProvider.getInstance().clear();

		this.messageRevokingManager.clear();

		// 在后台线程中释放音视频P2P资源
		MBThreadPoolExecutor.runInBackground(() -> VVP2PProvider.getInstance(applicationContext).release());
	}

	private void resetInitFlag(){
		_init = false;
	}

	public ChatMessageEventListener getTransDataListener(){
		return this.transDataListener;
	}

	public ChatBaseEventListener getBaseEventListener(){
		return this.baseEventListener;
	}

	public MessageQoSListener getMessageQoSListener()
	{
		return this.messageQoSListener;
	}

	public BigFileUploadManager getBigFileUploadManager() {
		return bigFileUploadManager;
	}

	public BigFileDownloadManager getBigFileDownloadManager() {
		return bigFileDownloadManager;
	}

	public MessageRevokingManager getMessageRevokingManager() {
		return messageRevokingManager;
	}

	@Override
	public MallGlobal getRobotimeMall() {
		return robotimeMall;
	}

	public String getCurrentFrontChattingUserUID() {
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(final String currentFrontChattingUserUID) {
		this.currentFrontChattingUserUID = currentFrontChattingUserUID;
	}

	public String getCurrentFrontGroupChattingGroupID() {
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(final String currentFrontGroupChattingGroupID) {
		this.currentFrontGroupChattingGroupID = currentFrontGroupChattingGroupID;
	}

	/**
	 * 是否需要刷新“我的相册”缩略图列表的标识变量值getter方法.
	 *
	 * @return true表示需要刷新，否则不需要
	 */
	public boolean isNeedRefreshPhotoListForUpdate() {
		return needRefreshPhotoListForUpdate;
	}

	/**
	 * 是否需要刷新“我的相册”缩略图列表的标识变量值setter方法.
	 *
	 * @param needRefreshPhotoListForUpdate true标识需要刷新，否则不需要
	 */
	public void setNeedRefreshPhotoListForUpdate(boolean needRefreshPhotoListForUpdate) {
		this.needRefreshPhotoListForUpdate = needRefreshPhotoListForUpdate;
	}

	public UserEntity getLocalUserInfo() {
		return localUserInfo;
	}

	public void setLocalUserInfo(UserEntity localUserInfo) {
		this.localUserInfo = localUserInfo;
	}

	/**
	 * 返回当前登陆用户的token值，可能为null。
	 */
	public static String getTokenSafe() {
		// Any exception is logged and yields null, for example getInstance2 returning null before
		// the application's onCreate has run. Callers therefore only ever get a token or null.
		String token = null;
		try {
			UserEntity u = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if(u != null) {
				token = u.getToken();
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return token;
	}

	/**
	 * Returns false whenever the given uid or the local user is null, so no uid matches while
	 * logged out.
	 */
	public boolean isLocalUser(String user_uid)
	{
		UserEntity u = this.getLocalUserInfo();
		if(u != null && user_uid != null)
		{
			return user_uid.equals(u.getUser_uid());
		}
		return false;
	}

	public FriendsListProvider getFriendsListProvider() {
		return friendsListProvider;
	}

	public GroupsProvider getGroupsProvider()
	{
		return this.groupsProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return this.alarmsProvider;
	}
	
	public MessagesProvider getMessagesProvider() {
		return messagesProvider;
	}

	public GroupsMessagesProvider getGroupsMessagesProvider() {
		return groupsMessagesProvider;
	}

	/**
	 * Created lazily on the first call, and again after releaseMobileIMSDK nulls it, so unlike the
	 * other provider getters this one does not return null.
	 */
	public FaceDataProvider getFaceDataProvider() {
		if (this.faceDataProvider == null) {
			this.faceDataProvider = new FaceDataProvider(applicationContext);
		}
		return faceDataProvider;
	}

	public FriendsReqProvider getFriendsReqProvider() {
		return friendsReqProvider;
	}

	public IVideoActivity getCurrentVideoChattingActivity() {
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity currentVideoChattingActivity) {
		this.currentVideoChattingActivity = currentVideoChattingActivity;
	}

	// 异步线程中向IM服务端发出注销请求，完成后释放SDK并回调obsForSucess
	public static void doLogoutIMServer(final Context context, final Observer obsForSucess)
	{
		// The observer travels through execute's varargs and is stored in the task's own field
		// during doInBackground, to be read back in onPostExecute on the UI thread.
		new AsyncTask<Object, Integer, Integer>(){
			private Observer obsForSucess = null;

			@Override
			protected Integer doInBackground(Object... vlues) {
				// Stays -1 when no user is logged in or sendLoginout throws, so any non-zero value
				// means the packet was not confirmed as sent.
				int code = -1;
				try
				{
					if(vlues != null)
					{
						this.obsForSucess = (Observer)vlues[0];
					}

					// 已登录时才需要发出注销请求
					if (MyApplication.getInstance(context).getIMClientManager()
							.getLocalUserInfo() != null) {
						code = LocalDataSender.getInstance().sendLoginout();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于doLogout:sendLoginout时："+e.getMessage(), e);
				}
				return code;
			}

			@Override
			protected void onPostExecute(Integer code) {
				int _code = code.intValue();

				// This check must run before releaseMobileIMSDK below, which sets localUserInfo to
				// null; after release it would always be false and nothing would be logged.
				if (MyApplication.getInstance(context).getIMClientManager()
						.getLocalUserInfo() != null) {
					if (_code == 0) // 0#发送成功
					{
						Log.d(LoginActivity.class.getSimpleName(),
								"注销登陆请求已成功发出！");
					} else {
						Log.w(LoginActivity.class.getSimpleName(),
								"注销登陆请求发送失败。错误码是：" + _code + "！");
					}
				}

				try {
					// 先不管发送注销请求是否成功，都执行释放SDK
					MyApplication.getInstance(context).getIMClientManager().releaseMobileIMSDK();
				} catch (Exception e) {
					Log.e(TAG, "错误发生于logoutMobileIMSDK:onPostExecute:releaseMobileIMSDK()时："+e.getMessage(), e);
				}

				// Called with two nulls only after release has been attempted, so the observer
				// runs once the session teardown has been tried, whether or not the logout packet
				// went out.
				if(this.obsForSucess != null) {
					this.obsForSucess.update(null, null);
				}
			}
		}.execute(obsForSucess);
	}
}
