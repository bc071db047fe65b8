/*
 * Runs a keyword search over a list of SearchableContent providers on one dedicated background
 * looper thread, and publishes each provider's non-empty result list to resultLiveData through the
 * handler of the thread that created this object. The keyword field is shared between callers and
 * the queued task: doSearch sets it, each task delivers only while it still equals its own
 * keyword, and the task clears it when done. Tasks run one at a time in post order, so a newer
 * keyword silences an older task that has not finished. A null value is posted when no provider
 * returned rows for the still-current keyword.
 */
package com.selsatec.chat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.logic.search.content.SearchableContent;
import com.selsatec.chat.logic.search.model.SearchCompleteData;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.List;

/**
 * 搜索功能的数据源，管理当前页面下的搜索功能。
 */
public class DataSourceViewModel extends ViewModel {
    private static final String TAG = DataSourceViewModel.class.getSimpleName();

    /**
     * ViewModel中没有上下文Context，不应该进行过多的逻辑处理，所以这里只是用于通知界面。
     */
    private MutableLiveData<SearchCompleteData> resultLiveData = null;

    /**
     * 当前的搜索关键字，目前搜索是异步进行的，当结果数据返回时此关键字可用于过滤结果有效性.
     */
    private String keyword = null;

    /**
     * 最近一次请求的搜索关键字，任务结束后不会被清除，用于主线程投递结果时判断有效性.
     */
    private volatile String latestKeyword = null;

    /**
     * 后台线程，用于一般的异步数据处理.
     */
    private Handler backgroundHandler = null;

    /**
     * 主线程对应的Handler，用于调用runOnUiThread的方式.
     */
    private Handler mainHandler = new Handler();

    /**
     * 串行执行线程
     */
    private HandlerThread serialThread = null;

    public DataSourceViewModel() {
        super();
        resultLiveData = new MutableLiveData<>();

        // 保证有一个异步线程是启用的
        if (backgroundHandler == null) {
            // A single HandlerThread makes queued searches run strictly one after another instead
            // of in parallel.
            serialThread = new HandlerThread("search");
            serialThread.start();
            backgroundHandler = new Handler(serialThread.getLooper());
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@【搜索功能-DataSourceViewModel】onCleared被调用了！");
        // 清理掉异步线程
        if (serialThread != null) {
            // Quitting discards searches still waiting in the queue, so no results are posted for
            // them.
            serialThread.quit();
        }
    }

    /**
     * 触发搜索，搜索结果可通过Observer进行订阅。
     *
     * @param k 搜索关键字
     */
    public void doSearch(final String k, final List<SearchableContent> searchableContents) {
        if (CommonUtils.isStringEmpty(k)) {
            Log.w(TAG, "无效的搜索关键字，k=null !");
            return;
        }

        // Only a keyword whose task is still pending or running counts as a repeat, because the
        // task resets keyword to null when it finishes. Calling doSearch("ab") twice in a row
        // ignores the second call, but a later doSearch("ab") after completion searches again.
        if (keyword != null && keyword.equals(k)) {// 防止重复搜索
            Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k=" + k + "） !");
            return;
        }

        // 保存搜索关键字
        synchronized (this) {
            this.keyword = k;
            this.latestKeyword = k;
        }

        // 开始异步搜索
        this.backgroundHandler.post(
                () -> {
                    // 该关键字是否被执行过回调
                    boolean calledChatResult = false;

                    for (SearchableContent c : searchableContents) {
                        // 搜索过程中，需应用当前界面中的关键字是否发生变化
                        List r = c.doSearch(k, c.isShowAllResult());
                        // The live keyword is checked for each provider. If doSearch("a") is
                        // followed by doSearch("ab") while "a" is still running, the remaining "a"
                        // rows are dropped and the queued "ab" task delivers instead.
                        if ((k.equals(this.keyword) && (r != null && r.size() > 0))) {
                            calledChatResult = true;
                            // 主线程通知结果
                            this.mainHandler.post(
                                    () -> {
                                        if (k.equals(this.latestKeyword)) {
                                            this.resultLiveData.setValue(new SearchCompleteData(c, r));
                                        }
                                    }
                            );
                        }
                    }

                    // 如果全部数据提供者都没有返回有用数据，则触发无数据UI显示
                    if (k.equals(keyword) && !calledChatResult) {
                        // 主线程通知结果
                        this.mainHandler.post(
                                () -> this.resultLiveData.setValue(null)
                        );
                    }

                    // 只清除本次任务自己的关键字，以免影响后续已排队的搜索
                    synchronized (this) {
                        if (k.equals(this.keyword)) {
                            // Guarded so that a finished older task does not erase a keyword that a
                            // newer call has already set.
                            this.keyword = null;
                        }
                    }
                }
        );

    }

    public MutableLiveData<SearchCompleteData> getResultLiveData() {
        return this.resultLiveData;
    }

}
