/*
 * Search screen limited to groups: it registers only GroupsContent and is opened from that
 * module's "more" link with the keyword and show-all set, auto-focus off.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.content.GroupsContent;
import com.selsatec.chat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索群组内容的界面。此界面主要用于点击{@link GroupsContent}上点击搜索结果列表的“更多”项时呈现用。
 */
public class SearchGroupsActivity extends AbstractSearchActivity
{
	// 此界面仅支持搜索"群组"组
	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> contends)
	{
		contends.addAll(Arrays.asList(
				new GroupsContent()
				));
	}
}
