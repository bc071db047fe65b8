/*
 * Small modal "please wait" dialog: an indeterminate spinner above a message, without a title bar
 * or the window's own frame. Used by the data-loading tasks and activities and by
 * ProgressDialogTimmer; setMessage changes the text while it is showing.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.selsatec.chat.R;

public class AProgressDialog extends Dialog
{
	private final TextView messageView;

	public AProgressDialog(Context context, String message)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_progress_dialog);
		if(getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		messageView = findViewById(R.id.widget_progress_dialog_message);
		setMessage(message);
	}

	public void setMessage(String message)
	{
		messageView.setText(message);
	}
}
