/*
 * Supplies the entries of the group chat's "more" function grid, each pairing one of the
 * MORE_ACTION_ID constants with a label and a drawable through createDefaultElementDTO inherited
 * from AbstractMoreUIWrapper; the overridden createChatFunctionsData builds the list, and a
 * subclass can override isForBBS to drop the @ entry for the world channel.
 */
package com.selsatec.chat.logic.chat_group.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 聊天式主窗口“更多”功能在可视范围内的进一步包装类.
 * <p>
 * 该类封装了点开“更多”按钮后，将显示的<b>聊天常用功能视图列表</b>的外在试化逻辑和内存对象管理。
 * 包括“图库”、“拍照”、“小视频”等聊天功能的图像化表示。
 *
 */
public abstract class GroupChattingMoreUIWrapperX extends AbstractMoreUIWrapper
{
	/**“图库”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_IMAGE = 1;
	/**“拍照”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_PHOTO = 2;
	/**“大文件”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_FILE = 3;
	/**“小视频”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_SHORTVIDEO = 4;
	/**“位置”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_LOCATION = 6;
	/**“朋友名片”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_CONTACT_FRIEND = 7;
	/**“群名片”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_CONTACT_GROUP = 8;
	/**“@某人”功能更多选择的id标识*/
	public final static int MORE_ACTION_ID_AT = 9;
	
	/**
	 * Hands the activity and container straight to the base class; this class keeps no state of
	 * its own.
	 */
	public GroupChattingMoreUIWrapperX(Activity context, FrameLayout owner)
	{
		super(context, owner);
	}
	
	/**
	 * Builds a fresh list on every call with entries in a fixed order: always seven, and eight
	 * when isForBBS returns false.
	 */
	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		ArrayList<SimpleGridView.DefaultElementDTO> dataList = new ArrayList<SimpleGridView.DefaultElementDTO>();
		
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_IMAGE, "照片", R.drawable.chatting_more_func_img));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_PHOTO, "拍照", R.drawable.chatting_more_func_camra));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_FILE, "大文件", R.drawable.chatting_more_func_file));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_SHORTVIDEO, "短视频", R.drawable.chatting_more_func_shortvideo));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_LOCATION, "位置", R.drawable.chatting_more_func_location));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_FRIEND, "个人名片", R.drawable.chatting_more_func_user));
		dataList.add(createDefaultElementDTO(MORE_ACTION_ID_CONTACT_GROUP, "群名片", R.drawable.chatting_more_func_group));
		// The @ entry is added last, so leaving it out for the world channel does not shift the
		// other entries.
		if(!this.isForBBS()) {
			dataList.add(createDefaultElementDTO(MORE_ACTION_ID_AT, "@某人", R.drawable.chatting_more_func_at));
		}
		
		return dataList;
	}
	
	/**
	 * 这个方法是用于外面告诉本实例是否是为了世界频道BBS的
	 * <p>
	 * 世界频道BBS中不提供@某人功能
	 *@return 世界频道BBS本true，否则false
	 */
	protected boolean isForBBS()
	{
		// Returning false keeps the @ entry; a subclass returns true to omit it.
		return false;
	}
}
