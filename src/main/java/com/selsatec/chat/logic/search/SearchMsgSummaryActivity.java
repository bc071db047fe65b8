/*
 * Search screen limited to chat-history summaries: it registers only MsgSummaryContent, whose
 * "more" link opens it with the keyword, show-all on and auto-focus off.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.content.MsgSummaryContent;
import com.selsatec.chat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索聊天记录的界面。此界面主要用于点击{@link MsgSummaryContent}上点击搜索结果列表的“更多”项时呈现用，
 * 即继续查找的内容.
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity
{
	// 此界面仅支持搜索"聊天记录"组
	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> contends)
	{
		contends.addAll(Arrays.asList(
				new MsgSummaryContent()
				));
	}
}
