/*
 * Runs a background data load behind an optional progress dialog and hands the outcome to subclass
 * callbacks. onPreExecute builds the dialog from the stored context and message. onPostExecute
 * dismisses the dialog and, only while the context's Activity is still usable, passes the result
 * on. A DataFromServer result is unwrapped to its return value and goes to onPostExecuteImpl on
 * success or onPostExecuteFailImpl on failure; any other result goes to onPostExecuteImpl as is.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask2<Params, Progress, Result> extends AsyncTask2<Params, Progress, Result> {

	private static final String TAG = DataLoadingAsyncTask2.class.getSimpleName();

	/** 上下文 */
	protected Context context = null;

	/**
	 * 进度条
	 */
	protected Dialog pd = null;

	public DataLoadingAsyncTask2(Context context, String showMessage) {
		super();

		this.context = context;
		this.showMessage = showMessage;
	}

	public DataLoadingAsyncTask2(Context context) {
		this(context, true);
	}

	public DataLoadingAsyncTask2(Context context, boolean showProgress) {
		// The context must be non-null here, because its resources supply the default message.
		// showProgress is assigned after delegation, so it overrides the field's default of true.
		this(context, context.getResources().getString(R.string.general_data_loading));
		this.showProgress = showProgress;

	}

	/**
	 * A context that is not an Activity yields null, which makes checkContextValid false, so no
	 * callback ever runs for such a context.
	 */
	public Activity getParentActivity() {
		if (context instanceof Activity) {
			return ((Activity) context);
		}
		
		return null;
	}

	/**
	 * 是否显示进度条
	 */
	protected boolean showProgress = true;
	
	/**
	 * 是否显示进度条
	 * @return
	 */
	public boolean isShowProgress() {
		return showProgress;
	}

	/**
	 * 是否显示进度条
	 * @param showProgress
	 */
	public DataLoadingAsyncTask2 setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
		
		return this;
	}

	/**
	 * 执行http操作时显示的提示
	 */
	protected String showMessage = null;

	/**
	 * 创建进度条，需要时显示；失败时返回null
	 * @return
	 */
	protected Dialog createProgressDialog() {
		try {
			// The dialog is always created, even when showProgress is false; it is just not shown.
			// On failure pd stays null, which is why onPostExecute null-checks it.
			AProgressDialog pd = new AProgressDialog(this.context, this.showMessage);

			if (showProgress) {
				pd.show();
			}
			return pd;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 异步任务的开始
	 */
	@Override
	protected void onPreExecute() {
		this.pd = createProgressDialog();
	}

	/**
	 *  异步任务的结束
	 */
	@Override
	protected void onPostExecute(Result result) {

		try {
			// Results that are not DataFromServer skip checkResultValid entirely.
			if (result instanceof DataFromServer) {
				if (checkResultValid(result)) {
					System.out.println("--成功");

					// 关闭进度条
					if (this.pd != null && this.pd.isShowing()) {
						this.pd.dismiss();
					}
					

					// 回调处理返回值
					if (checkContextValid()) {
						onPostExecuteImpl(((DataFromServer) result).getReturnValue());
					}

				} else { // 操作失败
					System.out.println("--失败");

					// 关闭进度条
					if (this.pd != null) {
						this.pd.dismiss();
					}


					// 回调失败处理
					if (checkContextValid()) {
						onPostExecuteFailImpl(((DataFromServer) result).getReturnValue());
					}

				}
			} else {
				// 关闭进度条
				if (this.pd != null) {
					this.pd.dismiss();
				}

				// 回调处理结果
				if (checkContextValid()) {
					onPostExecuteImpl(result);
				}

			}
		} catch (Exception e) {
			// Exceptions thrown by the callbacks are logged here and not rethrown.
			Log.w(TAG, e.getMessage(), e);
		}

	}

	/**
	 * 检查context是否有效
	 * @return
	 */
	private boolean checkContextValid() {

		boolean rtn = false;

		try {
			Activity ac = getParentActivity();

			if (ac != null) {
				// This is false only when the Activity is both finishing and already destroyed, or
				// when there is no Activity.
				if (!ac.isFinishing()) {
					rtn = true;
				} else {
					if (!ac.isDestroyed()) {
						rtn = true;
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		return rtn;
	}

	/**
	 * 检查结果是否成功
	 * @param result
	 * @return
	 */
	protected boolean checkResultValid(Result result) {
		// The unchecked cast is reached only from the instanceof DataFromServer branch of
		// onPostExecute.
		return result != null && HttpServiceFactory4A.isSuccess( (DataFromServer) result , this.context);
	}

	/**
	 * 真正的方法，在地后面调用
	 */
	protected abstract void onPostExecuteImpl(final Object object);

	/**
	 * 失败时调用
	 * 该方法需要被覆盖
	 */
	protected void onPostExecuteFailImpl(final Object object) {
	}
	
	protected String ss(int stringResId) {
		// This needs a non-null context.
		return context.getResources().getString(stringResId);
	}
}
