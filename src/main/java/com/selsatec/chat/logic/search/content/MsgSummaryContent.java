/*
 * Searchable module for chat history grouped by conversation. It queries ChatSingleHistoryTable
 * for summaries whose messages contain the keyword, shows them with MsgSummaryViewHolder, and
 * routes taps by hit count. A summary with exactly one hit opens the chat directly, a summary with
 * more opens SearchMsgsDetailActivity to list them, and the "more" link opens
 * SearchMsgSummaryActivity with every summary. The two static helpers, which MsgDetailContent also
 * uses, build the detail-search intent and perform the jump into a single or group chat.
 */
package com.selsatec.chat.logic.search.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchMsgSummaryActivity;
import com.selsatec.chat.logic.search.SearchMsgsDetailActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgSummaryViewHolder;
import com.selsatec.chat.sqlite.ChatSingleHistoryTable;

import java.util.ArrayList;
import java.util.List;

public class MsgSummaryContent extends SearchableContent<MsgSummaryContentDTO, MsgSummaryViewHolder>
{
	/** 日志TAG */
	private static final String TAG = MsgSummaryContent.class.getSimpleName();

	/** 可搜索内容的分类唯一名称 */
	final static public String CATLOG = "聊天记录";

	@Override
	public MsgSummaryViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_summary, parent, false);
		return new MsgSummaryViewHolder(fragment, itemView);
	}

	@Override
	public void onBind(Fragment fragment, MsgSummaryViewHolder holder, MsgSummaryContentDTO userInfo, boolean showCatlog)
	{
		holder.onBind(this.currentKeyword, userInfo, showCatlog);
	}

	@Override
	public void doClickImpl(Fragment fragment, MsgSummaryViewHolder holder, View view, MsgSummaryContentDTO m)
	{
		if (m != null)
		{
			// Example: a conversation with 1 hit goes straight to the chat with m.getFp()
			// highlighted; one with 5 hits opens the detail search with the same keyword.
			if (m.getResultCount() == 1)
			{
				// 命中只有1条消息的跳到聊天界面
				toChattingPage(fragment.getActivity(), m, m.getFp());
			}
			else
			{
				// 命中多于1条消息的需要跳到消息详细界面再看
				fragment.startActivity(createSearhMsgDetailIntent(fragment.getActivity(), this.currentKeyword, m));
			}
		}
	}

	@Override
	public void doClickMoreImpl(Fragment fragment, View view)
	{
		Intent intent = new Intent(fragment.getActivity(), SearchMsgSummaryActivity.class);
		intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
		// The key constants are inherited from AbstractSearchActivity, so naming them through
		// SearchMsgsDetailActivity gives the same strings that SearchMsgSummaryActivity reads.
		intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_SHOWALLRESULT, true);
		intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
		fragment.startActivity(intent);
	}

	@Override
	public List<MsgSummaryContentDTO> doSearchImpl(String currentKeyword, boolean showAllResult)
	{
		ArrayList<MsgSummaryContentDTO> r = new ArrayList<>();
		ChatSingleHistoryTable chatMessageTable = null;
		try
		{
			// 获得数据库实例
			chatMessageTable = ChatSingleHistoryTable.getInstance(MyApplication.getInstance2());
			// 打开数据库
			chatMessageTable.open();
			// When all results are wanted the limit argument is 0; otherwise it is the default
			// show count plus one, 3 + 1 = 4. Errors are logged and leave the empty list in r.
			r = chatMessageTable.searchMessagesSummery(currentKeyword, showAllResult?0:RESULT_LIST_ITEM_DEFAULT_SHOW_COUNT + 1);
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
				try {chatMessageTable.close();} catch (Exception eee){}
			}
		}
		return r;
	}

	@Override
	public int getViewType()
	{
		return R.layout.search_result_item_message_summary;
	}

	@Override
	public String getCategory()
	{
		return CATLOG;
	}
	
	// ======================================================== 构建消息详细搜索界面Intent的辅助方法
	public static Intent createSearhMsgDetailIntent(Context c, String currentKeyword, MsgSummaryContentDTO currentSummaryResult)
	{
		// 进入此列表的指定聊天记录时内部的详细搜索
		Intent intent = new Intent(c, SearchMsgsDetailActivity.class);
		intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_KEYWORD, currentKeyword);
		intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_SHOWALLRESULT, true);
		intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
		// Stored under the key that SearchMsgsDetailActivity reads with getSerializableExtra and
		// casts back to MsgSummaryContentDTO.
		intent.putExtra("msgSummarySS", currentSummaryResult);
		return intent;
	}
	
	// ======================================================== 跳转到聊天界面的辅助方法
	public static void toChattingPage(Context c, MsgSummaryContentDTO m, String highlightOnceMsgFingerprint)
	{
		// 聊天类型为0时进入单聊界面，否则进入群聊界面
		if (m.getChatType() == 0)
		{
			// Chat type 0 means a one-to-one chat, where the data id is the other user's uid; any
			// other type is treated as a group, with the data id as the group id.
			String uid = m.getDataId();
			String nickname = null;

			// 如果不是好友，就尝试取游客信息
			boolean isFriend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(uid);
			// Friends get a null nickname. For users not in the roster, the name comes from
			// MsgSummaryViewHolder.tryGetGustNickname, called with null as its second argument.
			if (!isFriend)
			{
				nickname = MsgSummaryViewHolder.tryGetGustNickname(uid, null);
			}

			AlarmsFragment.gotoSingleChattingActivity(c, uid, nickname, highlightOnceMsgFingerprint);
		}
		else
		{
			// No GroupEntity is at hand here, so null is passed and only the id identifies the
			// group.
			AlarmsFragment.gotoGroupChattingActivity(c, m.getDataId(), null, highlightOnceMsgFingerprint);
		}
	}
}
