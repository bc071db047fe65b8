/*
 * App-wide settings: where the chat server is, the URL of each of its controllers, local folders
 * and size/time limits. The server's host and ports are read from system properties
 * (chat.server.host, chat.server.http.port, chat.server.im.port) when this class loads, so a run
 * or a test points the app at the server it started; the defaults are this machine's.
 */
package com.selsatec.chat;

public class Config
{
	/** Host of the HTTP and IM server. */
	public static final String SERVER_HOST = System.getProperty("chat.server.host", "127.0.0.1");

	/** IM server address and port. */
	public static final String IM_SERVER_IP = SERVER_HOST;
	public static final int IM_SERVER_PORT = Integer.getInteger("chat.server.im.port", 7901);

	/** Root of the HTTP server. */
	public static final String HTTP_SERVER_ROOT_URL = "http://" + SERVER_HOST + ":" + Integer.getInteger("chat.server.http.port", 8080);

	/** The REST endpoint every HttpRestHelper call posts to. */
	public static final String HTTP_COMMON_CONTROLLER_URL = HTTP_SERVER_ROOT_URL + "/rest_post";

	/** Binary downloads (avatars, images, voices, location previews, photos), chosen by ?action=. */
	public static final String BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/BinaryDownloadController";
	public static final String BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/BigFileUploader";
	public static final String BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/BigFileDownloader";
	public static final String SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/ShortVideoUploader";
	public static final String SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/ShortVideoDownloader";
	public static final String SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/ShortVideoThumbUploader";
	public static final String SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/ShortVideoThumbDownloader";
	public static final String LOCATION_PREVIEW_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/LocationPreviewUploader";
	public static final String MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/PVoiceUploader";
	public static final String VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/VoiceUploader";
	public static final String IMAGE_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/ImageUploader";
	public static final String AVATAR_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/AvatarUploader";
	public static final String PHOTO_UPLOADER_CONTROLLER_URL_ROOT = HTTP_SERVER_ROOT_URL + "/PhotoUploader";

	/** Web pages shown in CommonWebActivity2, served by the same server. */
	public static final String RBCHAT_REGISTER_AGREEMENT_CN_URL = HTTP_SERVER_ROOT_URL + "/pages/agreement_cn.html";
	public static final String RBCHAT_REGISTER_AGREEMENT_EN_URL = HTTP_SERVER_ROOT_URL + "/pages/agreement_en.html";
	public static final String RBCHAT_PRIVACY_CN_URL = HTTP_SERVER_ROOT_URL + "/pages/privacy_cn.html";
	public static final String RBCHAT_PRIVACY_EN_URL = HTTP_SERVER_ROOT_URL + "/pages/privacy_en.html";
	public static final String RBCHAT_OFFICAL_WEBSITE = HTTP_SERVER_ROOT_URL + "/pages/index.html";

	/** Sent with every login; the server refuses other keys. */
	public static final String APPKey = System.getProperty("chat.appkey", "selsatec-chat-android");

	/** Folders under the app's cache folder (each starts with "/"). */
	public static final String DIR_KCHAT_IMG_RELATIVE_DIR = "/kchat/img";
	public static final String DIR_KCHAT_FILE_RELATIVE_DIR = "/kchat/file";
	public static final String DIR_KCHAT_SENDVOICE_RELATIVE_DIR = "/kchat/voice";
	public static final String DIR_KCHAT_SHORTVIDEO_RELATIVE_DIR = "/kchat/shortvideo";

	/** Size limits in bytes. */
	public static final long SEND_FILE_DATA_MAX_LENGTH = 100 * 1024 * 1024;
	public static final long SEND_SHORT_VIDEO_DATA_MAX_LENGTH = 30 * 1024 * 1024;
	public static final long LOCAL_VOICE_FILE_DATA_MAX_LENGTH = 2 * 1024 * 1024;
	public static final long LOCAL_PVOICE_FILE_DATA_MAX_LENGTH = 2 * 1024 * 1024;

	/** Longest short video in ms. */
	public static final int SHORT_VIDEO_RECORD_MAX_TIME = 10 * 1000;
	/** Days of chat history kept on the device. */
	public static final int SQLITE_CHAT_MESSAGE_SOTRE_RANGE = 30;
	/** Minutes during which a sent message can be revoked. */
	public static final int CHATTING_MESSAGE_CAN_BE_REVOKE_TIME = 2;
	/** A time line is shown above a message that comes this many ms after the one before. */
	public static final long CHATTING_MESSAGE_SHOW_TIME_INTERVAL = 3 * 60 * 1000;

	/** Layout of the chat screen's "more" panel pages. */
	public static final int MORE_FUNCTIONS_PAGER_EVERY_PAGE_COLUMNS = 4;
	public static final int MORE_FUNCTIONS_PAGER_EVERY_PAGE_LINES = 2;

	/** True where no voice/video call service is deployed; calls are on here. */
	public static final boolean NO_REAL_TIME_VOICE$VEDIO_SERVICE = false;
}
