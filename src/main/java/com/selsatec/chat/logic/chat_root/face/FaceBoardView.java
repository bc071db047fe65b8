/*
 * The emoji board under a chat input box (placed in the chat layouts as @id/i_faceboard). It is a
 * grid of the emoji of EmojiUtil with a backspace key at the end, hidden until its function button
 * (the smiley button next to the input) is tapped. Opening it closes the soft keyboard; tapping the
 * button again closes the board and brings the keyboard back. Taps on emoji and backspace go to the
 * FaceOnOperationListener; showing and hiding are reported to the OnToolBoxListener.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.List;

public class FaceBoardView extends LinearLayout
{
	private static final String TAG = FaceBoardView.class.getSimpleName();
	/** The only board function: the emoji grid. */
	private static final int FUNCTION_FACES = 1;
	private static final int COLUMNS = 7;

	/** Told when the board opens or closes. */
	public interface OnToolBoxListener
	{
		void onShowFace();
		void onHideFace();
	}

	/** Told which key of the board was tapped. */
	public interface FaceOnOperationListener
	{
		void selectedIEmoji(FaceEntity iEmoji);
		void selectedBackSpaceInIEmoji();
	}

	private final List<FaceEntity> faces = EmojiUtil.getFaces();
	private EditText inputEt;
	private OnToolBoxListener onToolBoxListener;
	private FaceOnOperationListener onOperationListener;

	public FaceBoardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));

		GridView grid = new GridView(context);
		grid.setNumColumns(COLUMNS);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setVerticalSpacing(dp(4));
		grid.setPadding(dp(6), dp(8), dp(6), dp(8));
		grid.setAdapter(new KeysAdapter());
		grid.setOnItemClickListener((parent, view, position, id) -> {
			if(onOperationListener == null)
				return;
			if(position < faces.size())
				onOperationListener.selectedIEmoji(faces.get(position));
			else
				onOperationListener.selectedBackSpaceInIEmoji();
		});
		addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

		setVisibility(GONE);
	}

	/** The input box the board types into (its keyboard is closed while the board is open). */
	public void setInputEt(EditText inputEt)
	{
		this.inputEt = inputEt;
	}

	public void setOnToolBoxListener(OnToolBoxListener listener)
	{
		this.onToolBoxListener = listener;
	}

	public void setOnOperationListener(FaceOnOperationListener listener)
	{
		this.onOperationListener = listener;
	}

	/**
	 * @param function the board function the button opens (1: emoji)
	 * @return a click listener that opens the board (closing the keyboard) or, when open, closes it
	 * and brings the keyboard back
	 */
	public View.OnClickListener getFunctionBtnListener(final int function)
	{
		return v -> {
			if(function != FUNCTION_FACES)
			{
				Log.w(TAG, "no board function " + function);
				return;
			}
			if(getVisibility() == VISIBLE)
			{
				hideLayout();
				showKeyboard();
			}
			else
			{
				hideKeyboard();
				// Opens once the keyboard has started to go, so the two do not share the screen.
				postDelayed(this::showLayout, 50);
			}
		};
	}

	/** Closes the board (no-op when it is closed). */
	public void hideLayout()
	{
		if(getVisibility() != VISIBLE)
			return;
		setVisibility(GONE);
		if(onToolBoxListener != null)
			onToolBoxListener.onHideFace();
	}

	private void showLayout()
	{
		if(getVisibility() == VISIBLE)
			return;
		setVisibility(VISIBLE);
		if(onToolBoxListener != null)
			onToolBoxListener.onShowFace();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = inputEt != null ? inputEt : this;
		if(imm != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	private void showKeyboard()
	{
		if(inputEt == null)
			return;
		inputEt.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(inputEt, InputMethodManager.SHOW_IMPLICIT);
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	/** The emoji keys followed by the backspace key. */
	private class KeysAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return faces.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return position < faces.size() ? faces.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView key = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			key.setGravity(Gravity.CENTER);
			key.setMinHeight(dp(40));
			key.setTextColor(Color.DKGRAY);
			if(position < faces.size())
			{
				key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				key.setText(faces.get(position).getEmoji());
				key.setContentDescription(faces.get(position).getDesc());
			}
			else
			{
				key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				key.setText("\u232B");
				key.setContentDescription("Delete");
			}
			return key;
		}
	}
}
