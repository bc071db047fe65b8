package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.content.FriendsContent;
import com.selsatec.chat.logic.search.content.GroupsContent;
import com.selsatec.chat.logic.search.content.MsgSummaryContent;
import com.selsatec.chat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 进行全文搜索界面的界面。
 */
public class SearchMainActivity extends AbstractSearchActivity
{
	
	// 此界面支持搜索“好友”“群组”“聊天记录”三组
	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> contends)
	{
		/**
		 *  注册好可支持的搜索内容模块，添加顺序就是展示顺序。
		 */
		contends.addAll(Arrays.asList(
				new FriendsContent(),
				new GroupsContent(),
				new MsgSummaryContent()
				));
	}
}
