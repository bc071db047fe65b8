/*
 * Binds a friend search result, choosing the remark or the nickname as the main name depending on
 * which one the keyword matched, and highlighting the keyword through
 * WidgetUtils.coloredStringForSearch. The avatar is reset to a default image before an optional
 * Glide load, so a recycled row never shows the previous user's picture.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class FriendViewHolder extends AbstractViewHolder<UserEntity> {

    public FriendViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    @Override
    public void onBind(String keyword, UserEntity userInfo, boolean showCatlog) {
        // 显示列头
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCatlog ? View.VISIBLE : View.GONE);
        // Clearing the header text when it is hidden keeps a reused row from carrying over another
        // label; the description below is hidden first and only the unmatched-remark branch shows
        // it again.
        this.tvCatlog.setText(showCatlog ? "好友" : null);
        // 隐藏无关的子项说明描述文字
        this.tvMoreDesc.setVisibility(View.GONE);

        final String nickNameWithRemark = userInfo.getNickname();
        final String friendRemark = userInfo.getFriendRemark();

        boolean hasFriendRemark = !CommonUtils.isStringEmpty(friendRemark, true);
        // Case-insensitive substring test that is false when there is no remark or keyword is
        // null; for example, remark "Bob Work" with keyword "work" gives true.
        boolean shouldShowRealNickName = hasFriendRemark && keyword != null
                ? friendRemark.toLowerCase().contains(keyword.toLowerCase())
                : false;

        if (hasFriendRemark) {
            if (shouldShowRealNickName) {
                SpannableStringBuilder coloredUsername = null;
                // coloredStringForSearch may return null, and the plain remark is shown in that
                // case.
                coloredUsername = WidgetUtils.coloredStringForSearch(fragment.getContext(), friendRemark, keyword, R.color.common_list_light_red_for_text);
                // 搜索到了备注名
                this.tvName.setText(coloredUsername != null ? coloredUsername : friendRemark);
            } else {
                // 未搜索到备注名（应是搜索到了昵称）
                this.tvName.setText(friendRemark);
                // 显示子项说明文字
                this.tvMoreDesc.setVisibility(View.VISIBLE);

                SpannableStringBuilder coloredNickname = null;
                // The keyword did not hit the remark, so the nickname goes on the description line
                // with its own highlighting, showing why this friend matched.
                coloredNickname = WidgetUtils.coloredStringForSearch(fragment.getContext(), nickNameWithRemark, keyword, R.color.common_list_light_red_for_text);
                this.tvMoreDesc.setText(coloredNickname != null ? new SpannableStringBuilder("昵称: ").append(coloredNickname) : nickNameWithRemark);
            }
        } else {
            SpannableStringBuilder coloredUsername = null;
            coloredUsername = WidgetUtils.coloredStringForSearch(fragment.getContext(), nickNameWithRemark, keyword, R.color.common_list_light_red_for_text);
            this.tvName.setText(coloredUsername != null ? coloredUsername : nickNameWithRemark);
        }

        // 清空图片视图，避免受重用时的图片刷新闪动问题
        Glide.with(fragment).clear(this.ivAvatar);
        // Glide's clear cancels any load still pending for this recycled view before the default
        // avatar is set.
        this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        //--------------------------------------------------------- 加载头像
        final String userAvatarFileName = userInfo.getUserAvatarFileName();
        // Loads only when a non-blank file name exists; otherwise the default drawable set above
        // stays.
        if (!CommonUtils.isStringEmpty(userAvatarFileName, true)) {
            ImageCacheLoader.loadAvatarImgWithGlide(
                    fragment,
                    userInfo.getUser_uid(),
                    userAvatarFileName,
                    this.ivAvatar,
                    7,
                    R.drawable.default_avatar_for_contact_40dp_21pxround,
                    false,
                    false);
        }
    }
}
