/*
 * Search screen limited to friends: it registers a single FriendsContent module and is opened from
 * that module's "more" link with the keyword and the show-all flag set.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.content.FriendsContent;
import com.selsatec.chat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索好友内容的界面。此界面主要用于点击{@link FriendsContent}上点击搜索结果列表的“更多”项时呈现用。
 */
public class SearchFriendsActivity extends AbstractSearchActivity
{
	// 此界面仅支持搜索"好友"组
	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> contends)
	{
		contends.addAll(Arrays.asList(
				new FriendsContent()
				));
	}
}
