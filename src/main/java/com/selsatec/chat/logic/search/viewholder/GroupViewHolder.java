/*
 * Binds a group search result: the group name with the keyword highlighted, the group avatar
 * loaded by group id, and a description line whose text and visibility come from the DTO's match
 * type.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.search.model.GroupContentDTO;
import com.selvanor.chat.http.logic.dto.GroupEntity;

public class GroupViewHolder extends AbstractViewHolder<GroupContentDTO> {

    public GroupViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    @Override
    public void onBind(String keyword, GroupContentDTO groupContentDTO, boolean showCatlog) {

        Context c = fragment.getContext();

        GroupEntity g = groupContentDTO.getGroupInfo();
        // Returns before touching any view, so the row keeps whatever a previous bind put in it.
        if (g == null) {
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            return;
        }

        // 显示列头
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCatlog ? View.VISIBLE : View.GONE);
        this.tvCatlog.setText(showCatlog ? "群组" : null);


        // Cancels a pending Glide request on the recycled view and shows the default icon first,
        // so the previous group's image cannot appear while the new one loads.
        Glide.with(c).clear(this.ivAvatar);
        this.ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
        if (g.getG_id() != null) {
            ImageCacheLoader.loadGroupImgWithGlide(
                    Glide.with(c),
                    g.getG_id(),
                    this.ivAvatar,
                    7,
                    false,
                    R.drawable.groupchat_groups_icon_default_r21px);
        }

        final String gname = g.getG_name();

        SpannableStringBuilder coloredUsername = null;
        coloredUsername = WidgetUtils.coloredStringForSearch(c, gname, keyword, R.color.common_list_light_red_for_text);
        this.tvName.setText(coloredUsername != null ? coloredUsername : gname);

        // 显示搜索结果的详细说明
        this.tvMoreDesc.setVisibility(View.GONE);
        // The description view was just hidden, and getDesc makes it visible only for match types
        // 1 and 2, so hiding must come before this call.
        final String desc = getDesc(groupContentDTO.getMachedType(), keyword);
        // A null description becomes an empty string, clearing text left by a previous bind.
        this.tvMoreDesc.setText(desc != null ? desc : "");
    }

    /**
     * 根据匹配类型为搜索结果中的子项生成详细的说明，有说明时同时显示说明视图。
     *
     * @return 子项的详细说明，如果返回null则不显示
     */
    private String getDesc(int matchedType, String keyword) {
        String desc = null;
        // Any other match type leaves desc null and the view hidden; for example, type 2 with
        // keyword "abc" yields the name-and-members text ending in "abc".
        switch (matchedType) {
            case 1:
                this.tvMoreDesc.setVisibility(View.VISIBLE);
                desc = "包含: " + keyword;
                break;
            case 2:
                this.tvMoreDesc.setVisibility(View.VISIBLE);
                desc = "群名称和群成员都包含: " + keyword;
                break;
            default:
                break;
        }

        return desc;
    }
}
