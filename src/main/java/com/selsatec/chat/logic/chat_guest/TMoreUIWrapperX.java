/*
 * Supplies the fixed list of entries for the chat function grid and leaves the handling of a
 * tapped entry to a subclass. The base class asks createChatFunctionsData for the grid items. Each
 * item pairs one of the action ids below with a label and an icon. The subclass's
 * fireChatFunctionsAction later receives that same id, so these constants and the subclass's
 * switch cases must stay in step.
 */
package com.selsatec.chat.logic.chat_guest;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

public abstract class TMoreUIWrapperX extends AbstractMoreUIWrapper
{

	/**
	 * Each id is stored in its grid item and handed back on tap. The handler tells entries apart
	 * only by this number, so every entry needs its own value.
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	public static final int MORE_ACTION_ID_PHOTO = 2;
	public static final int MORE_ACTION_ID_FILE = 3;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 4;
	public static final int MORE_ACTION_ID_LOCATION = 6;
	public static final int MORE_ACTION_ID_CONTACT_FRIEND = 7;
	public static final int MORE_ACTION_ID_CONTACT_GROUP = 8;

	public TMoreUIWrapperX(Activity context, FrameLayout layoutbottomContent)
	{
		super(context, layoutbottomContent);
	}

	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		// Items are added in the order they are passed to the grid. Each call binds an action id
		// to its label and drawable.
		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<>();
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_IMAGE, "照片", R.drawable.chatting_more_func_img));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_PHOTO, "拍照", R.drawable.chatting_more_func_camra));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_FILE, "大文件", R.drawable.chatting_more_func_file));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_SHORTVIDEO, "短视频", R.drawable.chatting_more_func_shortvideo));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_LOCATION, "位置", R.drawable.chatting_more_func_location));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_FRIEND, "个人名片", R.drawable.chatting_more_func_user));
		chatFuntionsData.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_GROUP, "群名片", R.drawable.chatting_more_func_group));

		return chatFuntionsData;
	}
}
