/*
 * Flattens per-provider search results into one RecyclerView list, in which each provider
 * contributes a block of rows marked with its own view type. addSearchResult appends rows and
 * records the provider under that view type in searchableContent4ViewType. onCreateViewHolder,
 * onBindViewHolder and the click listener all look the provider up again from a row's view type,
 * so that the provider creates, fills and handles its own rows. Unless a provider shows all
 * results, its block is cut to three rows followed by a "see more" row, which stores the
 * provider's view type as parentViewType. clearResult empties the rows and the map together.
 */
package com.selsatec.chat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.content.SearchableContent;
import com.selsatec.chat.logic.search.model.ListViewItemData;
import com.selsatec.chat.logic.search.model.SearchCompleteData;
import com.selsatec.chat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = SearchResultListAdapter.class.getSimpleName();

    /**
     * Providers must not use this value as their own view type, since any row with viewType 1 is
     * built and bound as a "see more" row.
     */
    public static final int VIEW_TYPE_SEE_MORE = 1;

    // 各搜索微模块的ViewType值与搜索模块的映射关系
    private final HashMap<Integer, SearchableContent> searchableContent4ViewType = new HashMap<>();
    // 各类搜索结果的数据
    private final List<ListViewItemData> results = new ArrayList<>();

    // 搜索列表所依赖的Fragment（主要为在其中的各微模块提供点击动作的context属性）
    private final Fragment fragment;

    public SearchResultListAdapter(Fragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * 添加查询结果给列表显示。
     *
     * @param r 查询数据
     */
    public void addSearchResult(SearchCompleteData r) {
        // A null or empty result list adds nothing and is only logged.
        if (r.getSearchedResults() != null && !r.getSearchedResults().isEmpty()) {
            // 新增的条目数
            int newItemCount = r.getSearchedResultsSize();
            // 原有的条目数(也就是要插入列表的位置)
            int startPosition = this.results.size();

            // 创建用于显示搜索结果的ListView的各数据项
            int vt = r.getSearchableContent().getViewType();
            // For a provider that does not show all results and returns 5 items, the loop stops
            // once i reaches 3, so only items 0 to 2 are added; with show-all set, all 5 are
            // added.
            for (int i = 0; i < r.getSearchedResultsSize() && (r.getSearchableContent().isShowAllResult() || i < 3); i++) {
                // 这是否为属于某种搜索类型下的第一条数据（通过这个标识来确定要不要显示同组标题的效果）
                boolean isParentFirst = i == 0;

                // 真正的查询结果中数据会有真实数据
                Object groupData = r.getSearchedResults().get(i);
                // Only the row with i == 0 is marked, so only the first row of each provider's
                // block receives the category flag, which is later passed to onBind as
                // isShowCategory.
                this.results.add(new ListViewItemData(vt, isParentFirst, groupData));
            }

            // 仅当此大类不显示全部结果且结果数>3条时才添加“查看更多”按钮
            if (!r.getSearchableContent().isShowAllResult() && r.getSearchedResultsSize() > 3) {
                // For example, 5 items without show-all give three result rows plus this row,
                // while exactly 3 items give no see-more row.
                ListViewItemData di = new ListViewItemData(VIEW_TYPE_SEE_MORE, false, null);
                /// “查看更多”要带上自已隶属的大类
                di.setParentViewType(vt);
                // The see-more row carries no content data; its parentViewType is the only link
                // back to its provider.
                this.results.add(di);
                newItemCount++;
            }

            // 存储微模块与ViewType的对应关系，以方便在RecycleView的各项回调中将类型进行还原
            this.searchableContent4ViewType.put(vt, r.getSearchableContent());
            // 刷新列表
            this.notifyItemRangeInserted(startPosition, this.results.size() - startPosition);
        } else {
            Log.d(TAG, "submitSearResult时，查询结果是空的，result.result=" + r.getSearchedResults());
        }
    }

    public void clearResult() {
        this.results.clear();
        this.searchableContent4ViewType.clear();
        // A full refresh is used because every row and every view-type mapping is removed at once.
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SEE_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item_see_more, parent, false);
            RecyclerView.ViewHolder vh = new SeeMoreViewHolder(view);
            // The listener is attached once per holder at creation, not on each bind, and resolves
            // its row only when clicked.
            setItemClickListener(vh, view);
            return vh;
        }
        else {
            // This lookup relies on addSearchResult storing the provider before it notifies the
            // insertion; after clearResult the map is empty until new results arrive.
            SearchableContent model = this.searchableContent4ViewType.get(viewType);
            RecyclerView.ViewHolder vh = model.onCreateViewHolder(fragment, parent, viewType);
            // 给各项数据点击触发供具体的功能模块一些通知。
            setItemClickListener(vh, vh.itemView);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListViewItemData listViewItemData = this.results.get(position);
        if (listViewItemData == null) {
            Log.w(TAG, "onBindViewHolder时，无效的position=" + position + "，通过它获取到的dataItem=null!");
            return;
        }

        // See-more rows resolve their provider through parentViewType, because their own view type
        // is the shared value 1 and identifies no provider.
        if (listViewItemData.getViewType() == VIEW_TYPE_SEE_MORE) {
            // （一定要通过ParentViewType来取，这样才能拿到它所属的那个大类，否则无法更新界面）
            int matchvt = listViewItemData.getParentViewType();
            SearchableContent module = this.getContentType(matchvt);
            if (module == null) {
                Log.w(TAG, "onBindViewHolder时，无效的parentViewType=" + matchvt + "，通过它获取到的parentModule=null!");
                return;
            }
            ((SeeMoreViewHolder) holder).onBind(module.getCategory());
        }
        // 普通搜索结果项
        else {
            int matchvt = listViewItemData.getViewType();
            SearchableContent module = this.getContentType(matchvt);
            if (module == null) {
                Log.w(TAG, "onBindViewHolder时，无效的viewType=" + matchvt + "，通过它获取到的module=null!");
                return;
            }
            // 让搜索结果项绑定数据，以供显示出来
            module.onBind(fragment, holder, listViewItemData.getContentData(), listViewItemData.isShowCategory());
        }
    }


    @Override
    public int getItemCount() {
        return this.results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is returned for an out-of-range position or a null row, and that value maps to no
        // provider.
        int ret = -1;
        if (checkPositionValid(position)) {
            ListViewItemData data = this.results.get(position);
            if (data != null) {
                ret = data.getViewType();
            }
        } else {
            Log.w(TAG, "getItemViewType时，无效的position=" + position);
        }
        return ret;
    }

    // 设置recycleView中item的点击触发
    private void setItemClickListener(RecyclerView.ViewHolder vh, View view) {
        view.setOnClickListener(v -> {
            // The position is read at click time, so a recycled holder acts on the row it
            // currently shows; a holder that is being removed reports RecyclerView.NO_POSITION
            // (-1), which the range check rejects.
            int position = vh.getAdapterPosition();
            if (!checkPositionValid(position)) {
                Log.w(TAG, "processOnClick时，无效的position=" + position);
                return;
            }
            ListViewItemData dataItem = this.results.get(position);
            if (dataItem == null) {
                Log.w(TAG, "processOnClick时，无效的dataItem=" + null);
                return;
            }

            // The holder's class, not the row's view type, chooses the branch here.
            if (vh instanceof SeeMoreViewHolder) {
                // （一定要通过ParentViewType来取，这样才能拿到它所属的那个大类）
                int matchvt = dataItem.getParentViewType();
                SearchableContent module = this.getContentType(matchvt);
                if (module == null) {
                    Log.w(TAG, "processOnClick时，无效的parentViewType="
                            + matchvt + "，通过它获取到的module=null!");
                    return;
                }

                // 调用所属搜索模块的查看更多点击回调
                module.doClickMore(fragment, v);
            }
            // 普通搜索结果项
            else {
                int matchvt = dataItem.getViewType();
                SearchableContent module = this.getContentType(matchvt);
                if (module == null) {
                    Log.w(TAG, "processOnClick时，无效的viewType=" + matchvt + "，通过它获取到的module=null!");
                    return;
                }
                // 调用搜索模块中的点击回调
                module.doClick(fragment, vh, v, dataItem.getContentData());
            }
        });
    }

    private boolean checkPositionValid(int position) {
        // With an empty list, size() - 1 is -1, so every position is rejected.
        return position >= 0 && position <= this.results.size() - 1;
    }

    private SearchableContent getContentType(int matchvt) {
        // 根据ViewType取得对应的搜索模块
        return this.searchableContent4ViewType.get(matchvt);
    }
}
