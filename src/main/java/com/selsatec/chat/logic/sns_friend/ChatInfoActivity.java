/*
 * Shows the settings page for one one-to-one chat, identified by a uid and a nickname read from
 * the launching intent. On every resume it rereads the friend roster and the alarm store to fill
 * in the nickname, guest marker, mute and pin switches and the avatar, and it finishes at once if
 * either intent value is missing. The switches write straight back to preferences and the alarm
 * store. They use alarm type 4 when the uid is in the roster and 8 otherwise, and clearing history
 * makes the same choice. The static helpers clear a conversation on a background task and open
 * message-history search, and other screens can call them too.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.search.content.MsgSummaryContent;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

/**
 * 聊天信息页面.
 */
public class ChatInfoActivity extends ActivityRoot {
    private static String TAG = ChatInfoActivity.class.getSimpleName();
    private TextView viewNickname = null;
    private ImageView viewAvadar = null;
    private TextView viewGuestFlag = null;
    private Button btnClickMsgTone = null;
    private Button btnClickAlwaysTop = null;
    private CheckBox msgToneChkBox = null;
    private CheckBox alwaysTopChkBox = null;
    private ImageView btnCreateGroup = null;
    private Button btnSearchHistory = null;
    private Button btnClearHistory = null;
    private Button btnUserInfo = null;

    //页面的数据来源
    private String uidFromIntent = null;
    /**
     * Both fields are set only by initDataFromIntent. refreshToView treats either one being null
     * as invalid input and closes the page.
     */
    private String nicknameFromIntent = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh runs on every resume, not only on create, so data changed while another screen
        // was open shows up on return.
        refreshToView();
        refreshAvatarView();
    }

    @Override
    protected void initDataFromIntent() {
        // The parsed list is read by position: index 0 is the uid and index 1 is the nickname. A
        // list with fewer than two items would throw here.
        ArrayList<String> intentDatas = IntentFactory.parseChatInfoIntent(getIntent());
        this.uidFromIntent = intentDatas.get(0);
        this.nicknameFromIntent = intentDatas.get(1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.sns_chat_info_activity_titleBar;

        setContentView(R.layout.sns_chat_info_activity);
        AboutActivity.setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());

        this.viewNickname = (TextView)this.findViewById(R.id.sns_chat_info_activity_nickNameView);
        this.viewAvadar = (ImageView)this.findViewById(R.id.sns_chat_info_activity_adavarImageView);
        this.viewGuestFlag = (TextView)this.findViewById(R.id.sns_chat_info_activity_guestFlagView);

        this.btnSearchHistory = (Button)this.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
        this.btnClearHistory = (Button)this.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);
        this.btnCreateGroup = (ImageView)this.findViewById(R.id.sns_chat_info_activity_createGroupImageView);
        this.btnUserInfo = (Button)this.findViewById(R.id.sns_chat_info_activity_userInfoBtn);
        this.btnClickMsgTone = (Button)this.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
        this.msgToneChkBox = (CheckBox)this.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
        this.btnClickAlwaysTop = (Button)this.findViewById(R.id.sns_chat_info_activity_topBtn);
        this.alwaysTopChkBox = (CheckBox)this.findViewById(R.id.sns_chat_info_activity_top_switch);

        this.setTitle("聊天信息");
    }

    @Override
    protected void initListeners() {
        // Tapping the avatar opens the same profile page as the user-info button further down.
        viewAvadar.setOnClickListener(v -> QueryFriendInfo.gotoWatchUserInfo(ChatInfoActivity.this.self(), uidFromIntent, null));

        // The row button only flips the checkbox. The change listener below does the saving, so a
        // tap on the row and a tap on the switch take the same path.
        btnClickMsgTone.setOnClickListener(v -> msgToneChkBox.setChecked(!msgToneChkBox.isChecked()));

        msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The checkbox means do-not-disturb, so the value is stored inverted: checked saves
            // tone-open as false. refreshToView reads it back with the same inversion, so a stored
            // open=true shows as an unchecked switch.
            boolean newFlag = !isChecked;
            PreferencesToolkits.setChatMsgToneOpen(ChatInfoActivity.this.self(), newFlag, uidFromIntent);
        });
        btnClickAlwaysTop.setOnClickListener(v -> alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked()));

        // The pin is stored under type 4 when the uid is in the roster and 8 otherwise, keyed by
        // uid, along with the nickname currently displayed. isFriend() is asked on each toggle, so
        // a roster change since the page opened is picked up.
        alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> AlarmsProvider.doSetAlwaysTopNow(ChatInfoActivity.this.self(), isChecked,
                isFriend() ? 4 : 8, uidFromIntent, viewNickname.getText().toString()));

        btnCreateGroup.setOnClickListener(v -> doCreateGroup());

        btnClearHistory.setOnClickListener(v -> doClearHistory());

        // Search from this page always passes chat type 0 together with the peer uid.
        btnSearchHistory.setOnClickListener(v -> ChatInfoActivity.searhHistory(ChatInfoActivity.this.self(), 0, uidFromIntent));

        btnUserInfo.setOnClickListener(v -> QueryFriendInfo.gotoWatchUserInfo(ChatInfoActivity.this.self(), uidFromIntent, null));
    }

    protected void refreshToView() {
        // Without a uid or nickname the page cannot work. An error dialog is shown, the values are
        // logged, and the activity finishes once the dialog is confirmed; no view is touched.
        if (this.uidFromIntent == null || this.nicknameFromIntent == null) {
            new AlertDialog.Builder(this).setTitle($$(R.string.general_error)).setMessage($$(R.string.general_invalid_data))
                    .setPositiveButton($$(R.string.general_ok), (dialog, which) -> finish()).setCancelable(false).show();

            Log.w(TAG, "无效的数据："
                    + ("uidFromIntent=" + uidFromIntent
                    + ", nicknameFromIntent=" + nicknameFromIntent));

            return;
        }

        //好友数据
        UserEntity friendInfo = getFriendInfo();
        // A null from getFriendInfo, including one caused by a lookup exception, makes the user
        // count as a non-friend for the rest of this refresh.
        boolean isFriend = friendInfo != null;
        String userAvatarFileName = null;
        // The nickname defaults to the one from the intent. Only for friends is it replaced by the
        // roster name with remark.
        String userNickName = this.nicknameFromIntent;
        if(isFriend) {
            userAvatarFileName = friendInfo.getUserAvatarFileName();
            userNickName = friendInfo.getNickNameWithRemark();
            this.viewGuestFlag.setVisibility(View.GONE);
        }
        // 还未建立好友的临时聊天对象
        else {
            userAvatarFileName = this.imc().getAlarmsProvider().getExtra1String(8, this.uidFromIntent);
            // The guest marker shows for every non-friend except a uid that ToolKits.isSystemAdmin
            // accepts.
            this.viewGuestFlag.setVisibility(ToolKits.isSystemAdmin(this.uidFromIntent) ? View.GONE : View.VISIBLE);
        }

        //用户昵称
        this.viewNickname.setText(userNickName);
        //消息免打扰
        this.msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this
                , this.uidFromIntent));

        //置顶
        this.alwaysTopChkBox.setChecked(this.imc().getAlarmsProvider().isAlwaysTop4Single(this.uidFromIntent));
    }

    /**
     * Repeats the friend lookup to choose the avatar file name: from the roster entry for friends,
     * otherwise extra1 of the type-8 alarm for this uid.
     */
    private void refreshAvatarView() {
        //好友数据
        UserEntity friendInfo = getFriendInfo();
        boolean isFriend = friendInfo != null;
        String userAvatarFileName = null;
        if(isFriend) {
            userAvatarFileName = friendInfo.getUserAvatarFileName();
        }
        // 还未建立好友的临时聊天对象
        else {
            userAvatarFileName = this.imc().getAlarmsProvider().getExtra1String(8, this.uidFromIntent);
        }

        //用户头像：非好友时总是尝试加载
        if(!CommonUtils.isStringEmpty(userAvatarFileName) || !isFriend) {
            // The size 30 and the default drawable go to the loader. A friend with an empty avatar
            // file name skips loading entirely, so the image view keeps what it already shows.
            ImageCacheLoader.loadAvatarImgWithGlide(this, uidFromIntent, userAvatarFileName
                    , this.viewAvadar, 30, R.drawable.default_avatar_yuan_60_3x,false, false);
        }
    }

    /**
     * 找到本好友资料数据。
     *
     * @return null表示本用户资料没有找到
     */
    private UserEntity getFriendInfo() {
        try {
            // Any exception is logged and reported as null, so callers fall back to the non-friend
            // path instead of failing.
            return this.imc().getFriendsListProvider().getFriendInfoByUid2(this.uidFromIntent);
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /** 该用户是否在好友列表中。*/
    private boolean isFriend() {
        try {
            // As with getFriendInfo, a lookup exception is logged and counts as not in the roster.
            return this.imc().getFriendsListProvider().isUserInRoster2(this.uidFromIntent);
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1016 is handled. On RESULT_OK this page passes result 2002 to its own
        // caller and closes. Every other code is only logged.
        switch(requestCode) {
            case 1016:
                if(resultCode == Activity.RESULT_OK) {
                    this.setResult(2002);

                    finish();
                }
                break;
            default:
                Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
                break;
        }
    }

    // ~ start for bg-method ==================================================================================================
    private void doCreateGroup() {
        // Group creation is offered only to roster members. For anyone else, a confirm dialog
        // explains why, and its OK action opens the profile page where a friend request can be
        // made.
        if(isFriend()) {
            GroupsFragment.gotoCreateGroup(ChatInfoActivity.this.self(), uidFromIntent);
        }
        else {
            WidgetUtils.areYouSure(this.self(), "对方还不是你的好友，无法创建群聊。点击\"" + $$(R.string.general_ok)
                            + "\"按钮进入用户资料页面，可进行加好友操作！"
                    , $$(R.string.general_prompt)
                    , new Action() {
                        @Override
                        public void actionPerformed(Object param) {
                            //进入到用户资料页
                            QueryFriendInfo.gotoWatchUserInfo(
                                    ChatInfoActivity.this.self()
                                    , uidFromIntent
                                    , null);
                        }
                    }, new Action());
        }
    }

    /**
     * 清空聊天记录的click方法。
     */
    private void doClearHistory() {
        // The dialog text uses the nickname from the intent, not the roster name shown on screen.
        // The alarm type 4 or 8 is chosen when the user confirms, not when the dialog opens.
        new AlertDialog.Builder(this.self())
                .setTitle($$(R.string.general_are_u_sure))
                .setMessage("确定清空和\"" + this.nicknameFromIntent + "\"的所有聊天记录吗？")
                .setPositiveButton($$(R.string.general_clear)
                        , (dialog, which) -> ChatInfoActivity.clearHistory(ChatInfoActivity.this.self(), isFriend()?
                                4:8, uidFromIntent))
                .setNegativeButton($$(R.string.general_cancel), null)
                .show();
    }
    // ~ end for bg-method ====================================================================================================

    // ~ start for helper methods =============================================================================================
    public static void clearHistory(Context c, int alarmType, String dataId) {
        // Runs on a loading task with a progress message. The history removal and the alarm update
        // happen only when the alarm provider exists. Otherwise, or on any exception, false is
        // returned and the failure toast is shown.
        new DataLoadingAsyncTask2<Object, Integer, Boolean>(c, "处理中，请稍候.."){
            @Override
            protected Boolean doInBackground(Object... uris) {
                try {
                    AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
                    if(ap != null) {
                        AlarmsProvider.clearHistoryMessages(c, alarmType, dataId, true, true);
                        // After the messages are cleared, the conversation's alarm entry of the
                        // same type and id is updated with null content and time -1.
                        ap.updateAlarmContentAndTime(alarmType, dataId, null, -1, true);

                        return true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return false;
            }
            @Override
            protected void onPostExecuteImpl(Object result) {
                if(result != null && result == Boolean.TRUE) {
                    WidgetUtils.showToastLong(c, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
                }
                else {
                    WidgetUtils.showToastLong(c, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute();
    }

    /**
     * 跳转至聊天消息历史记录搜索页面。
     */
    public static void searhHistory(Context c, int searchResultChatType, String dataId) {
        // The DTO carries only the chat type and the data id. The search-detail intent is built
        // from it, with null as the second argument.
        MsgSummaryContentDTO currentSummaryResult = new MsgSummaryContentDTO();
        currentSummaryResult.setChatType(searchResultChatType);
        currentSummaryResult.setDataId(dataId);
        c.startActivity(MsgSummaryContent.createSearhMsgDetailIntent(c, null, currentSummaryResult));
    }
    // ~ end for helper methods ===============================================================================================
}
