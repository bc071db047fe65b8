/*
 * Base RecyclerView holder for one search result row. The constructor looks up the shared category
 * header, avatar, name and secondary-description views once, and each subclass fills them in
 * onBind for its own row type R.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder {

    protected Fragment fragment;

    /**
     * 行数据分类的列头
     */
    protected TextView tvCatlog = null;
    /**
     * 行主项头像
     */
    protected ImageView ivAvatar = null;
    /**
     * 行主项名称
     */
    protected TextView tvName = null;
    /**
     * 行次级别描述
     */
    protected TextView tvMoreDesc = null;

    public AbstractViewHolder(Fragment fragment, View itemView) {
        super(itemView);
        this.fragment = fragment;

        // 类型参数R遮蔽了资源类R，故此处使用全限定名
        this.tvCatlog = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryView);
        this.ivAvatar = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_avatarView);
        this.tvName = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_nameView);
        this.tvMoreDesc = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_moreInfoView);
    }

    /**
     * Called on every bind, including when a recycled row is reused, so implementations must reset
     * every view they touch; showCatlog decides whether this row shows the category header.
     */
    public abstract void onBind(String keyword, R r, boolean showCatlog);
}
