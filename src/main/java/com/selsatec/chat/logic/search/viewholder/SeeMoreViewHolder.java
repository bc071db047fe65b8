/*
 * Holds the see-more row shown under a result category; onBind sets its only text by appending the
 * category name to a fixed prefix.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

public class SeeMoreViewHolder extends RecyclerView.ViewHolder {
    private TextView tvSeeMore = null;

    public SeeMoreViewHolder(View itemView) {
        super(itemView);

        this.tvSeeMore = (TextView) itemView.findViewById(R.id.search_result_item_see_more_descView);
    }

    public void onBind(String category) {
        this.tvSeeMore.setText("查看更多" + category);
    }
}
