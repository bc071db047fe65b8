/*
 * View holder of one chat message row (kept in the row's tag): the views AbstractChattingListAdapter
 * looks up once per inflated row, plus the row's click listeners so that a recycled row only
 * repoints them to its new position. Fields a row layout lacks stay null.
 */
package com.selsatec.chat.logic.chat_root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ChattingListViewHolder
{
	/** Message type the row layout was built for. */
	int msgType;

	TextView mvSendTime_v2020;
	TextView mvContent;
	TextView mvContentDesc;
	TextView mvUserName;
	TextView evSendstatusSencondaryHintView;
	TextView ev_chatcontent_type_forContact;
	TextView evUnreadDotView;

	ViewGroup mvContentMainLayout;

	ImageView mvContentIcon;
	ImageView mvChatSendFaild;
	ImageView mvUserHead;
	ImageView evQuoteContentTypeIcon;
	ImageView evGiftRotateEfectView;

	View evQuoteLayout;
	View evQuoteContentIconLayout;
	View evSendstatusSencondaryLayout;

	ProgressBar evProgressBar;

	View.OnClickListener contentOnClickListener;
	View.OnClickListener quoteContentOnClickListener;
	View.OnClickListener headIconOnClickListener;
	View.OnClickListener sendFialedOnClickListener;
}
