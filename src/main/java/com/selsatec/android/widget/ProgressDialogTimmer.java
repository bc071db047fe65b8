/*
 * Shows a progress dialog that can't be dismissed by touching outside it and, if it is still up
 * after delay milliseconds, calls the registered Observer's update with two null arguments. init
 * builds the dialog, a Handler tied to the constructing thread's Looper, and the timeout Runnable.
 * showProgressDialogForPairing(true) shows the dialog and schedules the timeout;
 * showProgressDialogForPairing(false), also reached through the back key, cancels it, drops the
 * observer, dismisses and releases references. The observer is read only when the timeout fires,
 * so setObsrver works before or after showing, as long as it runs before the delay elapses.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.selsatec.chat.logic.main.loginimpl.OnLoginIMServerDialogProgress;

import java.util.Observer;

/**
 * 带超时回调的进度提示框
 */
public class ProgressDialogTimmer {

    /**
     * Log entries from this class carry the simple name of OnLoginIMServerDialogProgress.
     */
    private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();


    // 超时时间
    protected int delay = 6 * 1000;
    // 提示框内容
    protected String content = null;

    private Handler handler = null;

    private Runnable runnable = null;
    private Observer obserer = null;

    private AProgressDialog progressDialogForPairing = null;

    protected Activity parentActivity = null;

    /**
     * @param _activity 所属Activity
     * @param _content  提示框内容
     * @param delayTime 超时时间
     */
    public ProgressDialogTimmer(Activity _activity,
                                String _content, int delayTime) {
        this.parentActivity = _activity;
        this.content = _content;
        this.delay = delayTime;
        // init must run after the fields are set, because the dialog is built from content and
        // parentActivity.
        init();
    }

    public ProgressDialogTimmer(Activity _activity,
                                int resedContentId, int delayTime) {
        // The string resource is resolved through the activity, so _activity must not be null
        // here.
        this(_activity, _activity.getString(resedContentId), delayTime);
    }

    protected void init() {
        progressDialogForPairing = new AProgressDialog(parentActivity, content);
        progressDialogForPairing.setTitle(null);
        progressDialogForPairing.setCanceledOnTouchOutside(false);
        // Returning false keeps the dialog's default key handling, and the repeat-count check
        // means a held back key hides it only once.
        progressDialogForPairing.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                // back键关闭提示框
                backPressed();
            }
            return false;
        });

        handler = new Handler();
        // 超时后通知观察者
        runnable = () -> {
            if (obserer != null) {
                // The observer is read when the timeout fires, not when it was scheduled.
                obserer.update(null, null);
            }
        };
    }

    /**
     * 显示或关闭loading提示
     */
    public void showProgressDialogForPairing(boolean show) {
        if (show) {
            try {
                if (parentActivity != null && !parentActivity.isFinishing()) {
                    progressDialogForPairing.show();
                }
                // The timeout is scheduled even when the dialog was not shown because the activity
                // is finishing.
                handler.postDelayed(runnable, delay);
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // Removing the callback and clearing the observer first means no timeout notice
            // arrives after hiding.
            handler.removeCallbacks(runnable);
            obserer = null;
            if (progressDialogForPairing != null && progressDialogForPairing.isShowing() && !parentActivity.isDestroyed()) {
                progressDialogForPairing.dismiss();
            }
            // After this the dialog and activity fields are null, so isShowing reports false from
            // then on.
            tryClearForWeak();
        }
    }

    /**
     * 释放引用
     */
    protected void tryClearForWeak() {

        if (obserer != null) {
            obserer = null;
        }

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (progressDialogForPairing != null) {
            progressDialogForPairing = null;
        }
        if (parentActivity != null) {
            parentActivity = null;
        }
    }

    /**
     * back键：关闭提示框
     */
    protected void backPressed() {
        showProgressDialogForPairing(false);
    }

    public Observer getObsrver() {
        return obserer;
    }

    public void setObsrver(Observer value) {
        obserer = value;
    }

    public boolean isShowing() {
        // The null check covers the released state left by tryClearForWeak.
        return (progressDialogForPairing != null && progressDialogForPairing.isShowing());
    }
}
