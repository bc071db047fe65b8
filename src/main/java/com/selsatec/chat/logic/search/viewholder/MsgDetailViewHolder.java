/*
 * Binds one matched chat message: its date, its text with the keyword highlighted, and the
 * sender's avatar and name. The sender is resolved in order as the local user, then a friend from
 * the friends list, then a stranger record from the alarms provider, each supplying the avatar
 * file name and a fresher name than the one stored with the message.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO> {

    /**
     * 聊天信息的日期描述
     */
    protected TextView tvDateDesc;

    public MsgDetailViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
        this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgDetailContentDTO m, boolean showCatlog) {

        // 显示列头
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCatlog ? View.VISIBLE : View.GONE);
        this.tvCatlog.setText(showCatlog ? "聊天记录" : null);

        this.tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(m.getDate()), false, false));

        SpannableStringBuilder coloredUsername = null;
        coloredUsername = WidgetUtils.coloredStringForSearch(fragment.getContext(), m.getText(), keyword, R.color.common_list_light_red_for_text);
        // Falls back to the raw message text when no highlighted version is returned.
        this.tvMoreDesc.setText(coloredUsername != null ? coloredUsername : m.getText());

        Glide.with(fragment).clear(this.ivAvatar);
        this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        final String senderUid = m.getSenderId();
        // Starts with the name saved with the message; the branches below overwrite it when
        // fresher data is found.
        String nickname = m.getSenderDisplayName();
        IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
        final UserEntity localUserInfoTemp = imc.getLocalUserInfo();
        boolean isMe = imc.isLocalUser(senderUid);
        String fileNameForUserAvatar = null;
        // Becomes true for friends without an avatar file and for strangers, and is passed on to
        // loadAvatarImgWithGlide.
        boolean dontDiskCache = false;
        if (senderUid != null) {
            if (isMe) {
                // 如果是自已发送的消息
                if (localUserInfoTemp != null) {
                    // When local user info is null, the file name stays null and the stored name
                    // is kept.
                    fileNameForUserAvatar = localUserInfoTemp.getUserAvatarFileName();
                    nickname = localUserInfoTemp.getNickname();
                }
            } else {
                // 如果是朋友发的消息，尝试获取Ta的最新昵称
                UserEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(senderUid);
                if (friendRee != null) {
                    fileNameForUserAvatar = friendRee.getUserAvatarFileName();
                    nickname = friendRee.getNickNameWithRemark();
                    if (CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
                        dontDiskCache = true;
                    }
                } else {
                    // 如果不是好友时，应该是陌生人聊天消息
                    final AlarmDto d = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider()
                            .getAlarmDto(8, senderUid);
                    // Without a stranger record the avatar file name stays null.
                    fileNameForUserAvatar = d != null ? d.getExtraString1() : null;
                    // A stranger record's title wins; otherwise the stored name is kept, and a
                    // blank one becomes a generated label with the uid.
                    nickname = MsgSummaryViewHolder.tryGetGustNickname(senderUid, nickname);
                    dontDiskCache = true;
                }
            }

            // Runs for every non-null sender, even with a null file name; a null sender leaves the
            // default avatar in place.
            ImageCacheLoader.loadAvatarImgWithGlide(
                    fragment,
                    senderUid,
                    fileNameForUserAvatar,
                    this.ivAvatar,
                    7,
                    R.drawable.default_avatar_for_contact_40dp_21pxround,
                    dontDiskCache,
                    false);
        }

        // Set last so it shows whichever name the branches above settled on.
        this.tvName.setText(nickname);
    }
}
