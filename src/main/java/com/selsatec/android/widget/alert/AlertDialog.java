/*
 * The app's own alert dialog, a direct android.app.Dialog (UserActivity flips Dialog's mShowing
 * field to keep it open after a button click). Built through the Builder: optional icon and
 * title, message, custom view and up to three buttons; a button whose text is null is not shown.
 * A button click calls its listener with this dialog and the DialogInterface.BUTTON_* id, then
 * dismisses the dialog.
 */
package com.selsatec.android.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * The constructor is private, so instances come only from Builder.show. The builder's fields are
 * read once, while the content is laid out.
 */
public class AlertDialog extends Dialog
{
	private AlertDialog(Context context, Builder b)
	{
		super(context);
		// The no-title feature must be requested before setContentView, because Android rejects
		// requestFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_alert_dialog);
		// A transparent window background leaves only the layout's own background visible, instead
		// of the default dialog frame.
		if(getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setCancelable(b.cancelable);

		// The title row is shown when either a title or an icon is set, so an icon-only dialog
		// gets an empty title text.
		if(b.title != null || b.iconResId != 0)
		{
			findViewById(R.id.widget_alert_dialog_titleLayout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.widget_alert_dialog_title)).setText(b.title);
			if(b.iconResId != 0)
			{
				ImageView icon = findViewById(R.id.widget_alert_dialog_icon);
				icon.setImageResource(b.iconResId);
				icon.setVisibility(View.VISIBLE);
			}
		}
		if(b.message != null)
		{
			findViewById(R.id.widget_alert_dialog_messageScroll).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.widget_alert_dialog_message)).setText(b.message);
		}
		if(b.view != null)
		{
			// A view reused from an earlier dialog must leave that one first.
			if(b.view.getParent() instanceof ViewGroup)
				((ViewGroup) b.view.getParent()).removeView(b.view);
			FrameLayout custom = findViewById(R.id.widget_alert_dialog_customLayout);
			custom.addView(b.view);
			custom.setVisibility(View.VISIBLE);
		}

		// The three buttons are set up independently. A null text skips a button, so a dialog can
		// end up with no buttons at all.
		setupButton(R.id.widget_alert_dialog_positiveBtn, b.positiveText, b.positiveListener, DialogInterface.BUTTON_POSITIVE);
		setupButton(R.id.widget_alert_dialog_negativeBtn, b.negativeText, b.negativeListener, DialogInterface.BUTTON_NEGATIVE);
		setupButton(R.id.widget_alert_dialog_neutralBtn, b.neutralText, b.neutralListener, DialogInterface.BUTTON_NEUTRAL);
	}

	private void setupButton(int id, CharSequence text, DialogInterface.OnClickListener l, int which)
	{
		// Returning before findViewById leaves the button with whatever visibility the layout
		// gives it.
		if(text == null)
			return;
		Button btn = findViewById(id);
		btn.setText(text);
		btn.setVisibility(View.VISIBLE);
		// The listener runs first, while the dialog is still showing. dismiss follows whether or
		// not a listener was given.
		btn.setOnClickListener(v -> {
			if(l != null)
				l.onClick(AlertDialog.this, which);
			dismiss();
		});
	}

	/**
	 * 对话框构建器（所有设置方法都返回本构建器）.
	 */
	public static class Builder
	{
		/**
		 * By default there is no title, message, icon, view or button, and the dialog is
		 * cancelable; an iconResId of 0 counts as no icon.
		 */
		private final Context context;
		private CharSequence title = null;
		private CharSequence message = null;
		private int iconResId = 0;
		private View view = null;
		private boolean cancelable = true;
		private CharSequence positiveText = null;
		private CharSequence negativeText = null;
		private CharSequence neutralText = null;
		private DialogInterface.OnClickListener positiveListener = null;
		private DialogInterface.OnClickListener negativeListener = null;
		private DialogInterface.OnClickListener neutralListener = null;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		/**
		 * The resource overloads use getText rather than getString, so styled text in the resource
		 * keeps its spans.
		 */
		public Builder setTitle(int titleResId)
		{
			return setTitle(context.getText(titleResId));
		}

		public Builder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageResId)
		{
			return setMessage(context.getText(messageResId));
		}

		public Builder setIcon(int iconResId)
		{
			this.iconResId = iconResId;
			return this;
		}

		public Builder setView(View view)
		{
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener)
		{
			return setPositiveButton(context.getText(textResId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener)
		{
			return setNegativeButton(context.getText(textResId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.neutralText = text;
			this.neutralListener = listener;
			return this;
		}

		/** Builds the dialog and shows it. */
		public AlertDialog show()
		{
			// Each call builds and shows a new dialog from the current fields, so one builder can
			// show several dialogs. A view set through setView moves to the newest one.
			AlertDialog dialog = new AlertDialog(context, this);
			dialog.show();
			return dialog;
		}
	}
}
