/*
 * Manages the quote bar above the chat input. doQuote stores the chosen message and shows a
 * preview of sender nick plus content, with emoticons rendered. cancelQuote, also bound to the
 * bar's cancel button, hides and clears the bar. getQuoteMeta turns the stored message into a
 * QuoteMeta for sending. The stored beQuoteMessage is the only state linking these calls, so
 * getQuoteMeta returns null after a cancel or before any quote.
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

/**
 * 聊天输入区中“引用消息”栏的包装类。
 */
public class Quote4InputWrapper {
    private static final String TAG = Quote4InputWrapper.class.getSimpleName();

    private Activity parentActivity = null;

    /** 大键盘中的用于"引用消息"功能的显示容器。 */
    private ViewGroup quoteLayout = null;
    /** 大键盘中的用于"引用消息"功能的内容显示控件。 */
    private TextView quoteContentView = null;
    /** 大键盘中的用于"引用消息"功能的取消按钮。 */
    private ImageView quoteCancelView = null;

    /** 当前被引用的消息 */
    private Message beQuoteMessage = null;

    /**
     * The activity's layout must already be set, because initViews looks the views up by id.
     * initListeners must follow initViews, since it uses quoteCancelView.
     */
    public Quote4InputWrapper(Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.initViews();
        this.initListeners();
    }

    protected void initViews() {
        quoteLayout =  ((ViewGroup) parentActivity.findViewById(R.id.chatting_list_view_input_quoteLL));
        quoteContentView = parentActivity.findViewById(R.id.chatting_list_view_input_quoteContentView);
        quoteCancelView = parentActivity.findViewById(R.id.chatting_list_view_input_quoteCancelBtn);
    }

    protected void initListeners() {
        quoteCancelView.setOnClickListener((View v)->{
             cancelQuote();
        });
    }

    /**
     * 设置标记该消息为“被引用”状态。
     * @param chatType  当前会话的聊天类型
     * @param toId 接收者ID
     * @param beQuoteMessage 被引用的消息
     */
    public void doQuote(int chatType, String toId, Message beQuoteMessage) {
        // A null message only shows a dialog and leaves any earlier quote and its preview in
        // place.
        if(beQuoteMessage != null) {
            this.beQuoteMessage = beQuoteMessage;
            quoteLayout.setVisibility(View.VISIBLE);

            String messageContentForShow;
            // A message with null text is previewed as the generic unknown-content string instead
            // of a parsed preview.
            if(beQuoteMessage.getText() != null) {
                messageContentForShow = MessageExt.parseMessageContentPreview(parentActivity, beQuoteMessage.getText(), beQuoteMessage.getMsgType());
            }
            else {
                messageContentForShow = parentActivity.getResources().getString(R.string.general_unknow_content);
            }

            String sendderNick = Quote4InputWrapper.getQuoteNick(parentActivity, chatType, toId, beQuoteMessage.getSenderId(), beQuoteMessage.getSenderDisplayName());
            // An empty nick drops the separator, so the bar shows just the content. For example,
            // nick "A" and content "hi" give "A：hi", and an empty nick gives "hi".
            String toShow = (!CommonUtils.isStringEmpty(sendderNick)? sendderNick+"：" : "") + messageContentForShow;

            SpannableString ss = EmojiUtil.replaceEmoticons(parentActivity, toShow, 50, 50, 0);
            quoteContentView.setText(ss);
        }
        else {
            WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_prompt), parentActivity.getResources().getString(R.string.general_invalid_data));
        }
    }

    /**
     * 设置取消已引用消息的UI逻辑。
     */
    public void cancelQuote() {
        quoteLayout.setVisibility(View.GONE);
        quoteContentView.setText(null);
        beQuoteMessage = null;
    }

    /**
     * 返回当前已设置的被引用对象为QuoteMeta实例。
     * @param chatType 当前的聊天类型。
     * @param toId 接收者ID。
     * @return 未设置引用时返回null
     */
    public QuoteMeta getQuoteMeta(int chatType, String toId) {
        QuoteMeta quoteMeta = null;
        if(beQuoteMessage != null) {
            // The fp choice matches MessageRevokingManager, so revoking this message later finds
            // the sent quote through findMessagesByQuoteFingerPrint.
            quoteMeta = new QuoteMeta();
            // 群聊使用父fp，其它使用协议fp
            quoteMeta.setQuote_fp(chatType == 2?beQuoteMessage.getFingerPrintOfParent():beQuoteMessage.getFingerPrintOfProtocal());
            quoteMeta.setQuote_sender_uid(beQuoteMessage.getSenderId());
            String sendderNick = beQuoteMessage.getSenderDisplayName();
            // For one's own message the local profile nickname replaces the stored display name,
            // and with no local user the display name is kept. Unlike getQuoteNick, the group
            // nickname is not used here even in group chats.
            if(beQuoteMessage.isOutgoing()) {
                UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
                if(localUser != null) {
                    sendderNick = localUser.getNickname();
                }
            }
            quoteMeta.setQuote_sender_nick(sendderNick);
            // The raw text and type are sent, not the preview built in doQuote.
            quoteMeta.setQuote_content(beQuoteMessage.getText());
            quoteMeta.setQuote_type(beQuoteMessage.getMsgType());
        }
        return quoteMeta;
    }

    /**
     * 查找/返回“被引用消息”的发送者名字（需要考虑引用的是自己消息这种情况）。
     * @param chatType
     * @param quoteSenderId
     * @param quoteSenderNick
     * @return 出错或quoteSenderId为null时返回null
     */
    public static String getQuoteNick(Context c, int chatType, String toId, String quoteSenderId, String quoteSenderNick) {
        // A null sender id yields null, and doQuote then shows the content without a nick.
        if(quoteSenderId != null) {
            String sendderNick = quoteSenderNick;

            try {
                // For one's own message, chatType 2 uses the group nickname for toId and other
                // types use the local profile nickname. For other senders a friend's remark name
                // is used. A sender who is not a friend keeps quoteSenderNick. Any exception leads
                // to null.
                if(Message.isOutgoing(quoteSenderId)) {
                    if(chatType == 2) {
                        sendderNick = GroupsProvider.getMyNickNameInGroupEx(c, toId);
                    } else {
                        UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
                        if(localUser != null) {
                            sendderNick = localUser.getNickname();
                        }
                    }
                } else {
                    UserEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(quoteSenderId);
                    if(friendRee != null) {
                        sendderNick = friendRee.getNickNameWithRemark();
                    }
                }
                return sendderNick;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return null;
    }

}
