/*
 * An abstract fragment base that runs a fixed build order. onCreate calls the onCreateAfter hook,
 * and onCreateView passes any arguments to initDataFromIntent, then builds the view with
 * initViews, then calls initListeners and initOthers, and returns the view from initViews.
 * Subclasses must supply initViews; the other hooks do nothing by default. It also offers
 * shortcuts for string resources, formatted text, the application's IM client manager and local
 * user, the context and activity, and refreshing only the visible rows of a RecyclerView.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * Fragment基类（提供一些方便子类快速实现的公共方法）。
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 预留之便于子类们处理逻辑
        onCreateAfter();
    }

    protected void onCreateAfter(){
        // 实现类按需实现之
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Arguments are read before initViews so views can be filled from them; when no arguments
        // were set, initDataFromIntent is skipped.
        Bundle data = getArguments();
        if(data != null)
            initDataFromIntent(data);

        rootView = initViews(inflater, container);
        // Runs after initViews, so listener setup can rely on the views already existing.
        initListeners();
        initOthers();
        return rootView;
    }

    /**
     * 初始化来自{@link #getArguments()}的数据，可选的。
     *
     * @param data 初始化的数据将从本参数中获得
     * @see #getArguments()
     */
    protected void initDataFromIntent(Bundle data){}

    protected abstract View initViews(LayoutInflater inflater, ViewGroup container);

    protected void initListeners(){}

    protected void initOthers(){}

    public String $$(int stringId){
        return getResources().getString(stringId);
    }

    /**
     * 按资源id中的消息格式模板填充参数后返回最终文本。
     *
     * @param messageFormatPatternResId 消息格式模板，形如："选择来自{0}的人与您聊聊!"
     * @param arguments 要填充消息模板的参数
     * @return 完成模板填充后的最终文本
     * @see ToolKits#i18n(android.content.Context, int, Object...)
     */
    protected String i18n(int messageFormatPatternResId, Object... arguments) {
        return ToolKits.i18n(this.getContext(), messageFormatPatternResId, arguments);
    }

    protected UserEntity lu(){
        // Any exception from the lookup is logged and turned into null, so callers must check for
        // null.
        try {
            return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        }catch (Exception e){
            Log.w(TAG, e);
            return null;
        }
    }

    protected IMClientManager imc(){
        return MyApplication.getInstance2().getIMClientManager();
    }

    public Context c(){
        return this.getContext();
    }

    public Activity a(){
        return this.getActivity();
    }

    // 默认不处理触屏事件，子类可按需覆盖
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * 仅通知可见区域的{@link RecyclerView.Adapter}数据已改变。
     *
     * @param layoutManager {@link RecyclerView.LayoutManager}
     * @param adapter {@link RecyclerView.Adapter}
     */
    public void notifyVisibleDataSetChanged(LinearLayoutManager layoutManager, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        try {
            if(layoutManager != null && adapter != null) {
                int visibleFirstPos = layoutManager.findFirstVisibleItemPosition();
                int visibleLastPos = layoutManager.findLastVisibleItemPosition();
                // Both ends are inclusive: first 3 and last 7 give a count of 5, covering
                // positions 3 to 7.
                int visibleCount = visibleLastPos - visibleFirstPos + 1;
                // Passing a payload marks this as a partial change for those rows.
                adapter.notifyItemRangeChanged(visibleFirstPos, visibleCount ,"any");
            } else {
                Log.w(TAG, "无效的参数：layoutManager="+layoutManager+"， adapter="+adapter);
            }
        } catch (Exception e) {
            // Failures are only logged and never rethrown to the caller.
            Log.w(TAG, e);
        }
    }
}
