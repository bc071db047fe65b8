/*
 * Renders a chat conversation's messages into a ListView and handles taps on them, with subclasses
 * supplying the data and the send/resend actions. Row layouts are picked from the message type
 * plus direction through ChattingListItemTypeManager, so recycled views always match the holder
 * fields cached in their tag. Each inflated row gets its click listeners once, and every later
 * bind only repoints them to the current position. Voice playback state lives in
 * _currentVoicePlayingCME and is shared with a VoicePlayerWrapper; a scroll listener keeps
 * lastItemVisible so that selectionLastLine only jumps to new messages while the user is at the
 * bottom.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.chat_root.impl.VoicePlayerWrapper;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageHelper;
import com.selsatec.chat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.qrcode.utils.QRCodeScheme;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observer;

/**
 * 聊天消息列表Adapter父类。
 * 作为chat和group包下子Adapter类的父类，定义了公用的部分
 * 方法和数据的行为封装。
 * 关于子Adapter类目前的作用由其父Adapter类的每个protected方法注释中有详细说明哦
 */
public abstract class AbstractChattingListAdapter extends AListAdapter2<Message>
{
    /**
     * Log tag shared by the adapter and its inner listener classes.
     */
    private final static String TAG = AbstractChattingListAdapter.class.getSimpleName();
    /** 当前chatting view对应的listview */
    protected ListView theListView = null;
    /**
     * Starts as true so that new messages scroll into view before any scroll callback has run;
     * only the scroll listener changes it afterwards, and without a ListView it stays true.
     */
    private boolean lastItemVisible = true;
    /**
     * Stays -1 until the constructor runs; click handling and read marking compare it with 0 and 1
     * for single chat and 2 for group chat, and any other value matches none of those branches.
     */
    protected int theChatType = -1;
    protected String theToId = null;
    /** 图片及语音的下载及异步加载支持类对象 */
    protected AsyncBitmapLoader asyncLoader = null;
    // 语音控制助手对象
    private VoicePlayerWrapper voicePlayerWrapper = null;
    // 当前正在播放的语音消息实体
    private Message _currentVoicePlayingCME = null;
    /** 传递给图片下载和语音播放的needDump参数 */
    private boolean needDump = false;

    /**
     * 构造方法。
     *
     * @param context 上下文
     * @param theListView 当前chatting view对应的listview
     */
    public AbstractChattingListAdapter(Activity context, ListView theListView, int chatType, String toId, boolean needDump)
    {
        super(context, -1);

        this.theListView = theListView;
        this.theChatType = chatType;
        this.theToId = toId;
        this.needDump = needDump;
        // The loader is rooted at the sent-picture directory, the same directory the image click
        // handler checks for a cached original.
        this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash());

        // The anonymous subclass stores the playing message in this adapter's field, so the
        // wrapper, setupPlayStatusForVoiceView and the click handler all read one shared value.
        this.voicePlayerWrapper = new VoicePlayerWrapper(context, this)
        {
            @Override
            protected Message getCurrentVoicePlayingCME() {
                return AbstractChattingListAdapter.this._currentVoicePlayingCME;
            }

            @Override
            protected void setCurrentVoicePlayingCME(Message currentVoicePlayingCME)
            {
                AbstractChattingListAdapter.this._currentVoicePlayingCME = currentVoicePlayingCME;
            }
        };
        // With no ListView there is no scroll tracking, so lastItemVisible stays true and
        // onScrollToBottom is never called.
        if(theListView != null) {
            theListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Bottom test example: 20 rows, first visible index 12, 8 visible gives 12 + 8
                    // == 20, so the last row is on screen; this fires on every onScroll call while
                    // the bottom is shown, so onScrollToBottom can run many times during one
                    // fling.
                    if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
                        setLastItemVisible(true);
                        onScrollToBottom();
                    }
                    else {
                        // Any state where the last row is off screen means the user is reading
                        // history, so selectionLastLine will not move the list.
                        setLastItemVisible(false);
                    }
                }
            });
        }
    }

    public boolean isLastItemVisible() {
        return lastItemVisible;
    }

    /**
     * Private so that only the scroll listener decides this flag.
     */
    private void setLastItemVisible(boolean lastItemVisible)
    {
        this.lastItemVisible = lastItemVisible;
    }

    /**
     * 用户的滚动导致滚动条一直到底部时哦，需回调此方法。
     */
    protected void onScrollToBottom()
    {
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type depends on both msgType and direction, so incoming and outgoing rows of one type
        // get separate recycle pools; the values must stay below getViewTypeCount or ListView
        // recycling fails.
        Message entity = getChattingDatas().get(position);
        return ChattingListItemTypeManager.getInstance().getItemViewType(entity.getMsgType(), entity.isOutgoing());
    }

    @Override
    public int getViewTypeCount()
    {
        return ChattingListItemTypeManager.getInstance().getViewTypeCount();
    }

    /**
     * 持有当前list数据model的一个管理类的方法。
     *
     * @return 返回ListView的ListData数据源
     * @see com.selsatec.android.widget.AListAdapter2#createListData()
     */
    @Override
    protected ArrayList<Message> createListData()
    {
        // The list given to the base class is the one held by the subclass's observable, so
        // getItem and getCount see the same items as getChattingDatas().
        return getChattingDatas().getDataList();
    }

    /**
     * 供子类实现的用于返回一个用于适应当前adapter的数据对象。
     *
     * @return 返回同步了model数据的View展示所需要的数据项Object，一般跟createListData()返回
     * 结果数据项类型相同。本方法必须通过各子类自行实现，父类将不实现。
     */
    protected abstract ArrayListObservable<Message> getChattingDatas();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Reads the same backing list that getItem uses, so position indexes match in both.
        final Message entity = getChattingDatas().get(position);
        int msgType = entity.getMsgType();
        boolean isOutgoing = entity.isOutgoing();

        ChattingListViewHolder viewHolder;

        if(convertView == null){
            // A recycled convertView always comes from the same view type, so its tag holds a
            // holder built for this layout; only fresh views need inflating and wiring.
            convertView = AbstractChattingListAdapterExt.inflateChattingListItemView(layoutInflater, msgType, isOutgoing);
            // Returns null when no layout exists for this type and direction.
            if(convertView == null){
                // 保护，不应该走到这里哦
                return null;
            }

            // 判断是否系统消息
            if(msgType == 90){
                // 创建对应的holder对象并初始化各UI组件引用
                viewHolder = new ChattingListViewHolder();
                // 时间栏位
                viewHolder.mvSendTime_v2020 = (TextView)convertView.findViewById(R.id.mv_sendtime2020);
                // System message rows only carry a time header and a text body, so no listeners
                // are attached.
                viewHolder.mvContent = (TextView)convertView.findViewById(R.id.mv_chatcontent);
            }
            // 判断是否为撤回消息
            else  if(msgType == 91){
                // 创建对应的holder对象并初始化各UI组件引用
                viewHolder = new ChattingListViewHolder();
                // 时间栏位
                viewHolder.mvSendTime_v2020 = (TextView)convertView.findViewById(R.id.mv_sendtime2020);
                // Revoked message rows use the same two views as system messages.
                viewHolder.mvContent = (TextView)convertView.findViewById(R.id.mv_chatcontent);
            }
            else {
                // 创建对应的holder对象并初始化各UI组件引用
                viewHolder = new ChattingListViewHolder();
                // Records the message type this holder's layout was built for.
                viewHolder.msgType = msgType;

                viewHolder.mvSendTime_v2020 = (TextView) convertView.findViewById(R.id.mv_sendtime2020);

                // Some layouts lack views such as the quote block or the failed-send icon;
                // findViewById then leaves those holder fields null, which is why later code
                // checks them.
                viewHolder.mvContentMainLayout = (ViewGroup) convertView.findViewById(R.id.mv_chatcontent_main_layout);
                viewHolder.mvContent = (TextView) convertView.findViewById(R.id.mv_chatcontent);
                viewHolder.mvContentIcon = (ImageView) convertView.findViewById(R.id.mv_chatcontent_icon);
                // 语音下面的描述
                viewHolder.mvContentDesc = (TextView) convertView.findViewById(R.id.mv_chatcontent_desc);

                viewHolder.mvChatSendFaild = (ImageView) convertView.findViewById(R.id.mv_chat_send_faild);
                viewHolder.mvUserHead = (ImageView) convertView.findViewById(R.id.mv_userhead);

                viewHolder.mvUserName = (TextView) convertView.findViewById(R.id.mv_username);

                // 引用消息内容体
                viewHolder.evQuoteLayout = convertView.findViewById(R.id.chatting_list_item_quote_ll);
                viewHolder.evQuoteContentTypeIcon = (ImageView) convertView.findViewById(R.id.mv_chatcontent_type_icon_forQuote);
                viewHolder.evQuoteContentIconLayout = convertView.findViewById(R.id.mv_chatcontent_icon_layout_forQuote);

                viewHolder.evSendstatusSencondaryLayout = convertView.findViewById(R.id.ev_sendstatus_sencondary_ll);
                viewHolder.evSendstatusSencondaryHintView = (TextView) convertView.findViewById(R.id.ev_sendstatus_sencondary_viewHint);

                viewHolder.evGiftRotateEfectView = (ImageView) convertView.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);

                // 显示联系人名片的uid
                viewHolder.ev_chatcontent_type_forContact = (TextView) convertView.findViewById(R.id.ev_chatcontent_type_forContact);

                viewHolder.evProgressBar = (ProgressBar) convertView.findViewById(R.id.ev_chatcontent_Progress);

                viewHolder.evUnreadDotView = (TextView) convertView.findViewById(R.id.ev_chatcontent_voiceUnredDotView);


                // * 消息主内容框布局点击监听器哦！
                final ContentOnClickListener mvChatcontentLayoutTouchListener = new ContentOnClickListener(false,
                        this.needDump);
                // Listeners are created once per inflated view and kept in the holder; each bind
                // only updates their position instead of allocating new listeners.
                viewHolder.mvContentMainLayout.setOnClickListener(mvChatcontentLayoutTouchListener);
                viewHolder.contentOnClickListener = mvChatcontentLayoutTouchListener;
                // The quote block only exists in some layouts, so its listener is optional.
                if(viewHolder.evQuoteLayout != null)
                {
                    // * 消息引用层话布局的点击监听器哦！
                    final ContentOnClickListener quote_mvChatcontentLayoutTouchListener = new ContentOnClickListener(true,
                            this.needDump);
                    viewHolder.evQuoteLayout.setOnClickListener(quote_mvChatcontentLayoutTouchListener);
                    viewHolder.quoteContentOnClickListener = quote_mvChatcontentLayoutTouchListener;
                }

                // 头像点击监听器
                final HeadIconOnClickListener mvUserheadTouchListener = new HeadIconOnClickListener();
                viewHolder.mvUserHead.setOnClickListener(mvUserheadTouchListener);
                viewHolder.headIconOnClickListener = mvUserheadTouchListener;

                if(viewHolder.mvChatSendFaild != null)
                {
                    // 消息已发送到界面，但未成功发送到对方或服务器的消息的红色感叹号图片按钮的
                    // 点击监听器
                    final SendFailedImageOnClickListener mvChatSendFaild = new SendFailedImageOnClickListener();
                    viewHolder.mvChatSendFaild.setOnClickListener(mvChatSendFaild);
                    viewHolder.sendFialedOnClickListener = mvChatSendFaild;
                }
            }
            // The tag carries the holder so recycled views skip every findViewById lookup.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ChattingListViewHolder) convertView.getTag();
        }

        // 判断是否系统消息
        if(msgType == 90){
            // The time header text is always set, but it is shown only when isShowTopTime() is
            // true.
            viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
            viewHolder.mvSendTime_v2020.setVisibility(entity.isShowTopTime()?View.VISIBLE:View.GONE);

            // System messages show their text as stored.
            viewHolder.mvContent.setText(entity.getText());
        }
        else if(msgType == 91){
            viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
            viewHolder.mvSendTime_v2020.setVisibility(entity.isShowTopTime()?View.VISIBLE:View.GONE);

            // 【IMPORTENT】此用法下，撤回的消息体为JSON格式哦！
            viewHolder.mvContent.setText(MessageExt.getMessageContentPreviewForRevoked(context,
                    RevokedMeta.fromJSON(entity.getText())));
        }
        else {
            // 设置监听器
            // * 消息主内容框布局点击监听器哦！
            ContentOnClickListener mvChatcontentLayoutTouchListener = (ContentOnClickListener) viewHolder.contentOnClickListener;
            // A recycled row still has listeners bound to its old position; repointing them here
            // makes taps act on the message this row now displays.
            mvChatcontentLayoutTouchListener.setPosition(position);
            if(viewHolder.evQuoteLayout != null)
            {
                // * 消息引用层话布局的点击监听器哦！
                ContentOnClickListener quote_mvChatcontentLayoutTouchListener = (ContentOnClickListener) viewHolder.quoteContentOnClickListener;
                quote_mvChatcontentLayoutTouchListener.setPosition(position);
            }
            // 头像点击监听器
            HeadIconOnClickListener mvUserheadTouchListener = (HeadIconOnClickListener) viewHolder.headIconOnClickListener;
            mvUserheadTouchListener.setPosition(position);
            if(viewHolder.mvChatSendFaild != null)
            {
                // 消息已发送到界面，但未成功发送到对方或服务器的消息的红色感叹号图片按钮的
                // 点击监听器
                SendFailedImageOnClickListener mvChatSendFaild = (SendFailedImageOnClickListener) viewHolder.sendFialedOnClickListener;
                mvChatSendFaild.setPosition(position);
            }

            // 是否显示消息发送时间
            viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
            viewHolder.mvSendTime_v2020.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

            // 显示用户名
            if(entity.isOutgoing())
                viewHolder.mvUserName.setVisibility(View.GONE);
            else
            {
                // Sender names show only for incoming messages when the subclass turns on
                // isShowNickName and the name is not blank; by default it returns false, so names
                // stay hidden.
                if(this.isShowNickName() && !CommonUtils.isStringEmpty(entity.getSenderDisplayName(), true))
                {
                    viewHolder.mvUserName.setVisibility(View.VISIBLE);
                    viewHolder.mvUserName.setText(entity.getSenderDisplayName());
                }
                else
                    viewHolder.mvUserName.setVisibility(View.GONE);
            }

            // Each helper checks direction and type on its own, so all three run for every row and
            // do nothing when they do not apply.
            setupSendStatusForGetView(entity, viewHolder.mvChatSendFaild);
            setupPlayStatusForVoiceView(entity, viewHolder.mvContentIcon);
            setupDownloadStatusForVoiceView(entity, viewHolder.evProgressBar);

            // 首先给未读指示view赋正确的初始值
            if(!isOutgoing && entity.getMsgType() == 2)
                viewHolder.evUnreadDotView.setVisibility(entity.isUnread() ? View.VISIBLE : View.GONE);
            // 设置聊天内容
            AbstractChattingListAdapterExt.setChatMessageItemContentValue(context, this, viewHolder
                    , theChatType, theToId, entity.getText(), entity.getMsgType(), asyncLoader
                    , entity.isOutgoing(), entity);

            // Outgoing image (1) and voice (2) messages get an upload status; the observer passed
            // in fires the real send through sendImageOrVoiceMessageAsyncImpl once the upload
            // finishes.
            if(isOutgoing && (entity.getMsgType() == 1 || entity.getMsgType() == 2))
                AbstractChattingListAdapterExt.processImageOrVoiceMessageOfSentForGetView(context, entity
                        , viewHolder.evSendstatusSencondaryLayout
                        , viewHolder.evSendstatusSencondaryHintView
                        , this.createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType())
                        , entity.getMsgType());

            // Outgoing big-file messages (5) get their own sending-state binding.
            if(isOutgoing && (entity.getMsgType() == 5))
                AbstractChattingListAdapterExt.processBigFileMessageOfSentForGetView(entity, viewHolder);

            // Outgoing short-video messages (6) get their own sending-state binding.
            if(isOutgoing && (entity.getMsgType() == 6))
                AbstractChattingListAdapterExt.processShortVideoMessageOfSentForGetView(entity, viewHolder);

            // 设置头像
            setupHeadIconForGetView(entity, viewHolder.mvUserHead);

            // 礼物消息需要启动动画
            if(!isOutgoing && entity.getMsgType() == 3)
            {
                // Incoming gift messages (3) rotate; the view's background must be an
                // AnimationDrawable, or this cast throws.
                AnimationDrawable giftRlotanimation = (AnimationDrawable) viewHolder.evGiftRotateEfectView.getBackground();
                giftRlotanimation.start();
            }

            // Rows flagged for a one-time highlight are passed to WidgetUtils along with the
            // message.
            if(entity.isHighlightOnce())
                WidgetUtils.highlightOnceMessageItem(entity, convertView);
        }

        // System and revoked rows skip all listener, avatar and status binding.
        return convertView;
    }

    /**
     * 设置语音消息播放状态控件的逻辑处理哦！
     * @param entity
     * @param viewPlayStatus
     */
    protected void setupPlayStatusForVoiceView(Message entity, ImageView viewPlayStatus)
    {
        // Only voice messages (2) are touched; for other types the icon keeps what the content
        // binding set.
        boolean isOutgoing = entity.isOutgoing();
        if(entity.getMsgType() == 2)
        {
            // The playing check uses the shared current-playing message, so after a scroll only
            // the row showing that message gets the animation.
            if(voicePlayerWrapper.isEntityVoicePlaying(entity))
            {
                int playAnim_resId = 0;
                if(isOutgoing)
                    playAnim_resId = R.drawable.chatting_voice_playing_anim_r;
                else
                    playAnim_resId = R.drawable.chatting_voice_playing_anim_l;
                if(playAnim_resId != 0)
                {
                    viewPlayStatus.setImageResource(playAnim_resId);
                    // The playing resources must be animation lists, since the drawable is cast to
                    // AnimationDrawable and started.
                    AnimationDrawable ad = (AnimationDrawable)viewPlayStatus.getDrawable();
                    ad.start();
                }
            }
            else
            {
                int normal_resId = 0;
                if(isOutgoing)
                    normal_resId = R.drawable.chatting_voice_normal_r;
                else
                    normal_resId = R.drawable.chatting_voice_normal_l;
                // A non-playing row gets the static icon, which also stops a recycled row from
                // showing a stale animation.
                viewPlayStatus.setImageResource(normal_resId);
            }
        }
    }

    /**
     * 设置语音消息的下载状态控件的逻辑处理哦！
     * @param entity
     * @param viewProgressBar
     */
    protected void setupDownloadStatusForVoiceView(Message entity, ProgressBar viewProgressBar)
    {
        // Only incoming voice messages have a download bar.
        if(!entity.isOutgoing() && entity.getMsgType() == 2)
        {
            // Status 1 shows the bar with the current progress; 0, 2 and 3 hide it; any other
            // value leaves the visibility as it was, which on a recycled row is the previous
            // message's state.
            int progressStatus = entity.getDownloadStatus().getStatus();

            switch (progressStatus)
            {
                case 0:
                case 2:
                case 3:
                {
                    viewProgressBar.setVisibility(View.GONE);
                    break;
                }
                case 1:
                {
                    viewProgressBar.setVisibility(View.VISIBLE);
                    viewProgressBar.setProgress(entity.getDownloadStatus().getProgress());
                    break;
                }
            }
        }
    }

    /**
     * 图片或语音上传成功后的观察者哦！
     * @param msgType
     */
    protected Observer createObserverForImageOrVoiceUploadProcessOK(final int msgType)
    {
        // The observer expects data as an Object[] whose index 0 is the uploaded file name and
        // index 1 the fingerprint; it then sends with sendConfirmFromServer set to true.
        return (observable, data) -> {
            Object[] dateFromSrc = (Object[])data;
            String imageOrVoiceFileName = (String)dateFromSrc[0];
            String fingerPring = (String)dateFromSrc[1];

            sendImageOrVoiceMessageAsyncImpl(msgType, true, imageOrVoiceFileName, fingerPring);
        };
    }

    /**
     * 设置发送状态控件的逻辑处理哦！
     * @param entity
     * @param viewSendFaild
     */
    protected void setupSendStatusForGetView(Message entity, ImageView viewSendFaild)
    {
        // 是否显示消息发送状态(只对自己发出的消息有效)
        if(entity.isOutgoing())
        {
            // 查看改的sendstatus
            int sendStatus = entity.getSendStatus();
            // Send status 2 shows the error icon, 1 hides the icon, and any other value shows the
            // loading image.
            if (sendStatus == 2) {
                viewSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                viewSendFaild.setVisibility(View.VISIBLE);
            } else if (sendStatus == 1) {
                viewSendFaild.setImageDrawable(null);
                viewSendFaild.setVisibility(View.GONE);
            } else {
                viewSendFaild.setImageResource(R.drawable.common_loading_small1);
                viewSendFaild.setVisibility(View.VISIBLE);
            }

            // Only a drawable that is an AnimationDrawable is started; in the hidden case the
            // drawable was set to null, so nothing runs.
            if(viewSendFaild.getDrawable() != null && viewSendFaild.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) viewSendFaild.getDrawable();
                ad.start();
            }
        }
    }

    /**
     * 设置头像的逻辑处理哦！
     * @param entity
     * @param viewHead
     */
    protected void setupHeadIconForGetView(Message entity, ImageView viewHead)
    {
        // A layout without an avatar view is skipped.
        if(viewHead == null)
            return;

        // Clearing the Glide request first stops a slow load for the row's previous sender from
        // landing on this recycled view after the placeholder is set.
        Glide.with(context).clear(viewHead);
        viewHead.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);

        // The avatar is always keyed by the sender id, even for outgoing messages, while the file
        // name comes from one of the three sources below.
        final String uid = entity.getSenderId();
        boolean dontDiskCache = false;
        String avatarFileName = null;
        // Outgoing messages use the local user's avatar; incoming ones use the friend list, and
        // for non-friends a file name cached in the alarms provider's extra field, loaded without
        // disk cache so later changes show up.
        if(entity.isOutgoing()){
            UserEntity u = MyApplication.getInstance2().getIMClientManager()
                    .getLocalUserInfo();
            if(u != null)
                avatarFileName = u.getUserAvatarFileName();
        }
        else {
            UserEntity u = MyApplication.getInstance2().getIMClientManager()
                    .getFriendsListProvider().getFriendInfoByUid2(uid);
            if(u != null)
                avatarFileName = u.getUserAvatarFileName();
            else {
                // 非好友时从alarms的扩展字段中取临时缓存的头像地址哦
                avatarFileName = MyApplication.getInstance2().getIMClientManager()
                        .getAlarmsProvider()
                        .getExtra1String(8, uid);
                // 此头像不要进行磁盘缓存，这样才能适合陌生人头像的正常更新
                dontDiskCache = true;
            }
        }

        // Both lookups may leave avatarFileName null; the placeholder drawable is passed for that
        // case as well.
        ImageCacheLoader.loadAvatarImgWithGlide(getContext(), uid,
                avatarFileName, viewHead, 20
                , R.drawable.default_avatar_for_chattingui_40_3x
                , dontDiskCache, false);
    }

    /**
     * 如果列表可见且未滚动往回查看消息的情况下，有消息
     * 加入时要滚动列表以便显示刚收到的新消息。
     */
    protected void selectionLastLine()
    {
        // 若user当下看的是历史消息，列表就不该跳到最后一条哦，否则产品逻辑感觉不好
        if(isLastItemVisible())
        {
            // 滚动到最后一条（以便显示最新接收到的消息）
            showLastItem();
        }
    }

    public void showLastItem()
    {
        // Jumps to the last row; there is no null check on theListView here, unlike the
        // constructor, so this needs an adapter built with a list view.
        theListView.setSelection(theListView.getCount() - 1);
    }

    /**
     * 点击音视频通话记录消息时调用，默认什么也不做，供子类重写。
     * @param vrm 音视频通话记录
     */
    protected void onClickVoipRecordImpl(VoipRecordMeta vrm)
    {
        // Default for call-record taps only logs a warning; subclasses override it to act.
        Log.w(TAG, "请子类实现本方法，默认什么也不做！");
    }

    public void forParentDestraoy()
    {
        // Releases the voice player; the hosting screen calls this on teardown, and the adapter
        // should not play voice afterwards.
        this.voicePlayerWrapper.release();
    }

    public void notifyDataSetChangedNotSelectLastLine()
    {
        // This method and the override below both only call the base notifyDataSetChanged;
        // scrolling to the newest row happens only through selectionLastLine or showLastItem.
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    /**
     * 子类需实现此方法，以便能处理消息的重发！
     * @param entity 在失败icon上点击重发时消息对应的实体对象
     */
    protected abstract void reSendImpl(Message entity);

    /**
     * 发送语音或图片，供子类实现哦
     * @param msgType
     * @param sendConfirmFromServer
     * @param fileName
     * @param fingerPring
     */
    protected abstract void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean sendConfirmFromServer, String fileName, String fingerPring);

    /** 发送失败图标icon的点击监听器 */
    private class SendFailedImageOnClickListener implements View.OnClickListener
    {
        /**
         * Row index of the bound message, rewritten by getView on every bind.
         */
        private int position = 0;
        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // The entity can be null, so that case is logged and the resend is dropped.
            final Message entity = (Message)getItem(position);

            if(entity != null)
            {
                // 仅仅自己发出的消息允许点击重发
                if(entity.isOutgoing())
                {
                    // Resend runs only after the user confirms; cancel closes the dialog and does
                    // nothing else.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
                            .setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
                            .setPositiveButton(context.getResources().getString(R.string.general_ok)
                                    , (dialog, which) -> {
                                reSendImpl(entity);
                            })
                            .setNegativeButton(context.getResources().getString(R.string.general_cancel), null)
                            .show();
                }
            }
            else
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
        }
    }

    /** 用户点击聊天中的头像监听器，如果是自己则跳往个人信息界面，否则跳往显示朋友详细信息界面！ */
    private class HeadIconOnClickListener implements View.OnClickListener
    {
        private int position = 0;
        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // The entity is looked up by the position set on the last bind.
            Message entity = (Message)getItem(position);

            // 如果点击的是自己
            if(entity.isOutgoing())
            {
                // Tapping one's own avatar opens UserActivity; other avatars open the sender's
                // info screen, which needs the context to be an Activity.
                Intent intent = new Intent(context, UserActivity.class);
                context.startActivity(intent);
            }
            // 如果点击的是好友的头像时
            else
            {
                QueryFriendInfo.gotoWatchUserInfo(context, entity.getSenderId(), null);
            }
        }
    }

    /** 聊天内容区域的点击监听器 */
    private class ContentOnClickListener implements View.OnClickListener
    {
        /**
         * position changes with each bind; clickedTheQuote and needDump are fixed when the
         * listener is created.
         */
        private int position = 0;
        private boolean needDump = false;
        private boolean clickedTheQuote = false;

        public ContentOnClickListener(boolean clickedTheQuote, boolean needDump)
        {
            this.clickedTheQuote = clickedTheQuote;
            this.needDump = needDump;
        }
        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            Message entity = (Message)getItem(position);

            // 如果点击的是引用，且被引用的原消息已被撤回，则不允许查看
            if(clickedTheQuote)
            {
                // Quote status 1 means the quoted original was revoked, so a dialog is shown and
                // nothing opens.
                if(entity.getQuote_status() == 1)
                {
                    WidgetUtils.showWithDialog(context,
                            context.getResources().getString(R.string.general_prompt), "原消息已被撤回，无法查看！");
                    return;
                }
            }

            // For quote taps the type and payload come from the quote fields, so the same branches
            // below handle both the message and its quote.
            int msgType = clickedTheQuote?entity.getQuote_type():entity.getMsgType();

            // --------------------------- 图象消息
            if(msgType == 1)
            {
                // Image payload is the file name, taken from the quote content or the message
                // text.
                String imageFileName = clickedTheQuote?entity.getQuote_content():entity.getText();
                // 非引用消息时才传入toId，引用消息时传null
                if(imageFileName != null)
                {
                    File theCachedImageFile = new File(SendImageHelper.getSendPicSavedDirHasSlash() + imageFileName);
                    // The canonical-path check rejects names that resolve outside the picture
                    // directory, such as "../x.jpg", before the name is used.
                    if(!isInsideDir(SendImageHelper.getSendPicSavedDirHasSlash(), theCachedImageFile))
                    {
                        Log.w(TAG, "图片文件名无效："+imageFileName);
                        return;
                    }
                    // 原图已缓存，则直接取缓存
                    if (theCachedImageFile.exists()) {
                        // A cached original opens from disk; quote taps pass null instead of
                        // theToId.
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context, theCachedImageFile.getAbsolutePath(), clickedTheQuote ? null : theToId, entity));
                    }
                    // 未缓存，则取原图url地址真正加载原图
                    else {
                        // If nothing is cached, the viewer gets the download URL plus the
                        // directory to save the original into.
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(context,
                                SendImageHelper.getImageDownloadURL(context, imageFileName, needDump)
                                , SendImageHelper.getSendPicSavedDir(), clickedTheQuote ? null : theToId, entity));
                    }
                }
            }

            // --------------------------- 语音消息
            else if(msgType == 2)
            {
                // 非引用消息，就是自己的消息体哦
                Message beQuoteEntity = null;
                // A quoted voice has no local payload, so the original is looked up by
                // fingerprint: the messages provider for chat types 0 and 1, and the groups
                // provider by parent fingerprint for type 2; any other type leaves it null.
                if(clickedTheQuote)
                {
                    // 单聊
                    if(theChatType == 0 || theChatType == 1)
                    {
                        // 根据原消息的fp值来找到消息实体
                        beQuoteEntity = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().findMessageByFingerPrint(theToId, entity.getQuote_fp());
                    }
                    // 群聊
                    else if(theChatType == 2)
                    {
                        // 群聊时，需要根据原消息的fp值来找到消息实体
                        beQuoteEntity = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().findMessageByParentFingerPrint(theToId, entity.getQuote_fp());
                    }

                    // 找不到可能被删除了哦
                    if(beQuoteEntity == null){
                        // No original found, so the user is told it may have been deleted.
                        WidgetUtils.showWithDialog(context,
                                context.getResources().getString(R.string.general_prompt), "原语音消息内容已不存在（可能被删除），无法查看！");
                        return;
                    }
                }

                // 如果当前语音正在播放，则本次点击是要停止播放
                if(voicePlayerWrapper.isEntityVoicePlaying(clickedTheQuote?beQuoteEntity:entity))
                {
                    // 停止播放语音
                    voicePlayerWrapper.stopVoice();
                    // Tapping the voice that is playing stops it and returns, so taps toggle
                    // playback.
                    return;
                }

                // 设置播放状态，即：把正确的message实体置为播放状态哦
                voicePlayerWrapper.setPlayingStatus(clickedTheQuote?beQuoteEntity:entity, true);
                // 播放语音
                boolean playSucess = voicePlayerWrapper.playVoice(clickedTheQuote?beQuoteEntity:entity, needDump);
                // The playing status is set before playVoice, so a failed start must clear it or
                // the row would keep animating.
                if(!playSucess)
                    // 停止播放状态（ps：播放失败的情况下都视为没播放没问题）
                    voicePlayerWrapper.clearPlayingStatus(true);

                // Only the tapped message itself is marked read; playing a quoted voice leaves
                // read state alone.
                if(!clickedTheQuote)
                    doMessageRead(entity);
            }

            // --------------------------- 大文件消息
            else if(msgType == 5)
            {
                // The cast expects a FileMeta payload; it runs outside the try block, so a
                // mismatched payload throws from onClick.
                FileMeta fm = clickedTheQuote?
                        (FileMeta) entity.getQuoteContentObject()
                        :(FileMeta)entity.getTextObject();

                if (fm != null)
                {

                    try {
                        String fileName = fm.getFileName();
                        String fileMd5 = fm.getFileMd5();
                        long fileLen = fm.getFileLength();
                        String filePath = fm.getFilePath();
                        String fileDir = null;

                        // File path: an own sent file where it was sent from, any other file under
                        // ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + file name.
                        Log.w(TAG, "getQuote_content1="+entity.getQuote_content()+", filePath="+filePath);
                        // Only the path of an own sent message is taken from the meta; quotes and
                        // received files are looked for in the received-file directory by name.
                        boolean useSavedDir = clickedTheQuote || !entity.isOutgoing() || CommonUtils.isStringEmpty(filePath, true);
                        if(useSavedDir)
                            filePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash()+fm.getFileName();
                        Log.w(TAG, "getQuote_content2="+entity.getQuote_content()+", filePath="+filePath);

                        // 绝对路径指向的文件
                        File f = new File(filePath);
                        // Rejects file names whose canonical path leaves the received-file
                        // directory.
                        if(useSavedDir && !isInsideDir(ReceivedFileHelper.getReceivedFileSavedDirHasSlash(), f))
                        {
                            Log.w(TAG, "文件名无效："+fileName);
                            return;
                        }
                        // The viewer gets the parent directory of the resolved path rather than
                        // the path itself.
                        fileDir = f.getParentFile().getAbsolutePath();

                        // Downloading is always allowed from this screen.
                        boolean canDownload = true;

                        Intent it = com.selsatec.chat.utils.IntentFactory.createBigFileViewerIntent(context, fileName, fileDir, fileMd5, fileLen, canDownload);

                        context.startActivity(it);
                    }catch (Exception e){
                        // Any exception while building or starting the viewer is logged and the
                        // tap is ignored.
                        Log.w(TAG, e);
                    }
                }
            }

            // --------------------------- 短视频消息
            else if(msgType == 6)
            {
                FileMeta fm = clickedTheQuote?
                        (FileMeta) entity.getQuoteContentObject()
                        :(FileMeta)entity.getTextObject();

                if (fm != null)
                {
                    try {
                        String fileName = fm.getFileName();
                        String fileMd5 = fm.getFileMd5();
                        long fileLen = fm.getFileLength();
                        String filePath = fm.getFilePath();

                        // 短视频使用自己的本地保存目录
                        boolean useSavedDir = clickedTheQuote || !entity.isOutgoing() || CommonUtils.isStringEmpty(filePath, true);
                        // Quotes, incoming videos and a blank filePath fall back to the short-video
                        // directory plus the file name; an own sent video's filePath is used as is,
                        // and the directory check below applies only in the fallback case.
                        if(useSavedDir)
                            filePath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fm.getFileName();


                        File f = new File(filePath);
                        if(useSavedDir && !isInsideDir(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash(), f))
                        {
                            Log.w(TAG, "视频文件名无效："+fileName);
                            return;
                        }
                        String fileDir = f.getParentFile().getAbsolutePath();
                        // 视频文件已经存在，可直接开启视频播放哦
                        if(f.exists() && f.length() == fileLen)
                        {
                            // Plays locally only if the file exists with exactly the expected
                            // size; for example, fileLen 1048576 with 500000 bytes on disk goes to
                            // the download branch.
                            Log.d(TAG, "点击的视频文件："+fileName+"已经存在，直接播放之！");

                            context.startActivity(IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath, clickedTheQuote?null:theToId, entity));
                        }
                        // 视频文件不存在不完整总之是木有，就得去下载哦
                        else
                        {
                            Log.d(TAG, "点击的视频文件："+fileName+"不存在或不完整，播放前可能需要下载哦。。。");

                            // The download URL is built from the file name and MD5, and fileDir
                            // tells the player where to store the result.
                            String url = ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5);
                            Intent playIntent = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context, url, fileDir, clickedTheQuote?null:theToId, entity);

                            context.startActivity(playIntent);
                        }
                    }catch (Exception e){
                        // Failures while resolving or launching the player are logged and the tap
                        // is ignored.
                        Log.w(TAG, e);
                    }
                }
            }

            // --------------------------- 联系人名片消息
            else if(msgType == 7)
            {
                // Card type 0 opens a user's info; any other type builds a join-group string from
                // the card's uid and the message sender and opens the join screen.
                ContactMeta cm = clickedTheQuote?
                        (ContactMeta) entity.getQuoteContentObject()
                        :(ContactMeta)entity.getTextObject();

                if (cm != null)
                {
                    // 点击显示个人信息
                    if (cm.getType() == 0) {
                        QueryFriendInfo.gotoWatchUserInfo(context, cm.getUid(),null);
                    } else {
                        String value = QRCodeScheme.constructJoinGroupCodeSubStr(cm.getUid(), entity.getSenderId());
                        context.startActivity(com.selsatec.chat.utils.IntentFactory.createJoinGroupIntent(context, value, JoinGroupActivity.JOIN_BY_GROUP_CONTACT));
                    }
                }
            }

            // --------------------------- 位置消息
		    else if(msgType == 8)
            {
                // Location taps open the map viewer only when the payload parsed to a
                // LocationMeta.
                LocationMeta lm = clickedTheQuote?
                        (LocationMeta) entity.getQuoteContentObject()
                        :(LocationMeta)entity.getTextObject();

                if(lm != null)
                    context.startActivity(com.selsatec.chat.utils.IntentFactory.createViewLocationActivityIntent(context, lm));
		    }

            // --------------------------- 音视频消息（聊天记录）
            else if(msgType == 9)
            {
                // Call-record taps go to onClickVoipRecordImpl, which subclasses override.
                VoipRecordMeta vrm = clickedTheQuote?
                        (VoipRecordMeta) entity.getQuoteContentObject()
                        :(VoipRecordMeta)entity.getTextObject();
                if (vrm != null) {
                    onClickVoipRecordImpl(vrm);
                }
            }

            // --------------------------- 引用的文本消息
            else if(msgType == 0 && clickedTheQuote && !CommonUtils.isStringEmpty(entity.getQuote_content()))
            {
                // 只有被引用时消息且不为空时才显示内容对话框哦
                SpannableString ss = EmojiUtil.replaceEmoticons(context, entity.getQuote_content(),
                        50, 50, 0);
                // Only quoted text gets a dialog, with emoticons drawn at 50 by 50; taps on plain
                // text messages do nothing.
                WidgetUtils.showWithDialog(context, "被引用的消息内容", ss);
            }
        }

        /**
         * 将被点击的语音消息标记为已读。
         * @param entity 被点击的语音消息的Message实体
         */
        private void doMessageRead(Message entity)
        {
            // Already-read messages are skipped, so repeat taps do no database work.
            if (entity.isUnread())
            {
                Log.i(TAG, "正在对语音消息 "+ entity.getFingerPrintOfProtocal() +" 进行未读标识的处理。。。");
                int alarmType = -1;
                // 判断 列表中最后一条数据 是否为这条语音消息的item
                // 若是，则更新对应alarm的语音未读数至缓存中
                if(isLastItem(this.position))
                {
                    // The alarm type depends on the chat type; a chat type outside 0, 1 and 2
                    // leaves -1.
                    if(theChatType == 1)        alarmType = 8;
                    else if(theChatType == 0)   alarmType = 4;
                    else if(theChatType == 2)   alarmType = 9;

                    // The alarm's voice-unread flag is cleared only when the tapped row is the
                    // list's last item, per isLastItem.
                    MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
                            .setVoiceMsgUnread(context, false, alarmType, theToId);
                }

                // 更新此条语音消息的未读状态至数据库中
                MessagesProvider.getMessageProiderInstance(theChatType)
                        .updateUnread(context, entity, false);
                // Redraws without moving the list so the unread dot disappears where the user is
                // reading.
                notifyDataSetChangedNotSelectLastLine();
            }
        }
    }

    /**
     * 判断文件是否位于指定目录之下。
     */
    private static boolean isInsideDir(String dir, File f)
    {
        try {
            // Canonical paths resolve "." and ".." segments, so a name that climbs out of the
            // directory is caught; a canonicalization IOException counts as outside.
            String base = new File(dir).getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator stops sibling paths from matching: with base "/a/img",
            // "/a/img2/x" fails because it does not start with "/a/img/"; the base path itself
            // also fails.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 供子类实现：是否需要在聊天里显示昵称
     */
    protected boolean isShowNickName()
    {
        // Default hides incoming sender names; subclasses override it to return true.
        return false;
    }
}
