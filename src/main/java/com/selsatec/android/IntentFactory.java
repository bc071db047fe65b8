/*
 * Builds and parses the intents of the generic viewers: the full-screen image viewer
 * (widget.ImageViewActivity and its subclasses) and the short video player. A viewer opened with a
 * forward target and a message shows a forward button for that message.
 */
package com.selsatec.android;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.ArrayList;

/**
 * Each create method writes its extras under the private keys, and the matching parse method reads
 * them back into a list by fixed position. Callers depend on those positions, so a new extra must
 * be appended at the end of both create and parse.
 */
public class IntentFactory
{
	// 图片查看界面的参数
	private static final String IMAGE_DATA_TYPE = "__imageDataType__";
	/**
	 * The keys are private to this class, so intents for these viewers can only be built and read
	 * through these methods.
	 */
	private static final String IMAGE_DATA_SRC = "__imageDataSrc__";
	private static final String IMAGE_MAX_WIDTH = "__imageMaxWidth__";
	private static final String IMAGE_MAX_HEIGHT = "__imageMaxHeight__";
	private static final String IMAGE_SAVE_DIR = "__imageSaveDir__";
	private static final String IMAGE_EX_DATA1 = "__exData1__";
	private static final String IMAGE_EX_DATA2 = "__exData2__";
	private static final String IMAGE_EX_DATA3 = "__exData3__";
	private static final String IMAGE_EX_DATA4 = "__exData4__";
	private static final String IMAGE_TITLE = "__imageTitle__";
	// 短视频播放界面的参数
	private static final String VIDEO_DATA_TYPE = "__videoDataType__";
	private static final String VIDEO_DATA_SRC = "__videoDataSrc__";
	private static final String VIDEO_SAVE_DIR = "__videoSaveDir__";
	// 两个界面共用的转发参数
	private static final String FORWARD_TO_ID = "__forwardToId__";
	/**
	 * The forward keys are shared by both viewers, so the image and video screens read forwarding
	 * data the same way.
	 */
	private static final String FORWARD_MESSAGE = "__forwardMessage__";

	/**
	 * 打开图片查看界面（通用方法，目标界面为{@link ImageViewActivity}或其子类）。
	 *
	 * @param imageDataType 图片数据类型，见{@link ImageViewActivity.ImageDataType}
	 * @param imageDataSrc 图片数据（文件路径、Uri字符串或URL）
	 * @param targetActivity 要打开的界面
	 * @param maxWidth 显示时解码图片的最大宽度，-1表示屏幕宽度
	 * @param maxHeight 显示时解码图片的最大高度，-1表示屏幕高度
	 * @param saveDir URL类型时下载图片的保存目录
	 * @param forwardToId 可转发时的转发来源会话id（好友uid或群id），null表示不可转发
	 * @param exData1 目标界面自己的数据1
	 * @param exData2 目标界面自己的数据2
	 * @param exData3 目标界面自己的数据3
	 * @param exData4 目标界面自己的数据4
	 * @param title 界面标题，null表示使用目标界面自己的标题
	 * @param forwardMessage 要转发的消息，null表示不可转发
	 */
	public static Intent createImageViewActivityIntent(Context context, int imageDataType, String imageDataSrc
			, Class<?> targetActivity, int maxWidth, int maxHeight, String saveDir, String forwardToId
			, String exData1, String exData2, String exData3, String exData4
			, String title, Message forwardMessage)
	{
		// targetActivity may be ImageViewActivity or a subclass, and each subclass gets the same
		// extras.
		Intent intent = new Intent(context, targetActivity);
		intent.putExtra(IMAGE_DATA_TYPE, imageDataType);
		intent.putExtra(IMAGE_DATA_SRC, imageDataSrc);
		intent.putExtra(IMAGE_MAX_WIDTH, maxWidth);
		intent.putExtra(IMAGE_MAX_HEIGHT, maxHeight);
		intent.putExtra(IMAGE_SAVE_DIR, saveDir);
		// A null forwardToId is stored as a null extra, and getStringExtra reads it back as null,
		// meaning no forwarding.
		intent.putExtra(FORWARD_TO_ID, forwardToId);
		intent.putExtra(IMAGE_EX_DATA1, exData1);
		intent.putExtra(IMAGE_EX_DATA2, exData2);
		intent.putExtra(IMAGE_EX_DATA3, exData3);
		intent.putExtra(IMAGE_EX_DATA4, exData4);
		intent.putExtra(IMAGE_TITLE, title);
		// The message is read back with getSerializableExtra, so it travels as a Serializable
		// extra.
		intent.putExtra(FORWARD_MESSAGE, forwardMessage);
		return intent;
	}

	/**
	 * 查看本地图片文件。
	 */
	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath, String forwardToId, Message forwardMessage)
	{
		// -1 for both maximum sizes means the screen size. No save directory is passed because a
		// local file needs no download.
		return createImageViewActivityIntent(context, ImageViewActivity.ImageDataType.FILE_PATH, filePath
				, ImageViewActivity.class, -1, -1, null, forwardToId, null, null, null, null, null, forwardMessage);
	}

	/**
	 * 查看网络图片（先下载到saveDir中）。
	 */
	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir, String forwardToId, Message forwardMessage)
	{
		// The URL type needs saveDir, because the viewer downloads the image there before showing
		// it.
		return createImageViewActivityIntent(context, ImageViewActivity.ImageDataType.URL, url
				, ImageViewActivity.class, -1, -1, saveDir, forwardToId, null, null, null, null, null, forwardMessage);
	}

	/**
	 * 解析图片查看界面的参数。
	 *
	 * @return [0 Integer 图片数据类型, 1 String 图片数据, 2 Integer 最大宽度, 3 Integer 最大高度,
	 * 4 String 保存目录, 5 String 转发id, 6-9 String exData1-4, 10 String 标题, 11 Message 要转发的消息]
	 */
	public static ArrayList parseImageViewActivityIntent(Intent intent)
	{
		// A raw list whose elements have different types, so callers cast each element by its
		// index as listed in the javadoc.
		ArrayList datas = new ArrayList();
		// An intent without a type is treated as a file path.
		datas.add(intent.getIntExtra(IMAGE_DATA_TYPE, ImageViewActivity.ImageDataType.FILE_PATH));
		datas.add(intent.getStringExtra(IMAGE_DATA_SRC));
		// The -1 defaults match the "screen size" meaning used when the intent is built.
		datas.add(intent.getIntExtra(IMAGE_MAX_WIDTH, -1));
		datas.add(intent.getIntExtra(IMAGE_MAX_HEIGHT, -1));
		datas.add(intent.getStringExtra(IMAGE_SAVE_DIR));
		datas.add(intent.getStringExtra(FORWARD_TO_ID));
		datas.add(intent.getStringExtra(IMAGE_EX_DATA1));
		datas.add(intent.getStringExtra(IMAGE_EX_DATA2));
		datas.add(intent.getStringExtra(IMAGE_EX_DATA3));
		datas.add(intent.getStringExtra(IMAGE_EX_DATA4));
		datas.add(intent.getStringExtra(IMAGE_TITLE));
		// Index 11 is null when the viewer was opened without a message to forward.
		datas.add(intent.getSerializableExtra(FORWARD_MESSAGE));
		return datas;
	}

	/**
	 * 播放本地短视频文件。
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath, String forwardToId, Message forwardMessage)
	{
		return createShortVideoPlayerActivityIntent(context, ShortVideoPlayerActivity.VideoDataType.FILE_PATH, filePath, null, forwardToId, forwardMessage);
	}

	/**
	 * 播放网络短视频（先下载到saveDir中）。
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir, String forwardToId, Message forwardMessage)
	{
		return createShortVideoPlayerActivityIntent(context, ShortVideoPlayerActivity.VideoDataType.URL, url, saveDir, forwardToId, forwardMessage);
	}

	/**
	 * Only the two public wrappers call this, and each fixes the data type to match the source it
	 * is given.
	 */
	private static Intent createShortVideoPlayerActivityIntent(Context context, int videoDataType, String videoDataSrc
			, String saveDir, String forwardToId, Message forwardMessage)
	{
		// Unlike the image viewer, the target is always ShortVideoPlayerActivity, and there are no
		// size, title or extra-data fields.
		Intent intent = new Intent(context, ShortVideoPlayerActivity.class);
		intent.putExtra(VIDEO_DATA_TYPE, videoDataType);
		intent.putExtra(VIDEO_DATA_SRC, videoDataSrc);
		intent.putExtra(VIDEO_SAVE_DIR, saveDir);
		intent.putExtra(FORWARD_TO_ID, forwardToId);
		intent.putExtra(FORWARD_MESSAGE, forwardMessage);
		return intent;
	}

	/**
	 * 解析短视频播放界面的参数。
	 *
	 * @return [0 Integer 视频数据类型, 1 String 视频数据, 2 String 保存目录, 3 String 转发id, 4 Message 要转发的消息]
	 */
	public static ArrayList parseShortVideoPlayerActivityIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// An intent without a type is treated as a local file path.
		datas.add(intent.getIntExtra(VIDEO_DATA_TYPE, ShortVideoPlayerActivity.VideoDataType.FILE_PATH));
		datas.add(intent.getStringExtra(VIDEO_DATA_SRC));
		datas.add(intent.getStringExtra(VIDEO_SAVE_DIR));
		datas.add(intent.getStringExtra(FORWARD_TO_ID));
		// Index 4 holds the message to forward, or null when forwarding is off.
		datas.add(intent.getSerializableExtra(FORWARD_MESSAGE));
		return datas;
	}
}
