/*
 * Search screen for the messages of one conversation. Besides the base intent fields, it reads the
 * MsgSummaryContentDTO passed under "msgSummarySS" and registers a single MsgDetailContent bound
 * to it.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.content.MsgDetailContent;
import com.selsatec.chat.logic.search.content.SearchableContent;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索单个聊天对象的聊天记录内容的界面。此界面主要用于点击{@link com.selsatec.chat.logic.search.content.MsgSummaryContent}上点击搜索结果
 * 列表的项时呈现用，即继续查找的内容.
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity
{
	/** 召开些界面的父界面中用户被点击的搜索结果项对应的聊天记录摘要项，必须有此信息才能正确查询（当然还有搜索关键字等信息） */
	private MsgSummaryContentDTO msgSummaryContentDTO = null;

	@Override
	protected void initDataFromIntent()
	{
		super.initDataFromIntent();

		// The key must match the one written by MsgSummaryContent.createSearhMsgDetailIntent. If
		// the extra is missing, the DTO stays null, the MsgDetailContent search throws inside its
		// try block, and it returns an empty list.
		this.msgSummaryContentDTO = (MsgSummaryContentDTO)this.getIntent().getSerializableExtra("msgSummarySS");
	}

	// 此界面仅支持搜索"聊天记录"组，而且丌支持“更多搜索结果”
	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> contends)
	{
		contends.addAll(Arrays.asList(
				new MsgDetailContent(this.msgSummaryContentDTO)
				));
	}
}
