/*
 * Shows a web page in a WebView, taking its URL, title and a flag from the launching intent and
 * loading that URL once setup has finished. Links open inside the same view, load progress drives
 * a progress bar, and load errors reveal an error layout that reloads the page when tapped, while
 * every SSL error cancels the load. The title bar's more button opens a popup menu, built on first
 * use, for reloading, copying the URL or opening it in another browser; the intent flag blocks the
 * last two. Back steps through the WebView history before leaving the activity.
 */
package com.selsatec.android.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 嵌套HTML5标签页面公共组件(如果需要的话可代码里自行平台化URL加参数).
 * 
 */
public class CommonWebActivity2 extends ActivityRoot
{
	private final static String TAG = CommonWebActivity2.class
			.getSimpleName();

	private Button btnMore;
	protected WebView webView;
	private View layoutForError;
	protected ProgressBar progressView;
	private MorenChoicePopWindow menuWindowForMore = null;// 标题栏“更多”按钮弹出的菜单对话框

	private String titleFromIntent;
	protected String urlFromIntent;
	/**
	 * When true, the copy and open-with menu items show a hint dialog instead of using
	 * urlFromIntent.
	 */
	private boolean forSafeFromIntent;
	

	@Override
	protected void init(Bundle savedInstanceState)
	{
		super.init(savedInstanceState);

		initDatas();
	}

	@Override
	protected void initDataFromIntent()
	{
		// The list is read by position: 0 is the URL, 1 the title, 2 the flag; unboxing at index 2
		// throws if that entry is null.
		ArrayList<Object> intentDatas = IntentFactory.parseCommonWeb2Intent(getIntent());
		urlFromIntent = (String)intentDatas.get(0);
		titleFromIntent = (String)intentDatas.get(1);
		forSafeFromIntent = (Boolean)intentDatas.get(2);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.common_web_view_activity_titleBar;
		setContentView(R.layout.common_web_view_activity);

		setTitle(titleFromIntent);
		btnMore = getCustomeTitleBar().getRightGeneralButton();
		btnMore.setVisibility(View.VISIBLE);
		// The text is cleared so that only the more-icon background shows on the button.
		btnMore.setText("");
		btnMore.setBackgroundResource(R.drawable.common_title_btn_more);

		webView = (WebView) findViewById(R.id.common_web_view2_webview);
		progressView = (ProgressBar) findViewById(R.id.common_web_view_activity_progressbar);
		layoutForError = findViewById(R.id.common_web_view_activity_errorLL);

		//webView的一些设置
		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setJavaScriptEnabled(true);
		
		settings.setSupportZoom(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// Both clients are installed before initDatas calls loadUrl, so the first load already
		// reports progress and errors.
		webView.setWebViewClient(new mWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// A value of 100 hides the bar; any other value, for example 40, shows it and sets
				// it to 40.
				if (newProgress == 100) 
				{
					progressView.setVisibility(View.GONE);
				} 
				else 
				{
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	protected void initListeners()
	{
		btnMore.setOnClickListener(v -> showMoreMenu());
		// Tapping the error layout reloads the current page; onPageStarted then hides the layout
		// again.
		layoutForError.setOnClickListener(v -> reloadPage());
	}

	private void initDatas()
	{
		// Runs only after super.init returns, so webView and urlFromIntent must already be set by
		// then or this call fails.
		webView.loadUrl(urlFromIntent);
	}

	private void showErrorHint(boolean toShow)
	{
		// Showing only changes visibility when the layout is not already visible; hiding always
		// sets it to GONE.
		if(toShow){
			if(layoutForError.getVisibility() != View.VISIBLE)
				layoutForError.setVisibility(View.VISIBLE);
		}else{
			layoutForError.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 通用Web页面WebViewClient辅助类.
	 */
	private class mWebViewClient extends WebViewClient
	{
		/**
		 * Loading every URL here and returning true keeps link navigation inside this WebView and
		 * adds it to the history used by doBackLogic.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)// 点击网页里面的链接还是在当前的webview里跳转
		{
			view.loadUrl(url);
			return true;
		}
		
		/**
		 * Both onReceivedError overloads log the error and show the error layout; the
		 * request-based one is declared for API 21 (LOLLIPOP) and up and shows it only for
		 * main-frame errors.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			Log.e(TAG, "WEB【onReceivedError1】errorCode="+errorCode+"， description="+description);
			showErrorHint(true);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			// HTTP error statuses are only logged and do not show the error layout.
			Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode="+errorResponse.getStatusCode());
			super.onReceivedHttpError(view, request, errorResponse);
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			Log.e(TAG, "WEB【onReceivedError2】getErrorCode="+error.getErrorCode());
			if (request.isForMainFrame())
				showErrorHint(true);
			super.onReceivedError(view, request, error);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// The switch only picks a log message, and error codes not listed are not logged; the
			// load is cancelled for every SSL error, whatever its type.
			switch (error.getPrimaryError()) 
			{
				case SslError.SSL_NOTYETVALID:
					Log.w(TAG, "WEB【onReceivedSslError】The certificate is not yet valid.");
					break;
				case SslError.SSL_EXPIRED: 
					Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate has expired.");
					break;
				case SslError.SSL_IDMISMATCH:
					Log.w(TAG, "WEB【onReceivedSslError】The certificate Hostname mismatch.");
					break;
				case SslError.SSL_UNTRUSTED:
					Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate authority is not trusted.");
					break;
			}
			
			// 证书不合法时不继续加载
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			Log.e(TAG, "WEB【onPageStarted】"+url);
			// Each new load hides any error layout left from an earlier failure; an error during
			// this load shows it again.
			showErrorHint(false);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			Log.e(TAG, "WEB【onPageFinished】");
		}
	};

	/**
	 * 重新加载Web页面.
	 */
	private void reloadPage()
	{
		webView.reload();
	}

	/**
	 * 展示更多操作的pop窗口.
	 */
	private void showMoreMenu()
	{
		// The popup is built on the first tap and reused afterwards; the listener can read
		// menuWindowForMore because the field is set before any item can be clicked.
		if (menuWindowForMore == null)
		{
			// 菜单项点击监听器
			View.OnClickListener itemsOnClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The menu is dismissed before the chosen action runs, so a dialog opened by
					// the action is not covered by it.
					menuWindowForMore.dismiss();

					try
					{
						// The three action buttons share this listener, so the button's id selects
						// the action.
						int itemId = v.getId();
						if (itemId == R.id.common_web_activity_more_choice_dialog_btn_reload)
						{
							reloadPage();
						}
						else if (itemId == R.id.common_web_activity_more_dialog_btn_pick_copy)
						{
							if(forSafeFromIntent)
								WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.common_web_activity_more_choice_safe_hint));
							else
							{
								// This copies the URL from the intent, not the address of the page
								// currently shown after link navigation.
								ToolKits.copyTextToClipborad(CommonWebActivity2.this, urlFromIntent);
								WidgetUtils.showToast(CommonWebActivity2.this, $$(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
							}
						}
						else if (itemId == R.id.common_web_activity_more_dialog_btn_pick_openwith)
						{
							if(forSafeFromIntent)
								WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.common_web_activity_more_choice_safe_hint));
							else
								ToolKits.openWithSystemBrowsers(CommonWebActivity2.this, urlFromIntent);
						}
					}
					catch (Exception e)
					{
						// Any exception from the chosen action is logged and reported with a
						// general error dialog instead of escaping the click handler.
						Log.w(TAG, e);
						WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.general_error));
					}
				}
			};

			// 实例化选择框对象
			menuWindowForMore = new MorenChoicePopWindow(
					CommonWebActivity2.this, itemsOnClick);
		}

		// The popup is placed relative to btnMore each time it is shown.
		menuWindowForMore.showAtLocationA15(btnMore);
	}
	
	/**
	 * 更多功能的选择菜单对话框.
	 */
	private static class MorenChoicePopWindow extends ChoiceItemPopWindow
	{
		private Button btn_reload, btn_copy, btn_openwith, btn_cancel;

		public MorenChoicePopWindow(Activity context, View.OnClickListener mItemsOnClick)
		{
			super(context, mItemsOnClick, R.layout.common_web_activity_more_choice_dialog,
					R.id.common_web_activity_more_choice_dialog_pop_layout);
			// These modes let the popup work with the soft keyboard, resizing rather than being
			// covered by it.
			setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		@Override
		protected void initContentViewComponents(View mMenuView)
		{
			// The reload, copy and open-with buttons get the activity's shared listener, while
			// cancel gets the base class's own listener from createCancelClickListener.
			btn_reload = (Button) mMenuView.findViewById(R.id.common_web_activity_more_choice_dialog_btn_reload);
			btn_copy = (Button) mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy);
			btn_openwith = (Button) mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_openwith);
			btn_cancel = (Button) mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_cancel);

			// 取消按钮
			btn_cancel.setOnClickListener(createCancelClickListener());

			// 设置按钮监听
			btn_reload.setOnClickListener(mItemsOnClick);
			btn_copy.setOnClickListener(mItemsOnClick);
			btn_openwith.setOnClickListener(mItemsOnClick);
		}
	}

	
	@Override
	protected void doBackLogic()
	{
		// Back first goes to the previous page in the WebView; only when there is none does the
		// base back logic run.
		if(webView.canGoBack())
			webView.goBack();
		else
			super.doBackLogic();
	}
}
