/*
 * Supplies the grid of extra chat functions for the friend chat panel. It defines ten action ID
 * constants and builds the list of entries that AbstractMoreUIWrapper asks for through
 * createChatFunctionsData, each entry pairing an ID with a label and an icon. The class stays
 * abstract, leaving the rest of the base class's contract to subclasses.
 */
package com.selsatec.chat.logic.chat_friend.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 更多的实现类。
 * <p>
 */
public abstract class MoreUIWrapperX extends AbstractMoreUIWrapper
{
	// 图片
	public static final int MORE_ACTION_ID_IMAGE = 1;
	
	// 拍照
	public static final int MORE_ACTION_ID_PHOTO = 2;
	
	// 实时语音聊天
	public static final int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 3;
	
	// 实时视频聊天
	public static final int MORE_ACTION_ID_REALTIME_VIDEO_CHAT = 4;

	// 发送礼物
	public static final int MORE_ACTION_ID_GIFT = 5;

	// 发送大文件
	public static final int MORE_ACTION_ID_FILE = 6;

	// 发送短视频（小视频）
	public static final int MORE_ACTION_ID_SHORTVIDEO = 7;

	// 位置信息
	public static final int MORE_ACTION_ID_LOCATION = 8;
	
	// 发送个人名片
	public static final int MORE_ACTION_ID_CONTACT_FRIEND = 9;
	
	// 发送群名片
	public static final int MORE_ACTION_ID_CONTACT_GROUP = 10;

	public MoreUIWrapperX(Activity parentActivity, FrameLayout layoutbottomContent)
	{
		super(parentActivity, layoutbottomContent);
	}
	
	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		//聊天面板中的更多功能
		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// Entries are added in this order, which differs from the ID order: the gift action, ID 5,
		// is added last, after ID 10. The ID, not the position, names which action an entry stands
		// for.
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_IMAGE, "照片", R.drawable.chatting_more_func_img));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_PHOTO, "拍照", R.drawable.chatting_more_func_camra));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_REALTIME_VOICE_CHAT, "语音聊天", R.drawable.chatting_more_func_call));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_REALTIME_VIDEO_CHAT, "视频聊天", R.drawable.chatting_more_func_video));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_FILE, "大文件", R.drawable.chatting_more_func_file));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_SHORTVIDEO, "短视频", R.drawable.chatting_more_func_shortvideo));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_LOCATION, "位置", R.drawable.chatting_more_func_location));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_FRIEND, "个人名片", R.drawable.chatting_more_func_user));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_GROUP, "群名片", R.drawable.chatting_more_func_group));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_GIFT, "发送礼物", R.drawable.chatting_more_func_gift));

		// A new list holding all ten actions is built on every call.
		return chatFuntionsData;
	}
}
