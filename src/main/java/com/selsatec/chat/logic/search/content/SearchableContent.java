/*
 * Contract that every searchable category implements, so the search screen can treat all
 * categories alike. R is the item type a search returns and V is the RecyclerView.ViewHolder that
 * renders it. The final doSearch, doClick and doClickMore wrappers do the shared work of recording
 * the keyword or hiding the soft keyboard, then call the subclass's Impl method. The activity sets
 * showAllResult on each module before any search runs.
 */
package com.selsatec.chat.logic.search.content;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.List;

/**
 * 抽象的可搜索内容单元抽象类.这些可被隐入到全局搜索功能中用以对各种类型的数据进行全文搜索。
 */
public abstract class SearchableContent<R, V extends RecyclerView.ViewHolder>
{
    /** 缺省的显示搜索结果列表中各项最大结果数（其它项可点击"更多"项跳到更详细的界面后查看） */
    public final static int RESULT_LIST_ITEM_DEFAULT_SHOW_COUNT = 3;

    /** 当前的搜索关键字，null表示无搜索 */
    protected String currentKeyword = null;
    /** 展示全部结果标志 */
    protected boolean showAllResult = false;

    /**
     * An adaptation of {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)} but
     * with fragment inject.
     */
    public abstract V onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType);

    /**
     * An adaptation of {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)}
     * but with fragment inject.
     *
     * @param showCatlog 因为此实现类要支持各种类型的数据，所以需自己用参数来外送这些信息
     */
    public abstract void onBind(Fragment fragment, V holder, R item, boolean showCatlog);

    /**
     * 用户点击了具体的结果项后的回调方法.
     */
    public final void doClick(Fragment fragment, V holder, View view, R item)
    {
        // Hides the keyboard before the subclass handles the tap.
        WidgetUtils.hideInputMethod(fragment.getActivity(), view);
        doClickImpl(fragment, holder, view, item);
    }

    public abstract void doClickImpl(Fragment fragment, V holder, View view, R item);

    /**
     * 用户点击更多结果项的回调方法.
     */
    public final void doClickMore(Fragment fragment, View view)
    {
        WidgetUtils.hideInputMethod(fragment.getActivity(), view);
        doClickMoreImpl(fragment, view);
    }

    public abstract void doClickMoreImpl(Fragment fragment, View view);

    /**
     * 记录当前搜索关键字并调用各自的搜索实现方法体
     *
     * @param currentKeyword
     *            输入的关键词
     * @param showAllResult
     *            如果为true则表示要求展示所有搜索结果，否则只展示部分结果（没展示的结果通过"更多"按钮链接到新界面中进行展示）。
     */
    public final List<R> doSearch(String currentKeyword, boolean showAllResult)
    {
        // Stored before the subclass runs, so later onBind and "more" calls see the keyword of
        // this search.
        this.currentKeyword = currentKeyword;
        return doSearchImpl(currentKeyword, showAllResult);
    }

    public abstract List<R> doSearchImpl(String currentKeyword, boolean showAllResult);

    /**
     * 获得当前可搜索内容在界面显示的布局id。
     *
     * @return 返回相应布局文件的id
     */
    public abstract int getViewType();

    /**
     * 获得当前可搜索内容的类目名称。
     */
    public abstract String getCategory();

    /** 是否展示全部搜索结果数据 */
    public boolean isShowAllResult() {
        return showAllResult;
    }

    /**
     * Returns this so calls can be chained. It only stores the flag; doSearch takes its own
     * showAllResult argument.
     */
    public SearchableContent<R, V> setShowAllResult(boolean showAllResult) {
        this.showAllResult = showAllResult;
        return this;
    }
}
