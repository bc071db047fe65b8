/*
 * Searchable module for the messages inside one conversation. It is built with the
 * MsgSummaryContentDTO picked on the summary list and queries ChatSingleHistoryTable by that
 * summary's chat type and data id plus the keyword. Each hit is shown by MsgDetailViewHolder, and
 * tapping one opens the conversation through MsgSummaryContent.toChattingPage with the hit message
 * highlighted. It offers no "more" page.
 */
package com.selsatec.chat.logic.search.content;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgDetailViewHolder;
import com.selsatec.chat.sqlite.ChatSingleHistoryTable;

import java.util.ArrayList;
import java.util.List;

public class MsgDetailContent extends SearchableContent<MsgDetailContentDTO, MsgDetailViewHolder>
{
	/** 日志TAG */
	private static final String TAG = MsgDetailContent.class.getSimpleName();
	
	/** 可搜索内容的分类唯一名称 */
	final static public String CATLOG = "聊天记录";
	/** 召开些界面的父界面中用户被点击的搜索结果项对应的聊天记录摘要项，必须有此信息才能正确查询（当然还有搜索关键字等信息） */
	private MsgSummaryContentDTO msgSummaryContentDTO = null;
	
	public MsgDetailContent(MsgSummaryContentDTO msgSummaryContentDTO)
	{
		// Used by both the query and the click; with a null DTO every search ends in the catch
		// block and returns an empty list.
		this.msgSummaryContentDTO = msgSummaryContentDTO;
	}
	
	@Override
	public MsgDetailViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_detail, parent, false);
		return new MsgDetailViewHolder(fragment, itemView);
	}

	@Override
	public void onBind(Fragment fragment, MsgDetailViewHolder holder, MsgDetailContentDTO userInfo, boolean showCatlog)
	{
		holder.onBind(this.currentKeyword, userInfo, showCatlog);
	}

	/**
	 * m.getFp() identifies the tapped message and is passed on as the message to highlight once in
	 * the chat.
	 */
	@Override
	public void doClickImpl(Fragment fragment, MsgDetailViewHolder holder, View view, MsgDetailContentDTO m)
	{
		// 跳到聊天界面
		MsgSummaryContent.toChattingPage(fragment.getActivity(), msgSummaryContentDTO, m.getFp());
	}
	
	@Override
	public void doClickMoreImpl(Fragment fragment, View view)
	{
		// 消息详细中不支持查"更多"
	}

	@Override
	public List<MsgDetailContentDTO> doSearchImpl(String currentKeyword, boolean showAllResult)
	{
		// Starts as an empty list, so a failure anywhere in the try block still returns an empty,
		// non-null result. showAllResult is not used here.
		ArrayList<MsgDetailContentDTO> r = new ArrayList<>();
		ChatSingleHistoryTable chatMessageTable = null;
		try
		{
			// 获得数据库实例
			chatMessageTable = ChatSingleHistoryTable.getInstance(MyApplication.getInstance2());
			// 打开数据库
			chatMessageTable.open();
			r = chatMessageTable.searchMessagesDetail(this.msgSummaryContentDTO.getChatType(), this.msgSummaryContentDTO.getDataId(), currentKeyword);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			// 关闭数据库
			if (chatMessageTable != null)
			{
				// Errors from close are swallowed so they cannot escape the finally block and
				// replace the result.
				try {chatMessageTable.close();} catch (Exception eee){}
			}
		}
		return r;
	}

	@Override
	public int getViewType()
	{
		return R.layout.search_result_item_message_detail;
	}

	@Override
	public String getCategory()
	{
		return CATLOG;
	}
}
