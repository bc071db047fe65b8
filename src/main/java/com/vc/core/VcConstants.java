/*
 * Shared constants for the native call layer: server settings passed to the native init, network
 * types accepted by onApnChanged, call types, and the event ids that P2PController.callbackOnEvent
 * dispatches. SERVER_IP is not final, so it can be reassigned before initNet reads it.
 */
package com.vc.core;

public class VcConstants {

    // ========================================================= 服务器
    public static String SERVER_IP = "p2p.example";
    public static final int SERVER_PORT = 10000;                      // 服务器端口

    // ========================================================= 参数
    public static final boolean IS_FORWARD = false;
    /**
     * IS_FORWARD and this value are the last two arguments of the native init call in initNet.
     */
    public static final int CHAT_TIMEOUT = 10;

    // ========================================================= 以下参数为网络状况
    public static final int NET_NONE = 0;
    /**
     * onApnChanged forwards only these two values and filters out NET_NONE.
     */
    public static final int NET_WIFI = 1;
    public static final int NET_MOBILE = 2;

    // ========================================================= 以下参数与jni方法有关
    public static final int AUDIO = 1;
    /**
     * These call type values are passed as the type argument of the request, cancel, receive,
     * close, pause and resume actions.
     */
    public static final int VIDEO = 2;
	@Deprecated
    public static final int FILE = 3;

	@Deprecated
    public static final int FILE_PACKET_LEN = 1024;

    // ========================================================= 以下参数与错误异常，监听事件有关
    // 失败事件
    public static final int TYPE_ERROR = -1;          // 出错
    /**
     * Negative ids report failures. They reach the request listeners like positive events do,
     * except TYPE_CONNECT_TCP_FAILED and TYPE_REPORT_FAIL, which callbackOnEvent handles itself.
     */
    public static final int TYPE_CONNECT_P2P_FAILED = -2; // P2P连接失败
    public static final int TYPE_REQUEST_TIMEOUT = -3; //创建视频请求等待超时
    public static final int TYPE_CAMERA_ERRO = -4;
    public static final int TYPE_CONNECT_SERVER_FAILED = -5; //链接服务器失败

    public static final int TYPE_CONNECT_TCP_FAILED = -6;             // TCP连接失败
	/**
	 * The two file progress ids are used as Message.what for fileHandler, not as callbackOnEvent
	 * ids, and their values lie outside the event range.
	 */
	@Deprecated
    public static final int TYPE_FILE_SEND_ING = 100;	//正在发送文件
	@Deprecated
    public static final int TYPE_FILE_RECV_ING = 102;	//正在接收文件
    public static final int TYPE_REPORT_FAIL = -9;	//登录失败

    // ========================================================= 请求回复事件
    public static final int TYPE_REQUEST_VIDEO_BY_FRIEND = 1;         // 朋友请求视频
    public static final int TYPE_REQUEST_AUDIO_BY_FRIEND = 2;         // 朋友请求语音
	@Deprecated
    public static final int TYPE_REQUEST_FILE_BY_FRIEND = 3;          // 朋友发送文件
    public static final int TYPE_CANCEL_REQUEST_VIDEO_BY_FRIEND = 4;  // 朋友取消请求视频
    public static final int TYPE_CANCEL_REQUEST_AUDIO_BY_FRIEND = 5;  // 朋友取消语音请求
	@Deprecated
    public static final int TYPE_CANCEL_REQUEST_FILE_BY_FRIEND = 6;   // 朋友取消文件请求

    public static final int TYPE_ACCEPT_VIDEO_BY_FRIEND = 7;          // 朋友接收
    public static final int TYPE_ACCEPT_AUDIO_BY_FRIEND = 8;          // 朋友接收语音
	@Deprecated
    public static final int TYPE_ACCEPT_FILE_BY_FRIEND = 9;           // 朋友接收文件
    public static final int TYPE_REJECT_VIDEO_BY_FRIEND = 10;         // 朋友拒绝
    public static final int TYPE_REJECT_AUDIO_BY_FRIEND = 11;         // 朋友拒绝语音
	@Deprecated
    public static final int TYPE_REJECT_FILE_BY_FRIEND = 12;          // 朋友拒绝文件
    public static final int TYPE_PAUSE_VIDEO_BY_FRIEND = 13;          // 视频暂停
    public static final int TYPE_RESUME_VIDEO_BY_FRIEND = 14;         // 视频恢复

    public static final int TYPE_CLOSED_VIDEO_BY_FRIEND = 15;         // 朋友关闭
    public static final int TYPE_CLOSED_AUDIO_BY_FRIEND = 18;         // 朋友关闭语音
	@Deprecated
    public static final int TYPE_CLOSED_FILE_BY_FRIEND = 21;          //文件关闭

    public static final int TYPE_SDK_NOT_SUPPORT_BY_FRIEND = 19;      // 朋友SDK不支持
    public static final int TYPE_CONNECT_P2P_SUCC = 20;               // P2P连接成功

    /**
     * callbackOnEvent routes this id to loginEventListener.onLoginSucc, just as it routes
     * TYPE_REPORT_FAIL to onLoginFail.
     */
    public static final int TYPE_REPORT_SUCC = 23;    //登录成功

    public static final int TYPE_TCP_CONN_SUCC = 24;                    // TCP连接成功
    public static final int TYPE_MSG_FRIEND = 22;                     // 发送消息
    public static final int TYPE_SWITCH_AUDIO_FRIEND = 29;          //视频切换到语音
    public static final int TYPE_SWITCH_VIDIO_FRIEND = 30;          //语音切换到视频

    public static final boolean isColorLog = false;

}
