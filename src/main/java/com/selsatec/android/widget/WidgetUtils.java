/*
 * Static UI helpers used all over the app: typed toasts (only the types whose bit is set in
 * toastTypeSurport are shown), message and yes/no dialogs, dp conversion, search keyword
 * colouring, an EditText length counter, cursor and compound-drawable helpers, layout-param
 * tweaks, the one-time highlight flash of a chat row, and rendering a view into a bitmap.
 * Toasts may be asked for from any thread; they are shown on the main thread.
 */
package com.selsatec.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Locale;

/**
 * Every member is static. The toast helpers all go through toast(), which filters by the shared
 * toastTypeSurport mask and reaches the main thread through runOnMain.
 */
public class WidgetUtils
{
	private static final String TAG = WidgetUtils.class.getSimpleName();

	/**
	 * 可显示的toast类型（位掩码：第n位对应ToastType序号n），未置位的类型只记日志不显示.
	 */
	public static int toastTypeSurport = 31;

	/** toast的类型 */
	public enum ToastType
	{
		/**
		 * Each constant's ordinal is its bit in toastTypeSurport (INFO 0, OK 1, WARN 2, ERROR 3),
		 * so reordering or inserting constants changes which mask bit controls which type.
		 */
		INFO, OK, WARN, ERROR
	}

	public static void showToast(Context context, String text)
	{
		showToast(context, text, ToastType.INFO);
	}

	public static void showToast(Context context, String text, ToastType type)
	{
		toast(context, text, type, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, String text, ToastType type)
	{
		toast(context, text, type, Toast.LENGTH_LONG);
	}

	private static void toast(Context context, String text, ToastType type, int duration)
	{
		if(context == null)
			return;
		// With the default 31 (binary 11111) every type passes. With a mask of 11 (binary 1011),
		// WARN tests 1 << 2 = 4, and 11 & 4 is 0, so the text is only logged.
		if((toastTypeSurport & (1 << type.ordinal())) == 0)
		{
			Log.i(TAG, "toast(" + type + ") not shown: " + text);
			return;
		}
		// The application context is used so that a toast posted for later does not hold on to an
		// Activity; the given context is the fallback when it has none.
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		runOnMain(() -> Toast.makeText(app, text, duration).show());
	}

	/**
	 * Runs the task inline when already on the main looper, so a main-thread caller sees the
	 * effect before returning; otherwise it posts through a new main-looper Handler.
	 */
	private static void runOnMain(Runnable r)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * 显示一个只有"确定"按钮的信息对话框（context不是可用的Activity时改为toast）.
	 */
	public static void showWithDialog(Context context, String title, CharSequence message)
	{
		// A dialog needs a live Activity window. An Application or service context, or a finishing
		// Activity, gets the message as a long INFO toast instead, which the mask can still
		// suppress.
		if(!(context instanceof Activity) || ((Activity) context).isFinishing())
		{
			showToastLong(context, String.valueOf(message), ToastType.INFO);
			return;
		}
		runOnMain(() -> new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.general_ok, null)
				.show());
	}

	/**
	 * 显示确认对话框：按钮文字取自各Action的名称（为空时用"确定"/"取消"），点击后执行对应Action.
	 *
	 * @param ok 确认时执行
	 * @param cancel 取消时执行，可为null
	 */
	public static void areYouSure(Context context, String message, String title, Action ok, Action cancel)
	{
		// context.getString is called for the fallback texts, so context must not be null even
		// when both Actions carry names.
		String okText = ok != null && ok.getName() != null ? ok.getName() : context.getString(R.string.general_ok);
		String cancelText = cancel != null && cancel.getName() != null ? cancel.getName() : context.getString(R.string.general_cancel);
		// Unlike showWithDialog, this builds the dialog directly, so it must be called on the main
		// thread.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, (dialog, which) -> {
					// AlertDialog dismisses itself after this listener returns, so the Action does
					// not need to.
					if(ok != null)
						ok.actionPerformed(dialog);
				})
				.setNegativeButton(cancelText, (dialog, which) -> {
					if(cancel != null)
						cancel.actionPerformed(dialog);
				})
				.show();
	}

	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5 = 28.0, so 28 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 把文本中所有（不分大小写）出现的关键字着色.
	 *
	 * @return 着色后的文本；文本或关键字为空、或文本中没有关键字时返回null
	 */
	public static SpannableStringBuilder coloredStringForSearch(Context context, String text, String keyword, int colorResId)
	{
		if(text == null || keyword == null || keyword.length() == 0)
			return null;
		// Matches are found in lowercased copies, and their indices are then used as span
		// positions in the original text.
		String lowerText = text.toLowerCase(Locale.ROOT);
		String lowerKey = keyword.toLowerCase(Locale.ROOT);
		int index = lowerText.indexOf(lowerKey);
		if(index < 0)
			return null;

		int color = ContextCompat.getColor(context, colorResId);
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		while(index >= 0)
		{
			ssb.setSpan(new ForegroundColorSpan(color), index, index + lowerKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after the end of each match, so matches never overlap: text
			// "aaaa" with key "aa" gets spans at 0-2 and 2-4, but not at 1-3.
			index = lowerText.indexOf(lowerKey, index + lowerKey.length());
		}
		return ssb;
	}

	/**
	 * 在counterView中实时显示输入框的字数（输入框设置了maxLength时显示为"已输入/最大值"）.
	 */
	public static void setTextLengthCounter(EditText editText, TextView counterView)
	{
		int max = -1;
		// If several LengthFilters are set, the last one wins. With none, max stays -1 and the
		// counter shows the bare length.
		for(InputFilter f : editText.getFilters())
		{
			if(f instanceof InputFilter.LengthFilter)
				max = ((InputFilter.LengthFilter) f).getMax();
		}
		final int maxLength = max;
		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// For 12 characters and a limit of 140 this shows "12/140"; without a limit it
				// shows "12".
				counterView.setText(maxLength > 0 ? s.length() + "/" + maxLength : String.valueOf(s.length()));
			}
		};
		editText.addTextChangedListener(tw);
		// Called once by hand so that the counter matches any text already in the field before the
		// first edit.
		tw.afterTextChanged(editText.getText());
	}

	/**
	 * 把光标移到输入框文字末尾.
	 *
	 * @param requestFocus true表示同时让输入框获得焦点
	 */
	public static void setCursorToEnd(EditText editText, boolean requestFocus)
	{
		if(requestFocus)
			editText.requestFocus();
		editText.setSelection(editText.getText().length());
	}

	/** 在文本左侧显示一个图标. */
	public static void setDrawLeft(Context context, int drawableResId, TextView view)
	{
		Drawable d = AppCompatResources.getDrawable(context, drawableResId);
		view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	/**
	 * 隐藏输入法.
	 *
	 * @param view 当前拥有焦点的view，为null时取Activity的根view
	 */
	public static void hideInputMethod(Context context, View view)
	{
		if(context == null)
			return;
		// With no view given, the Activity's decor view supplies the window token. A non-Activity
		// context without a view does nothing.
		if(view == null && context instanceof Activity)
			view = ((Activity) context).getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 设置view的外边距（像素），view须在支持外边距的父布局中. */
	public static void setMargins(View view, int left, int top, int right, int bottom)
	{
		if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
		{
			((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			// The margins are changed inside the existing params object, so requestLayout is
			// needed for them to take effect. Views whose params are of another type are left
			// unchanged.
			view.requestLayout();
		}
	}

	/** 设置view的高度（像素）. */
	public static void setHeight(View view, int heightPx)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp != null)
		{
			lp.height = heightPx;
			// Assigning the params again makes the view lay itself out anew. A view that has no
			// params yet is left as it is.
			view.setLayoutParams(lp);
		}
	}

	/** 设置view的宽度（dp）. */
	public static void setLayoutWidth(Context context, View view, int widthDp)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp != null)
		{
			lp.width = dip2px(context, widthDp);
			view.setLayoutParams(lp);
		}
	}

	/**
	 * 让聊天列表中的一行闪一下背景色（用于定位到某条消息后的提示），只闪一次.
	 */
	public static void highlightOnceMessageItem(Message message, View itemView)
	{
		message.setHighlightOnce(false);
		final Drawable originalBg = itemView.getBackground();
		int from = ContextCompat.getColor(itemView.getContext(), R.color.widget_highlight_once_bg);
		// Masking with 0x00FFFFFF keeps red, green and blue and zeroes alpha, so the row fades to
		// the same hue fully transparent; for 0xFFFFF3C0 the end value is 0x00FFF3C0.
		ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, from & 0x00FFFFFF);
		anim.setDuration(1500);
		// The solid colour set below shows for 300 ms, then fades over 1500 ms, 1.8 s in all.
		anim.setStartDelay(300);
		anim.addUpdateListener(a -> itemView.setBackgroundColor((Integer) a.getAnimatedValue()));
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Restores the background the row had before, which may be a drawable or null,
				// rather than leaving it transparent.
				itemView.setBackground(originalBg);
			}
		});
		// Set before start() so the highlight is visible during the start delay, before any update
		// callback has run.
		itemView.setBackgroundColor(from);
		anim.start();
	}

	/**
	 * 把view当前的样子画到一张位图中（未布局过的view先按内容大小测量布局）.
	 */
	public static Bitmap generateBitmap(View view)
	{
		if(view.getWidth() <= 0 || view.getHeight() <= 0)
		{
			// An UNSPECIFIED spec with size 0 lets the view take the size its content asks for in
			// both directions.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// If the view still measures 0 wide or high, Bitmap.createBitmap throws
		// IllegalArgumentException.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}
}
