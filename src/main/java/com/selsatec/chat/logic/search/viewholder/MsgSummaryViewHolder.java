/*
 * Binds a per-conversation summary of matching messages. A single hit shows its date and
 * highlighted text, several hits show only a count. Chat type 0 is drawn as a one-to-one chat with
 * the other user's avatar and name, resolved through the friends list or a stranger record; any
 * other type is drawn as a group with its icon and name from the groups provider.
 * tryGetGustNickname is also used by MsgDetailViewHolder.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO> {

    /**
     * 聊天信息的日期描述
     */
    protected TextView tvDateDesc;

    public MsgSummaryViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
        this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgSummaryContentDTO m, boolean showCatlog) {
        // 显示列头
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCatlog ? View.VISIBLE : View.GONE);
        this.tvCatlog.setText(showCatlog ? "聊天记录" : null);

        // For example, a count of 3 takes the else branch and shows only the number 3 followed by
        // the related-records text, with no date.
        if (m.getResultCount() == 1) {
            this.tvDateDesc.setVisibility(View.VISIBLE);
            this.tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(m.getDate()), false, false));

            final String moreDesc = m.getText();
            SpannableStringBuilder coloredUsername = null;
            coloredUsername = WidgetUtils.coloredStringForSearch(fragment.getContext(), moreDesc, keyword, R.color.common_list_light_red_for_text);
            this.tvMoreDesc.setText(coloredUsername != null ? coloredUsername : moreDesc);
        } else {
            // Hiding and clearing the date matters because a recycled row may have shown a date
            // for a single hit.
            this.tvDateDesc.setVisibility(View.GONE);
            this.tvDateDesc.setText(null);
            this.tvMoreDesc.setText(m.getResultCount() + "条相关的聊天记录");
        }

        // Cancels any load still pending for the view's previous row before either default icon is
        // set.
        Glide.with(fragment).clear(this.ivAvatar);
        if (m.getChatType() == 0) {
            // 单聊信息记录就只显示对方的头像和昵称
            this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            boolean dontDiskCache = false;
            String fileNameForUserAvatar = null;
            String friendUid = m.getDataId();
            // The uid itself is the fallback name when no friend or stranger data is found, and it
            // stays shown when friendUid is null.
            String nickname = friendUid;
            if (friendUid != null) {
                UserEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
                // friendRee != null表示是好友消息聊天记录
                if (friendRee != null) {
                    fileNameForUserAvatar = friendRee.getUserAvatarFileName();
                    nickname = friendRee.getNickNameWithRemark();
                    if (CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
                        dontDiskCache = true;
                    }
                } else {
                    final AlarmDto d = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider()
                            .getAlarmDto(8, friendUid);
                    fileNameForUserAvatar = d != null ? d.getExtraString1() : null;
                    // Passing null as the default means a stranger without a record gets the
                    // generated uid label rather than the bare uid.
                    nickname = tryGetGustNickname(friendUid, null);
                    dontDiskCache = true;
                }

                ImageCacheLoader.loadAvatarImgWithGlide(
                        fragment,
                        friendUid,
                        fileNameForUserAvatar,
                        this.ivAvatar,
                        7,
                        R.drawable.default_avatar_for_contact_40dp_21pxround,
                        dontDiskCache,
                        false);
            }
            this.tvName.setText(nickname);
        } else {
            // 群聊信息记录就只显示群的头像和群名
            this.ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
            String gid = m.getDataId();
            // The group id is the fallback name when the group is not found in the groups
            // provider.
            String gname = gid;
            if (gid != null) {
                GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
                if (ge != null) {
                    gname = ge.getG_name();
                }

                // The group icon loads whenever the id is non-null, whether or not the group info
                // was found.
                ImageCacheLoader.loadGroupImgWithGlide(
                        Glide.with(fragment),
                        gid,
                        this.ivAvatar,
                        7,
                        false,
                        R.drawable.groupchat_groups_icon_default_r21px);
            }
            this.tvName.setText(gname);
        }
    }

    /**
     * 尝试为陌生人uid获取最新的昵称:  陌生人缓存中的昵称 > 传入的默认昵称 > 新生成的默认昵称
     */
    public static String tryGetGustNickname(String guestUid, String defaultGuestNickname) {
        // Looks up the same stranger record that the avatar code uses, and its title takes
        // precedence over any given default.
        final AlarmDto d = MyApplication.getInstance2().getIMClientManager()
                .getAlarmsProvider().getAlarmDto(
                        8,
                        guestUid);
        // For example, with no record and a blank default the result is a label built from the
        // uid; with no record and a default "Tom" it returns "Tom".
        return d != null ? d.getTitle()
                : (CommonUtils.isStringEmpty(defaultGuestNickname, true)
                ? ("陌生人（UID: " + guestUid + "）")
                : defaultGuestNickname);
    }
}
