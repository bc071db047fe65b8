/*
 * Hosts the search result list: it obtains a DataSourceViewModel, forwards search requests to it,
 * and turns each value published on its LiveData into list rows or the no-data view. Three views
 * take turns on screen: the hint row (shown by clearResult or updateHint), the RecyclerView of
 * results, and the no-data layout. The adapter is created on the first non-empty result and then
 * reused, while doSearch and clearResult empty it. Scrolling the list hides the soft keyboard.
 */
package com.selsatec.chat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.content.SearchableContent;
import com.selsatec.chat.logic.search.model.SearchCompleteData;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.List;

/**
 * 用于搜索结果展示的Fragment。
 */
public class SearchImplFragment extends BaseFragment {
    private LinearLayout noDataLinearLayout;
    private RecyclerView resultListView;
    private LinearLayout hintLinearLayout;
    private TextView hintTextView;
    // 消息列表的适配器
    private SearchResultListAdapter resultListAdapter;

    private DataSourceViewModel dataSourceViewModel = null;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.search_result_fragment, container, false);

        // The ViewModel is scoped to this fragment, so its search thread and keyword state live as
        // long as the fragment's ViewModelStore.
        this.dataSourceViewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);
        // Tied to the view's lifecycle, so onSearchComplete stops once this view is destroyed.
        this.dataSourceViewModel.getResultLiveData().observe(getViewLifecycleOwner(), this::onSearchComplete);

        this.resultListView = (RecyclerView) contentView.findViewById(R.id.search_result_fragment_recyclerView);
        // A new view needs its own adapter, created on the next non-empty result.
        this.resultListAdapter = null;
        this.noDataLinearLayout = (LinearLayout) contentView.findViewById(R.id.search_result_fragment_nodataLL);

        this.hintLinearLayout = (LinearLayout) contentView.findViewById(R.id.search_result_fragment_descLL);
        this.hintTextView = (TextView) contentView.findViewById(R.id.search_result_fragment_descTextView);
        return contentView;
    }

    @Override
    protected void initListeners() {
        // Fires on every scroll state change, including the drag start, so the keyboard is hidden
        // as soon as the user touches the list.
        this.resultListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * Callback method to be invoked when RecyclerView's scroll state changes.
             *
             * @param recyclerView The RecyclerView whose scroll state has changed.
             * @param newState     The updated scroll state, 0=RecyclerView.SCROLL_STATE_IDLE
             */
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 触发隐藏键盘
                WidgetUtils.hideInputMethod(SearchImplFragment.this.getActivity(), getView());
            }
        });
    }

    // 用于触发搜索
    public void doSearch(final String keyword, final List<SearchableContent> searchableContents) {
        // 搜索前清空已有结果
        if(this.resultListAdapter!=null) {
            // Clearing first keeps rows from the previous keyword out of the new results, because
            // onSearchComplete only appends.
            this.resultListAdapter.clearResult();
        }

        // 隐藏提示信息
        hintLinearLayout.setVisibility(View.GONE);

        // The ViewModel ignores an empty keyword and a keyword identical to one still in progress;
        // in those cases no callback follows.
        this.dataSourceViewModel.doSearch(keyword, searchableContents);
    }

    // 搜索完成时的回调，用于通知界面展示结果或无数据
    private void onSearchComplete(final SearchCompleteData result) {
        // 搜索有结果
        if (result != null && result.getSearchedResults().size() > 0) {
            // Called once per provider that returned rows, so a single search can append several
            // category blocks to the same adapter.
            this.resultListView.setVisibility(View.VISIBLE);
            this.noDataLinearLayout.setVisibility(View.GONE);

            // The adapter and layout manager are attached only once, and later searches reuse them
            // after the data has been cleared.
            if (this.resultListAdapter == null) {
                // RecycleViewAdapter
                this.resultListAdapter = new SearchResultListAdapter(this);
                this.resultListView.setAdapter(resultListAdapter);
                // RecycleView的各个item样式
                this.resultListView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            }

            this.resultListAdapter.addSearchResult(result);
        }
        // 搜索无结果
        else {
            // A null value means that no provider had rows for the current keyword.
            this.resultListView.setVisibility(View.GONE);
            this.noDataLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    // 用于清理已有的搜索结果
    public void clearResult(){
        // 清理
        if (this.resultListAdapter != null) {
            this.resultListAdapter.clearResult();
        }
        // Returns the screen to its idle state: the hint is visible and both the list and the
        // no-data view are hidden.
        this.hintLinearLayout.setVisibility(View.VISIBLE);
        this.noDataLinearLayout.setVisibility(View.GONE);
        this.resultListView.setVisibility(View.GONE);
    }

    public void updateHint(String hint) {
        // An empty or null hint hides the hint row instead of showing blank text.
        if (CommonUtils.isStringEmpty(hint)) {
            this.hintLinearLayout.setVisibility(View.GONE);
        } else {
            this.hintLinearLayout.setVisibility(View.VISIBLE);
            this.hintTextView.setText(hint);
        }
    }
}
