/*
 * Builds and reads the Intents that start the app's screens, so each screen's extras are written
 * and read through one shared set of keys. Each create method targets one activity class, puts its
 * arguments under fixed literal keys and sometimes sets FLAG_ACTIVITY_CLEAR_TOP. The matching
 * parse method reads the same keys back and, in most cases, returns them in an untyped ArrayList
 * whose index order follows the create method's arguments. The receiving activity must cast each
 * element by position. If a key is renamed on one side only, the parse side silently gets its
 * default or null. A few creators delegate to a shared image viewer factory, and the login and "my
 * QR code" creators also read or change application state.
 */
package com.selsatec.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.GetLocationActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.selsatec.chat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.selsatec.chat.logic.discover.AIActivity;
import com.selsatec.chat.logic.discover.MomentActivity;
import com.selsatec.chat.logic.discover.NearbyActivity;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.HelpActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.logic.sns_group.GroupInfoActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 主程序中的各个活动跳转时intent的创建和解析工厂类，本工厂类可将大部分intent的创建和解析
 * 工作封装在一起，从而达到各调用方都通过统一的方式来处理、减少调用方因为手误而带来的错误。
 *
 */
public class IntentFactory {
    /**
     * Puts the uid and the manage flag under the same two keys that createPhotosViewActivityIntent
     * uses, so the parse methods of the two screens are interchangeable.
     */
    public static Intent createPVoiceViewActivityIntent(Context thisActivity, String photoOfUid, boolean canMgr) {
        Intent i = new Intent(thisActivity, PVoiceViewActivity.class);
        i.putExtra("__photoOfUid__", photoOfUid);
        i.putExtra("__canMgr__", canMgr);
        return i;
    }

    /**
     * Returns [String uid, Boolean canMgr]. Index 0 is null and index 1 is false when the intent
     * was not built by the creator above.
     */
    public static ArrayList parsePVoiceViewActivityIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getStringExtra("__photoOfUid__"));
        datas.add(intent.getBooleanExtra("__canMgr__", false));
        return datas;
    }

    /**
     * Delegates to the generic image viewer factory with ViewPhotoActivity as the target and -1 in
     * both numeric slots. canMgr is turned into the string scene value "1" or "0" because that
     * slot takes a String; for example, canMgr=true sends "1".
     */
    public static Intent createViewPhotoActivityIntent(Context thisActivity, int imageDataType, String imageDataSrc, String saveToDir, boolean canMgr, String photoId, String fileName) {
        String photoScene = canMgr ? "1" : "0";
        // The argument order is positional: saveToDir, then the scene string, photoId and fileName
        // take the slots after the two nulls. Reordering them here would hand the viewer the wrong
        // values without any compile error.
        return com.selsatec.android.IntentFactory.createImageViewActivityIntent(thisActivity, imageDataType, imageDataSrc
                , ViewPhotoActivity.class, -1, -1, null, null, saveToDir, photoScene, photoId, fileName, null, null);
    }

    /**
     * Uses the same generic factory, but puts friendUID in the slot that
     * createViewPhotoActivityIntent fills with saveToDir. The receiving screen therefore reads the
     * uid from that slot, and every later optional slot is null.
     */
    public static Intent createPreviewAndUploadActivityIntent(Context thisActivity, int imageDataType, String imageDataSrc, String friendUID) {
        return com.selsatec.android.IntentFactory.createImageViewActivityIntent(thisActivity, imageDataType, imageDataSrc
                , PreviewAndUploadActivity.class, -1, -1, null, null, friendUID, null, null, null, null, null);
    }

    /**
     * Same keys and layout as the voice viewer creator; only the target class differs.
     */
    public static Intent createPhotosViewActivityIntent(Context thisActivity, String photoOfUid, boolean canMgr) {
        Intent i = new Intent(thisActivity, PhotosViewActivity.class);
        i.putExtra("__photoOfUid__", photoOfUid);
        i.putExtra("__canMgr__", canMgr);
        return i;
    }

    /**
     * Returns [String uid, Boolean canMgr], with canMgr false when absent.
     */
    public static ArrayList parsePhotosViewActivityIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getStringExtra("__photoOfUid__"));
        datas.add(intent.getBooleanExtra("__canMgr__", false));
        return datas;
    }

    /**
     * Opens the friend request list with no extras, so that screen needs no parse step.
     */
    public static Intent createVerificationRemindersActivityIntent(Context thisActivity) {
        Intent i = new Intent(thisActivity, FriendsReqListActivity.class);
        return i;
    }

    /**
     * Like the upload preview, it carries friendUID in the saveToDir slot. usedFor goes in the
     * scene slot as its decimal string, for example 3 becomes "3", so the receiver must parse it
     * back to an int.
     */
    public static Intent createPreviewAndSendActivityIntent(Context thisActivity, int imageDataType, String imageDataSrc, String friendUID, int usedFor) {
        return com.selsatec.android.IntentFactory.createImageViewActivityIntent(thisActivity, imageDataType, imageDataSrc
                , PreviewAndSendActivity.class, -1, -1, null, null, friendUID, String.valueOf(usedFor), null, null, null, null);
    }

    /**
     * Uses plain keys without the double-underscore wrapping used elsewhere, so these keys must
     * match parseHelpActivityIntent exactly.
     */
    public static Intent createHelpActivityIntent(Context thisActivity, int finishAction, boolean isJiaocheng) {
        Intent i = new Intent(thisActivity, HelpActivity.class);
        i.putExtra("finish_action", finishAction);
        i.putExtra("isJiaocheng", isJiaocheng);
        return i;
    }

    /**
     * Returns [Integer finishAction, Boolean flag]. finishAction is -1 and the flag is false when
     * the extras are missing, so -1 can only be told apart from an explicit -1 by checking
     * hasExtra.
     */
    public static ArrayList parseHelpActivityIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getIntExtra("finish_action", -1));
        datas.add(intent.getBooleanExtra("isJiaocheng", false));
        return datas;
    }

    /**
     * Starts the password recovery screen with no extras.
     */
    public static Intent createForgetPassWordIntent(Context thisActivity) {
        Intent i = new Intent(thisActivity, ForgetPassWordActivity.class);
        return i;
    }

    /**
     * The uid extra is written only when it is non-null. Either way parseVideoCallComeIntent then
     * returns null, so the receiver has a single null case to handle.
     */
    public static Intent createVideoCallComeIntent(Context thisActivity, String friendUIDForInit) {
        Intent i = new Intent(thisActivity, VideoCallComeActivity.class);
        if(friendUIDForInit != null)
            i.putExtra("__friendUIDForInit__", friendUIDForInit);
        return i;
    }

    /**
     * Returns the caller's uid or null. It uses the same key as the outgoing call intent, so
     * either parser can read either intent.
     */
    public static String parseVideoCallComeIntent(Intent intent) {
        return intent.getStringExtra("__friendUIDForInit__");
    }

    /**
     * Mirrors createVideoCallComeIntent for the outgoing call screen, again skipping a null uid.
     */
    public static Intent createVideoCallOutIntent(Context thisActivity, String friendUIDForInit) {
        Intent i = new Intent(thisActivity, VideoCallOutActivity.class);
        if(friendUIDForInit != null)
            i.putExtra("__friendUIDForInit__", friendUIDForInit);
        return i;
    }

    /**
     * Returns the callee uid, or null when none was supplied.
     */
    public static String parseVideoCallOutIntent(Intent intent) {
        return intent.getStringExtra("__friendUIDForInit__");
    }

    /**
     * Reads a scene name key that none of the creators here write. It returns null unless another
     * part of the program puts that extra.
     */
    public static String parseSceneMgrIntent(Intent intent) {
        return intent.getStringExtra("__myCurrentSenceName__");
    }

    // 主界面MainActivity的intent创建方法
    public static Intent createPortalIntent(Context thisActivity) {
        // setFlags replaces every flag already on the intent. If MainActivity is already in the
        // task, CLEAR_TOP finishes the activities above it instead of stacking a new copy. Callers
        // that need more flags must addFlags after this call.
        Intent i = new Intent(thisActivity, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * 好友请求处理界面FriendReqProcessActivity的创建和解析工具方法
     */
    public static Intent createFriendReqProcessIntent(Context thisActivity, UserEntity friendInfo) {
        // The UserEntity is read back with getSerializableExtra, so it travels as a Serializable
        // extra and the receiver gets a deserialized copy. Edits to it do not reach the sender's
        // object.
        Intent i = new Intent(thisActivity, FriendReqProcessActivity.class);
        i.putExtra("__friendInfo__", friendInfo);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Returns a one-element list holding the UserEntity, or null if absent. The caller must cast
     * index 0.
     */
    public static  ArrayList parseFriendReqProcessIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__friendInfo__"));
        return datas;
    }

    /**
     * GroupChattingActivity页面的创建和解析工具方法
     */
    public static Intent createGroupChatIntent(Context thisActivity, String gid, String gname) {
        // CLEAR_TOP reuses an existing GroupChattingActivity in the task rather than stacking a
        // second group chat.
        Intent i = new Intent(thisActivity, GroupChattingActivity.class);
        i.putExtra("__gid__", gid);
        i.putExtra("__gname__", gname);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Despite its name, this parses the GroupChattingActivity intent from createGroupChatIntent
     * through the same __gid__ and __gname__ keys. getSerializableExtra works because String is
     * Serializable, and the result is [gid, gname].
     */
    public static ArrayList parseBBSChatIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__gid__"));
        datas.add(intent.getSerializableExtra("__gname__"));
        return datas;
    }

    /**
     * TempChattingActivity页面的创建和解析工具方法
     */
    public static Intent createTempChatIntent(Context thisActivity, String fromUserUid, String fromUserNickName) {
        // Delegates with maxFriend 0, which equals the parse default, so an intent from this
        // overload parses the same as one where the key is missing.
        return createTempChatIntent(thisActivity, fromUserUid, fromUserNickName, 0);
    }

    /**
     * Writes the uid, nickname and maxFriend, and sets CLEAR_TOP so an existing
     * TempChattingActivity in the task is brought forward.
     */
    public static Intent createTempChatIntent(Context thisActivity, String fromUserUid, String fromUserNickName, int maxFriend) {
        Intent i = new Intent(thisActivity, TempChattingActivity.class);
        i.putExtra("__fromUserUid__", fromUserUid);
        i.putExtra("__fromUserNickName__", fromUserNickName);
        i.putExtra("__maxFriend__", maxFriend);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Returns [uid, nickname, Integer maxFriend]. The strings come back as Serializable objects
     * that must be cast, and maxFriend defaults to 0.
     */
    public static ArrayList parseTempChatIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__fromUserUid__"));
        datas.add(intent.getSerializableExtra("__fromUserNickName__"));
        datas.add(intent.getIntExtra("__maxFriend__", 0));
        return datas;
    }

    // 好友信息界面FriendInfoActivity的创建和解析工具方法
    public static Intent createFriendInfoIntent(Context thisActivity, UserEntity friendInfo) {
        // Same key and flag pattern as the friend request creator, but the target is
        // FriendInfoActivity.
        Intent i = new Intent(thisActivity, FriendInfoActivity.class);
        i.putExtra("__friendInfo__", friendInfo);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Returns [UserEntity or null], which needs a cast at index 0.
     */
    public static ArrayList parseFriendInfoIntent(Intent intent){
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__friendInfo__"));
        return datas;
    }

    /**
     * Passes the online-status and gender filters as strings to the search result screen, which
     * reads them with parseFriendInfoListIntent.
     */
    public static Intent createFriendInfoListIntent(Activity thisActivity, String onlineStatus, String male) {
        Intent i = new Intent(thisActivity, FindFriendResultActivity2.class);
        i.putExtra("__onlineStatus__", onlineStatus);
        i.putExtra("__male__", male);
        return i;
    }

    /**
     * Returns [onlineStatus, male] in the order they were written, each null if absent.
     */
    public static ArrayList parseFriendInfoListIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__onlineStatus__"));
        datas.add(intent.getSerializableExtra("__male__"));
        return datas;
    }

    /**
     * Opens the search form with no extras; that form's results go through
     * createFriendInfoListIntent.
     */
    public static Intent createFindFriendIntent(Activity thisActivity) {
        Intent i = new Intent(thisActivity, FindFriendFormActivity.class);
        return i;
    }

    /**
     * This overload leaves __sendToMail__ unset, so parseInviteFriendIntent returns null for it.
     */
    public static Intent createInviteFriendIntent(Activity thisActivity) {
        Intent i = new Intent(thisActivity, InviteFriendActivity.class);
        return i;
    }

    /**
     * Pre-fills the invite target through __sendToMail__.
     */
    public static Intent createInviteFriendIntent(Activity thisActivity, String sendToMail) {
        Intent i = new Intent(thisActivity, InviteFriendActivity.class);
        i.putExtra("__sendToMail__", sendToMail);
        return i;
    }

    /**
     * Returns the mail target, or null when the no-argument overload built the intent.
     */
    public static String parseInviteFriendIntent(Intent intent) {
        return intent.getStringExtra("__sendToMail__");
    }

    /** FriendChattingActivity页面的创建和解析工具方法 */
    public static Intent createChatIntent(Context thisActivity, String friendUID) {
        // Plain chat entry: passes false and 0 so that no incoming voice call is flagged.
        return createChatIntent(thisActivity, friendUID, false, 0);
    }

    /**
     * The two ForInit values let the chat screen open while an incoming real-time voice call is
     * already flagged, with the call time as a long. CLEAR_TOP keeps a single
     * FriendChattingActivity in the task.
     */
    public static Intent createChatIntent(Context thisActivity, String friendUID
            , boolean startupRealTimeVoiceBeCallingForInit
            , long startupRealTimeVoiceBeCallingTimeForInit) {
        Intent i = new Intent(thisActivity, FriendChattingActivity.class);
        i.putExtra("__selected$friend__", friendUID);
        i.putExtra("__startupRealTimeVoiceBeCallingForInit__", startupRealTimeVoiceBeCallingForInit);
        i.putExtra("__startupRealTimeVoiceBeCallingTimeForInit__", startupRealTimeVoiceBeCallingTimeForInit);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Returns [friend uid, Boolean calling flag, Long time]. The int literal 0 default widens to a
     * long, so index 2 is always a Long and never null.
     */
    public static ArrayList parseChatIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__selected$friend__"));
        datas.add(intent.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__", false));
        datas.add(intent.getLongExtra("__startupRealTimeVoiceBeCallingTimeForInit__", 0));
        return datas;
    }

    // 注册页面的创建和解析工具方法
    public static Intent createRegisterIntent(Activity thisActivity, boolean needSMS4Init, String phone4Init, String sms4Init) {
        // Stores all three values unconditionally. needSMS4Init is always present when the intent
        // comes from this method.
        Intent intentForR = new Intent(thisActivity, RegisterActivity.class);
        intentForR.putExtra("__needSMS4Init__", needSMS4Init);
        intentForR.putExtra("__phone4Init__", phone4Init);
        intentForR.putExtra("__sms4Init__", sms4Init);
        return intentForR;
    }

    /**
     * needSMS4Init defaults to true, unlike most boolean reads here. An intent without the key is
     * treated as needing SMS. Indexes 1 and 2 are the phone and SMS strings or null.
     */
    public static ArrayList parseRegisterIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getBooleanExtra("__needSMS4Init__", true));
        datas.add(intent.getSerializableExtra("__phone4Init__"));
        datas.add(intent.getSerializableExtra("__sms4Init__"));
        return datas;
    }

    // 注册成功页面的创建和解析工具方法
    public static Intent createRegisterSuccessIntent(Activity thisActivity, UserRegisterDTO u) {
        // The DTO is handed over as an extra and read back by the cast in
        // parseRegisterSuccessIntent.
        Intent intent = new Intent(thisActivity, RegisterSuccessActivity.class);
        intent.putExtra("__UserRegisterDTO__", u);
        return intent;
    }

    /**
     * Returns null when the key is absent. A value of another type under this key would throw
     * ClassCastException at the cast.
     */
    public static UserRegisterDTO parseRegisterSuccessIntent(Intent intent) {
        return (UserRegisterDTO) intent.getSerializableExtra("__UserRegisterDTO__");
    }

    // 登陆页面的创建和解析工具方法（不带账号信息，跳转前先初始化IM SDK）
    public static Intent createLoginIntent(Context thisActivity) {
        // The init call runs every time this method is called, even if the intent is never
        // started. The credentials overload below does not make it.
        MyApplication.getInstance2().getIMClientManager().initMobileIMSDK();
        Intent i = new Intent(thisActivity, LoginActivity.class);
        return i;
    }

    /**
     * Pre-fills the login form with a uid or email and a password. It does not touch the IM SDK,
     * unlike the Context overload.
     */
    public static Intent createLoginIntent(Activity thisActivity, String loginUidOrEmail, String loginPassword) {
        Intent intents = new Intent(thisActivity, LoginActivity.class);
        intents.putExtra("__loginUidOrEmail__", loginUidOrEmail);
        intents.putExtra("__loginPassword__", loginPassword);
        return intents;
    }

    /**
     * Returns [uidOrEmail, password], both null for an intent from the no-credentials overload.
     */
    public static ArrayList parseLoginFormIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__loginUidOrEmail__"));
        datas.add(intent.getSerializableExtra("__loginPassword__"));
        return datas;
    }

    /**
     * The url, title and flag are read back by parseCommonWeb2Intent in this same order.
     */
    public static Intent createCommonWebActivity2Intent(Activity thisActivity, String url, String title, boolean forSafe)
    {
        Intent i = new Intent(thisActivity, CommonWebActivity2.class);
        i.putExtra("__url__", url);
        i.putExtra("__title__", title);
        i.putExtra("__for_safe__", forSafe);
        return i;
    }

    /**
     * getSerializableExtra on the boolean key yields a boxed Boolean, or null when the key is
     * missing, not false. Unboxing index 2 directly can throw on intents built elsewhere.
     */
    public static ArrayList parseCommonWeb2Intent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__url__"));
        datas.add(intent.getSerializableExtra("__title__"));
        datas.add(intent.getSerializableExtra("__for_safe__"));
        return datas;
    }

    /**
     * 礼物记录界面GiftsHistoryActivity的创建和解析工具方法
     */
    public static Intent createGiftHistoryIntent(Activity thisActivity, String localUid, String gifIdent) {
        // Both values are Strings read back with getStringExtra, so a missing key gives null
        // rather than an empty string.
        Intent i = new Intent(thisActivity, GiftsHistoryActivity.class);
        i.putExtra("__local_uid__", localUid);
        i.putExtra("__gift_ident__", gifIdent);
        return i;
    }

    /**
     * Returns [localUid, giftIdent] as Strings, or null for either one that is absent.
     */
    public static ArrayList parseGiftHistoryIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getStringExtra("__local_uid__"));
        datas.add(intent.getStringExtra("__gift_ident__"));
        return datas;
    }

    /**
     * The length is stored as a long and the download flag as a boolean, so they are read with the
     * typed getters rather than as Serializable.
     */
    public static Intent createBigFileViewerIntent(Context thisActivity, String fileName, String fileDir, String fileMd5, long fileLength, boolean canDownload) {
        Intent i = new Intent(thisActivity, BigFileViewerActivity.class);
        i.putExtra("__fileName__", fileName);
        i.putExtra("__fileDir__", fileDir);
        i.putExtra("__fileMd5__", fileMd5);
        i.putExtra("__fileLength__", fileLength);
        i.putExtra("__canDownload__", canDownload);
        return i;
    }

    /**
     * Returns [name, dir, md5, Long length, Boolean canDownload]. Length defaults to 0 and
     * canDownload to false, so a missing length cannot be told apart from an empty file.
     */
    public static ArrayList parseBigFileViewerIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__fileName__"));
        datas.add(intent.getSerializableExtra("__fileDir__"));
        datas.add(intent.getSerializableExtra("__fileMd5__"));
        datas.add(intent.getLongExtra("__fileLength__", 0));
        datas.add(intent.getBooleanExtra("__canDownload__", false));
        return datas;
    }

    /** GroupMemberActivity页面的创建和解析工具方法 */
    public static Intent createGroupMemberActivityIntent(Context thisActivity, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid) {
        // usedFor selects the member screen's mode. defaultSelectedUid may be null, and that null
        // is stored and read back as null.
        Intent i = new Intent(thisActivity, GroupMemberActivity.class);
        i.putExtra("__usedFor__", usedFor);
        i.putExtra("__gid__", gid);
        i.putExtra("__isGroupOwner__", isGroupOwner);
        i.putExtra("__defaultSelectedUid__", defaultSelectedUid);
        return i;
    }

    /**
     * Returns [Integer usedFor, gid, Boolean isGroupOwner, defaultSelectedUid]. usedFor is -1 when
     * absent, which the receiver can treat as "not set".
     */
    public static ArrayList<Object> parseGroupMemberActivityIntent(Intent intent) {
        ArrayList<Object> datas = new ArrayList<Object>();
        datas.add(intent.getIntExtra("__usedFor__", -1));
        datas.add(intent.getStringExtra("__gid__"));
        datas.add(intent.getBooleanExtra("__isGroupOwner__", false));
        datas.add(intent.getStringExtra("__defaultSelectedUid__"));
        return datas;
    }

    /**
     * The GroupEntity is carried whole, so the info screen starts from the caller's snapshot of
     * the group.
     */
    public static Intent createGroupInfoIntent(Context thisActivity, GroupEntity groupInfo) {
        Intent intent = new Intent(thisActivity, GroupInfoActivity.class);
        intent.putExtra("__groupInfo__", groupInfo);
        return intent;
    }

    /**
     * Returns [GroupEntity or null], which needs a cast at index 0.
     */
    public static ArrayList parseGroupInfoIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__groupInfo__"));
        return datas;
    }

    // 群列表界面的创建和解析工具方法（goHomeOnBackPressed参数用于控制界面返回键的行为）
    public static Intent createGroupsIntent(Context thisActivity, boolean goHomeOnBackPressed) {
        // Always writes the flag, so the parse default matters only for intents built elsewhere.
        Intent intent = new Intent(thisActivity, GroupsActivity.class);
        intent.putExtra("__goHomeOnBackPressed__", goHomeOnBackPressed);
        return intent;
    }

    /**
     * Defaults to true, so an intent without the key makes the back key go home.
     */
    public static ArrayList parseGroupsIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getBooleanExtra("__goHomeOnBackPressed__", true));
        return datas;
    }

    /**
     * ShortVideoRecordActivity页面的创建和解析工具方法
     */
    public static Intent createShortVideoRecordActivityIntent(Context thisActivity) {
        // The save directory is computed when the intent is built, not when recording starts.
        Intent i = new Intent(thisActivity, ShortVideoRecordActivity.class);
        // 最终录制的视频保存到的目录
        i.putExtra("__saveDir__", ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());
        return i;
    }

    /**
     * TargetChooseActivity页面的创建和解析工具方法。
     * 此类提供一种通用的聊天消息发送目标选择功能。
     *
     * @param supportedTargetSource 支持的目标可选择范围
     * @param targetSourceFilter4LatestChatting 最近聊天列表输出过滤条件，为null时不传递
     * @param targetSourceFilter4Friend  好友列表输出过滤条件，为null时不传递
     * @param targetSourceFilter4Group   群列表输出过滤条件，为null时不传递
     * @param targetSourceFilter4GroupMembers 群成员列表输出过滤条件，为null时不传递
     * @param extraObj   附带传递给TargetChooseActivity的一个额外对象，为null时不传递
     * @param gid 群id，为null时不传递
     */
    public static Intent createTargetChooseActivityIntent(Context thisActivity, int supportedTargetSource
            , TargetSourceFilter4LatestChatting targetSourceFilter4LatestChatting, TargetSourceFilter4Friend targetSourceFilter4Friend
            , TargetSourceFilter4Group targetSourceFilter4Group, TargetSourceFilter4GroupMember targetSourceFilter4GroupMembers
            , Serializable extraObj, String gid) {
        // Each filter, the extra object and gid are written only when non-null.
        // supportedTargetSource is always written because it is a primitive.
        Intent i = new Intent(thisActivity, TargetChooseActivity.class);
        i.putExtra("__supportedTargetSource__", supportedTargetSource);
        if(targetSourceFilter4LatestChatting != null)
            i.putExtra("__targetSourceFilterLatestChatting__", targetSourceFilter4LatestChatting);
        if(targetSourceFilter4Friend != null)
            i.putExtra("__targetSourceFilterFriend__", targetSourceFilter4Friend);
        if(targetSourceFilter4Group != null)
            i.putExtra("__targetSourceFilterGroup__", targetSourceFilter4Group);
        if(targetSourceFilter4GroupMembers != null)
            i.putExtra("__targetSourceFilterGroupMembers__", targetSourceFilter4GroupMembers);
        if(extraObj != null)
            i.putExtra("__extraObj__", extraObj);
        if(gid != null)
            i.putExtra("__gid__", gid);

        return i;
    }

    /**
     * Always returns seven elements in a fixed order: [Integer source, latest-chat filter, friend
     * filter, group filter, group-member filter, extraObj, gid]. Omitted extras appear as null at
     * their index, and source is -1 when missing, so the receiver can rely on the indexes.
     */
    public static ArrayList parseTargetChooseActivityIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getIntExtra("__supportedTargetSource__", -1));
        datas.add(intent.getSerializableExtra("__targetSourceFilterLatestChatting__"));
        datas.add(intent.getSerializableExtra("__targetSourceFilterFriend__"));
        datas.add(intent.getSerializableExtra("__targetSourceFilterGroup__"));
        datas.add(intent.getSerializableExtra("__targetSourceFilterGroupMembers__"));
        datas.add(intent.getSerializableExtra("__extraObj__"));
        datas.add(intent.getSerializableExtra("__gid__"));

        return datas;
    }

    /**
     * GetLocationActivity页面的创建和解析工具方法
     *
     */
    public static Intent createGetLocationActivityIntent(Activity thisActivity) {
        // Opens the location picker with no extras; the picked location is returned through the
        // activity result path.
        Intent i = new Intent(thisActivity, GetLocationActivity.class);
        return i;
    }

    /**
     * The LocationMeta is carried as an extra and read back as Serializable.
     */
    public static Intent createViewLocationActivityIntent(Context thisActivity, LocationMeta lm) {
        Intent i = new Intent(thisActivity, ViewLocationActivity.class);
        i.putExtra("__locationMeta__", lm);
        return i;
    }

    /**
     * Returns [LocationMeta or null], which needs a cast at index 0.
     */
    public static ArrayList parseViewLocationActivityIntent(Intent intent) {
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__locationMeta__"));
        return datas;
    }

    // 好友备注编辑界面的创建和解析工具方法
    public static Intent createFriendRemarkEditIntent(Context thisActivity, String friendUid) {
        // Only the friend uid is passed, so the edit screen must look up the current remark
        // itself.
        Intent intent = new Intent(thisActivity, FriendRemarkEditActivity.class);
        intent.putExtra("__friend_uid__", friendUid);
        return intent;
    }

    /**
     * Returns [uid or null], which needs a cast to String.
     */
    public static ArrayList parseFriendRemarkEditIntent(Intent intent){
        ArrayList datas = new ArrayList();
        datas.add(intent.getSerializableExtra("__friend_uid__"));
        return datas;
    }

    /**
     * Both values are plain Strings and are read back with getStringExtra.
     */
    public static Intent createChatInfoIntent(Context thisActivity, String uid, String nickname) {
        Intent intent = new Intent(thisActivity, ChatInfoActivity.class);
        intent.putExtra("__uid__", uid);
        intent.putExtra("__nickname__", nickname);
        return intent;
    }

    /**
     * A typed list of two Strings: [uid, nickname], each null if absent.
     */
    public static ArrayList<String> parseChatInfoIntent(Intent intent) {
        ArrayList<String> datas = new ArrayList<>();
        datas.add(intent.getStringExtra("__uid__"));
        datas.add(intent.getStringExtra("__nickname__"));
        return datas;
    }

    // 二维码扫描界面创建intent
    public static Intent createQRCodeScanIntent(Context thisActivity) {
        // setFlags replaces existing flags. CLEAR_TOP reuses a scanner already in the task instead
        // of opening another.
        Intent intent = new Intent(thisActivity, QRCodeScanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // 生成二维码界面创建intent（生成“我”的二维码）
    public static Intent createQRCodeGenerateMyIntent(Context thisActivity) {
        // Returns null when the local user info is null, so callers must check the result before
        // calling startActivity.
        UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if(localUserInfo != null)
            return createQRCodeGenerateIntent(thisActivity, "52im_rainbowchat://add_user/", localUserInfo.getUser_uid());
        return null;
    }

    // 生成二维码界面创建intent（生成群的二维码）
    public static Intent createQRCodeGenerateGroupIntent(Context thisActivity, String gid) {
        // Same path as the personal code, but with the join-group prefix and the given gid. There
        // is no null check here, so a null gid is stored as-is.
        return createQRCodeGenerateIntent(thisActivity, "52im_rainbowchat://join_group/", gid);
    }

    /**
     * Shared by both QR creators. The scheme and id stay separate extras and CLEAR_TOP keeps a
     * single generator screen.
     */
    public static Intent createQRCodeGenerateIntent(Context thisActivity, String scheme, String id) {
        Intent intent = new Intent(thisActivity, QRCodeGenerateActivity.class);
        intent.putExtra("__scheme__", scheme);
        intent.putExtra("__id__", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Returns [scheme, id] in the order they were written, each null if absent.
     */
    public static ArrayList<String> parseQRCodeGenerateIntent(Intent intent) {
        ArrayList<String> datas = new ArrayList<>();
        datas.add(intent.getStringExtra("__scheme__"));
        datas.add(intent.getStringExtra("__id__"));
        return datas;
    }

    // 加入群界面JoinGroupActivity创建intent
    public static Intent createJoinGroupIntent(Context thisActivity, String qrcodeValue, int joinBy) {
        // qrcodeValue is the scanned text and joinBy is an int code. Both are read back by
        // parseJoinGroupIntent.
        Intent intent = new Intent(thisActivity, JoinGroupActivity.class);
        intent.putExtra("__qrv__", qrcodeValue);
        intent.putExtra("__join_by__", joinBy);
        return intent;
    }

    public static ArrayList<String> parseJoinGroupIntent(Intent intent) {
        // 列表中同时存放String和Integer，故使用原始类型
        ArrayList datas = new ArrayList();

        // Index 0 is the scanned value as a String, or null if absent.
        datas.add(intent.getStringExtra("__qrv__"));
        // Index 1 is an Integer that defaults to 0, so read it as Object or Integer rather than
        // String.
        datas.add(intent.getIntExtra("__join_by__", 0));
        return datas;
    }

    // 朋友圈界面创建Intent
    public static Intent createMomentActivityIntent(Context thisActivity) {
        // Opens the moments screen with no extras.
        Intent intent = new Intent(thisActivity, MomentActivity.class);
        return intent;
    }

    public static Intent createAIActivityIntent(Context thisActivity) {
        // Opens the AI screen with no extras, so it needs no parse method.
        Intent intent = new Intent(thisActivity, AIActivity.class);
        return intent;
    }

    public static Intent createNearbyActivityIntent(Context thisActivity) {
        // Opens the nearby screen with no extras.
        Intent intent = new Intent(thisActivity, NearbyActivity.class);
        return intent;
    }
}
