/*
 * Singleton bridge between Java callers and the native call signalling code in the RainbowAV
 * library. initNet must run first: it creates the listener list, initialises the native side with
 * the server settings from VcConstants and passes it the device's local IPv4 address. The public
 * action methods log their arguments, call the matching native method and return its result
 * unchanged. callbackOnEvent routes incoming event ids: login results go to the single login
 * listener, TCP results are only logged, and everything else goes to all registered request
 * listeners. File progress is posted as Messages to fileHandler.
 */
package com.vc.core;

import static com.vc.core.VcConstants.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.iface.IP2PController;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class P2PController implements IP2PController{
    private static String TAG = P2PController.class.getSimpleName();

    //单例模式
    private static P2PController mInstance = null;

	//so already load
	private static boolean soloaded = false;

	/**
	 * This flag is public and static, so other code can see whether initNet has run. uinit clears
	 * it so that the next initNet repeats the whole setup.
	 */
	public static boolean isInit = false;

    // ------------------------------------------------------------ event handler and listeners
    // 事件回调监听 ， 回复与主动请求的监听事件，登录事件
    private List<IReceiveEventListener> requestEventListenerList;

    //登陆监听
    private ILoginEventListener loginEventListener;

	/**
	 * Receives the Messages built by onSendFile and onRecvFile; when it is null those events are
	 * only logged.
	 */
	private Handler fileHandler;

    // ------------------------------------------------------------ constructors
    private P2PController() {}

    /**
     * 返回单例模式的
     * @return
     */
    public static P2PController getInstance(){
        // The library is loaded when the first instance is created, so the native methods below
        // are usable only after getInstance has been called once.
        if (mInstance == null){
            mInstance = new P2PController();
            if(!soloaded) {
                System.loadLibrary("RainbowAV");
                soloaded = true;
            }
        }
        return mInstance;
    }

    public void initNet(Context context) {
        // The guard turns repeated calls into no-ops until uinit runs. A repeat after uinit
        // creates a new listener list, which drops every listener registered before.
        if(!isInit){
            Log.i(TAG, "p2pController.init begin...");
            //事件监听集合初始化
            requestEventListenerList = new ArrayList<IReceiveEventListener>();
            //C++初始化
            init(SERVER_IP, SERVER_PORT, IS_FORWARD, CHAT_TIMEOUT);
            // 设置IP
            int ip = NetworkUtil.getLocal32Ip(context);
            // A result of -1 is treated as failure. The fallback then takes the textual local
            // address, checks its format and converts it. Port 0 is passed on either route. If
            // both routes fail, only a warning is logged and isInit still becomes true.
            if(ip != -1){
                setNetIPAndPort(ip, 0);
            }else{
            	String ip_tmp = NetworkUtil.getLocalIPAddress();
            	if(NetworkUtil.isIp(ip_tmp)){
            		int ip_t = NetworkUtil.ipToInt(ip_tmp);
            		if(ip_t != -1){
            			setNetIPAndPort(ip_t, 0);
            		}else{
                    	Log.w(TAG, "get local ip fail...");
                    }
                }else{
                	Log.w(TAG, "get local ip fail...");
                }
            }
            isInit = true;
            Log.i(TAG, "p2pController.init end...");
        }
    }

    public void uinit(){
    	// The flag is cleared before the native teardown so that a later initNet rebuilds
    	// everything.
    	isInit = false;
    	uninit();
    }

    /**
     * 登录监听
     * @param listener
     */
    public void setLoginEventListener(ILoginEventListener listener){
        loginEventListener = listener;
    }

	public void setFileHandler(Handler handler) {
		this.fileHandler = handler;
	}

    /**
     * 注册回调监听
     * @param listener
     */
    public void registryRequestEventListener(IReceiveEventListener listener){
		// The list exists only after initNet, so registering and unregistering must follow it.
		// Null and duplicate listeners are ignored, so each listener receives each event once.
		if(listener != null && !requestEventListenerList.contains(listener)){
			requestEventListenerList.add(listener);
		}
    }

    /**
     * 取消回调监听
     * @param listener
     */
    public void unRegistryRequestEventListener(IReceiveEventListener listener){
    	if(listener != null && requestEventListenerList.contains(listener)){
    		requestEventListenerList.remove(listener);
    	}
    }

    // ------------------------------------------------------------ inner methods
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 用户登录所在区域SDK
     * @param account
     * @return 成功  0
     */
    @Override
    public int userLogin(long account,String key){
        // callbackOnEvent routes the login outcome ids TYPE_REPORT_SUCC and TYPE_REPORT_FAIL to
        // loginEventListener, separately from this return value.
        int result = login(account,key);
        Log.i(TAG, "userLogin|account=" + account + ",result=" + result);
        return result;
    }

    /**
     * 用户登出，当前用户退出登录
     * @param account
     * @return
     */
    @Override
    public int userLogOut(long account){
        Log.i(TAG, "userLogOut|account=" + account);
        int result = logout(account);
        return result;
    }

    /**
     * 传递本地网络 ip与port
     * @param ip
     * @param port
     * @return ip无效时返回 0
     */
    @Override
    public int setNetIPAndPort(int ip,int port){
        Log.i(TAG, "setNetIPAndPort|ip=" + NetworkUtil.intToIp(ip) + ",port=" + port);
        // An ip of -1, the failure value initNet checks for, returns 0 without calling native
        // code. The address is logged before the check, so a rejected -1 still appears in the log.
        if(ip == -1 || "".equals(ip)){
            return 0;
        }
        int result = setIpAndPort(ip, port);
        return result;
    }

    /**
     * 发送请求数据包
     * @param myAccount  我的账号
     * @param toAccount  对方的账号
     * @param apn 1 wifi； 2 4G
     * @param type Constants.VIDEO 视频聊天，Constants.AUDIO 语音聊天  Constants.FILE文件传输
     * @return
     */
    @Override
    public int requestAction(long myAccount,long toAccount,int apn, int type){
        int result = request(myAccount, toAccount, apn, type);
        Log.i(TAG, "requestAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",apn=" + apn +
                ",type=" + type);
        return result;
    }

    /**
     * 取消聊天请求
     * @param myAccount
     * @param toAccount
     * @param type
     * @return
	 */
    @Override
    public int cancelAction(long myAccount,long toAccount,int type){
        Log.i(TAG, "cancelAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",type=" + type);
        int result = cancelRequest(myAccount, toAccount, type);
        return result;
    }

    /**
     * 文件传输，音频聊天或者视频聊天
     * @param myAccount
     * @param toAccount
     * @param apn
     * @param type
     * @return
     */
    @Override
    public int receiveAction(long myAccount,long toAccount,int apn, int type,int cmd){
        Log.i(TAG, "receiveAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",apn=" + apn +
                ",type=" + type +
                ",cmd=" + cmd);
        int result = receive(myAccount, toAccount, apn, type, cmd);
        return result;
    }

    /**
     * 发送关闭通话请求
     * @param myAccount
     * @param toAccount
     * @param type
     * @return
     */
    @Override
    public int closeAction(long myAccount,long toAccount,int type){
        Log.i(TAG, "closeAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",type=" + type);
        int result = close(myAccount, toAccount, type);
        return result;
    }

	@Override
	public int pauseAction(long myAccount,long toAccount, int type) {
        Log.i(TAG, "pauseAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",type=" + type);
		int result = pause(myAccount, toAccount, type);
		return result;
	}

	@Override
	public int resumeAction(long myAccount,long toAccount, int type) {
        Log.i(TAG, "resumeAction|myAccount=" + myAccount +
                ",toAccount=" + toAccount +
                ",type=" + type);
		int result = resume(myAccount, toAccount, type);
		return result;
	}

    /**
     * apn变化比如是wifi 4g，只处理wifi和移动网络
     * @param net
     *
     * @return 其他网络类型返回 0
     */
	@Override
	public int onApnChanged(int net) {
        Log.i(TAG, "onApnChanged|net=" + net);
        int result = 0;
        // Only NET_WIFI (1) and NET_MOBILE (2) reach native code; NET_NONE or any other value
        // returns 0 with no native call.
        if(net == NET_WIFI || net == NET_MOBILE){
            result = apnChanged(net);
        }
		return result;
	}

    // ------------------------------------------------------------------------ switch audio / video
    /**
     * 切换到音频
     * @param toAccount
     * @return
     */
	@Override
	public int switchAudioChat(long toAccount) {
        Log.i(TAG, "switchAudioChat|toAccount"+ toAccount);
		// The native result is returned here, but VcController's switch wrappers discard it.
		int result = switchToAudio(toAccount);
		return result;
	}

	@Override
	public int switchVideoChat(long toAccount) {
        Log.i(TAG, "switchVideoChat|toAccount"+ toAccount);
		int result = switchToVideo(toAccount);
		return result;
	}

	@Override
	public void setCameraAngle(int cameraId, int angle) {
        Log.i(TAG, "setCameraAngle|cameraId" + cameraId + ",angle=" + angle);
		// The native return value is discarded, so callers get no result for this setting.
		setCameraAngleFix(cameraId,angle);
	}

	@Override
	public int sendMsg(long fromAccount,long toAccount,String msg) {
        // The full message text is written to the log.
        Log.i(TAG, "sendMsg|fromAccount=" + fromAccount + ",toAccount=" + toAccount + ",msg=" + msg);
		return sendText(fromAccount, toAccount, msg);
	}
	
	@Override
	@Deprecated
	public int sendFileToFriend(long fromAccount, long toAccount, int type, String fileName, byte[] data) {
		return sendFile(fromAccount, toAccount, type, fileName, data);
	}

	/**
	 * static REQUEST_VIDEO   1 请求视频
     * static REQUEST_AUDIO   2 请求音频   目前没有 3 请求文件传输
     * static CANCEL_REQUEST_VIDEO  4 取消视频
     * static CANCEL_REQUEST_AUDIO  5 取消语音
     * static CANCEL_REQUEST_FILE   6 取消文件
	 * @param eventId
	 * @param fromAccount
	 * @param detail
	 */
	private void callbackOnEvent(int eventId, long fromAccount, byte[] detail) {
        Log.i(TAG,"callbackOnEvent|begin|eventId=" + eventId  + ",fromAccount=" + fromAccount + ",detail=" + (detail != null ? detail.length : "empty"));
        // Login outcomes go only to loginEventListener, and TCP connection outcomes are only
        // logged. These four ids never reach the request listeners.
        if(eventId == TYPE_REPORT_SUCC){
            if(loginEventListener!= null){
                loginEventListener.onLoginSucc(fromAccount, detail);
            }
        }else if(eventId == TYPE_REPORT_FAIL){
            if(loginEventListener!= null){
                loginEventListener.onLoginFail(fromAccount, detail);
            }
        }else if(eventId == TYPE_CONNECT_TCP_FAILED){
        	Log.i(TAG, "tcp connect fail");
        }else if(eventId == TYPE_TCP_CONN_SUCC){
        	Log.i(TAG, "tcp connect succ");
        }else if(requestEventListenerList != null){
            Log.d(TAG, "callbackOnEvent|reqEventListenerList.size=" + requestEventListenerList.size());
            for(IReceiveEventListener reqEventListener : requestEventListenerList){
                if (reqEventListener != null){
                    reqEventListener.onReceiveEvent(eventId, fromAccount,detail);
                }
            }
        }
        Log.i(TAG, "callbackOnEvent|end");
	}

	/**
	 * 把文件发送进度转发给 fileHandler
	 * @param fromAccount
	 * @param type
	 * @param fileNameByte
	 * @param count_packet
	 * @param curr_packet
	 */
	@Deprecated
	private void onSendFile(long fromAccount,int type, byte[] fileNameByte, int count_packet, int curr_packet) {
		// Any exception while building or posting the message is printed and swallowed, so it
		// never reaches the caller.
		try {
			if (null != fileHandler) {
                // Only the packet totals travel with this message; fromAccount, type and file name
                // are not forwarded. A receiver reads progress as curr_packet out of count_packet,
                // for example 3 of 12.
                Message msg = new Message();
                msg.what = TYPE_FILE_SEND_ING;       // 消息标识
                Bundle data = new Bundle();     // 当前进度
                data.putInt("count_packet", count_packet);
                data.putInt("curr_packet", curr_packet);
                msg.setData(data);
                fileHandler.sendMessage(msg);
            } else {
                Log.w(TAG,"onSendFile|handlers is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * 把收到的文件数据包转发给 fileHandler
	 * @param fromAccount
	 * @param type
	 * @param fileNameByte
	 * @param len
	 * @param packet_data
	 * @param count_packet
	 * @param curr_packet
	 */
	@Deprecated
    private void onRecvFile(long fromAccount,int type, byte[] fileNameByte, int len, byte[] packet_data, int count_packet, int curr_packet) {
		try {
            if (null != fileHandler) {
                Message msg = new Message();
                msg.what = TYPE_FILE_RECV_ING;       // 消息标识
                Bundle data = new Bundle();     // 当前进度
                // Unlike onSendFile, this message forwards the whole packet under the keys shown:
                // sender, type, length, file name bytes and packet bytes.
                data.putLong("fromAccount", fromAccount);
                data.putInt("type", type);
                data.putInt("len", len);
                data.putByteArray("fileNameByte", fileNameByte);
                data.putByteArray("packet_data", packet_data);
                data.putInt("curr_packet", curr_packet);
                data.putInt("count_packet", count_packet);
                msg.setData(data);
                fileHandler.sendMessage(msg);
            } else {
                Log.w(TAG,"onSendFile|handlers is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	// ----------------------------------------------------------- audio
    native byte[] DownAudioSample(byte[] bytes);
	native  byte[] AudioDataEncode(byte[] bytes);
    native byte[] AudioDataDecode(byte[] bytes);

    // 具体的方法实现
	native int init(String ServerIP, int port, boolean isForward_requestOrport, int Timeout);
    native int uninit();
	native int login(long account, String passwd);
    native int logout(long account);
    native int setIpAndPort(int ip, int port);
    native int request(long account, long account2, int onOff, int action);//1
    native int cancelRequest(long account, long account2, int action);//2
    native int receive(long account, long account2, int onOff, int action,int cmd);//3
    native int close(long account, long account2, int action);//4
    native int pause(long account, long account2, int action);//5
    native int resume(long account, long account2, int action);//6
	@Deprecated
    native int sendFile(long account, long account2,int cpu_core,  String path,byte ssBuffer[]);
    native int apnChanged(int newapn);
    //	给对方发消息
    native int sendText(long myAccount, long account2, String text);
    //	设置CAMERA 的角度
    native int setCameraAngleFix(int cameraId, int angle);
	//  发送视频数据编码
	native int sendVideoData(long myAccount, byte data[], int colorType, int width, int height, int angle, long Timeout, boolean bFront, int cameraid,int bitrate,long timestamp);
    //切換到音頻
    native int  switchToAudio(long toAccount);
    //切换到视频
    native int switchToVideo(long toAccount);

	native int p2pRequest(long p2pServer);
}
