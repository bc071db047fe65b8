/*
 * The title bar that activity layouts place as <com.selsatec.android.widget.CustomeTitleBar/>. It
 * builds its own children from widget_custome_title_bar: a back button (inside a LinearLayout) that
 * runs the hosting ActivityRoot's doBackLogic, a left and a right general button (hidden until a
 * caller asks for them), the centred title text, the right button layout
 * (widget_title_rightBtnLayout) and a bottom line. ActivityRoot.setTitle writes the title here.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

public class CustomeTitleBar extends FrameLayout
{
	private Button leftBackButton;
	private Button leftGeneralButton;
	private Button rightGeneralButton;
	private TextView titleView;
	private View bottomLine;

	public CustomeTitleBar(Context context)
	{
		this(context, null);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.widget_custome_title_bar, this, true);
		setMinimumHeight(WidgetUtils.dip2px(context, 48));
		// A layout that gives the bar no background of its own gets the usual white one.
		if(getBackground() == null)
			setBackgroundResource(R.color.common_widget_title_bg_white);

		leftBackButton = findViewById(R.id.widget_title_backBtn);
		leftGeneralButton = findViewById(R.id.widget_title_left_generalBtn);
		rightGeneralButton = findViewById(R.id.widget_title_right_generalBtn);
		titleView = findViewById(R.id.widget_title_titleView);
		bottomLine = findViewById(R.id.widget_title_bottomLine);

		// Back behaves like the back key of the hosting screen; callers may replace the listener.
		leftBackButton.setOnClickListener(v -> {
			Activity a = findActivity(getContext());
			if(a instanceof ActivityRoot)
				((ActivityRoot) a).doBackLogic();
			else if(a != null)
				a.finish();
		});
	}

	/** The activity behind a (possibly wrapped) context, or null. */
	private static Activity findActivity(Context c)
	{
		while(c instanceof ContextWrapper)
		{
			if(c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	public Button getLeftBackButton()
	{
		return leftBackButton;
	}

	public void setLeftBackButtonVisible(boolean visible)
	{
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	/** Shows the left general button as an icon button with the given background. */
	public Button getLeftGeneralButton(int drawableResId)
	{
		return showAsIconButton(leftGeneralButton, drawableResId);
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	/** Shows the right general button as an icon button with the given background. */
	public Button getRightGeneralButton(int drawableResId)
	{
		return showAsIconButton(rightGeneralButton, drawableResId);
	}

	private Button showAsIconButton(Button btn, int drawableResId)
	{
		btn.setText("");
		btn.setBackgroundResource(drawableResId);
		btn.setVisibility(View.VISIBLE);
		return btn;
	}

	/**
	 * Colours the bar and its bottom line.
	 *
	 * @param bgColorResId color resource of the bar background
	 * @param bottomLineColorResId color resource of the bottom line
	 */
	public void setBackgroundAndBottomLine(int bgColorResId, int bottomLineColorResId)
	{
		setBackgroundResource(bgColorResId);
		bottomLine.setBackgroundResource(bottomLineColorResId);
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}
}
