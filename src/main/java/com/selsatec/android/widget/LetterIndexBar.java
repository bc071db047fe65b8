/*
 * Vertical quick-index bar for the contact list: draws "↑", "☆", A–Z and "#" top to bottom. While
 * a finger moves over it, each newly touched letter is reported through
 * onLetterIndexSelected(letter) and drawn highlighted; lifting the finger reports
 * onLetterIndexUnselected(). resetTouchIndex clears the highlight.
 */
package com.selsatec.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selsatec.chat.R;

public class LetterIndexBar extends View
{
	/**
	 * Twenty-nine entries, drawn in equal-height cells; a letter's array index is its cell index.
	 */
	private static final String[] LETTERS = {"↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M"
			, "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 means no letter is touched; onDraw then skips the touched background and uses the normal
	 * text colour for every letter.
	 */
	private int touchIndex = -1;
	private OnLetterIndexSlectionListener listener;

	public LetterIndexBar(Context context)
	{
		this(context, null);
	}

	public LetterIndexBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LetterIndexBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(WidgetUtils.dip2px(context, 11));
	}

	public void setOnLetterIndexSelectionListener(OnLetterIndexSlectionListener listener)
	{
		this.listener = listener;
	}

	/** 清除当前的触摸选中状态. */
	public void resetTouchIndex()
	{
		touchIndex = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(touchIndex >= 0)
			canvas.drawColor(ContextCompat.getColor(getContext(), R.color.widget_letter_index_bg_touched));

		// Example: a 580 px tall bar gives each of the 29 letters a 20 px cell.
		float cellHeight = (float) getHeight() / LETTERS.length;
		Paint.FontMetrics fm = paint.getFontMetrics();
		for(int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(ContextCompat.getColor(getContext(), i == touchIndex
					? R.color.widget_letter_index_text_touched : R.color.widget_letter_index_text));
			// Baseline that centres the glyphs vertically in their cell.
			float y = cellHeight * i + cellHeight / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			{
				// Example: y=300 on a 580 px bar gives (int)(300/580×29)=15, which is "N". Casting
				// truncates toward zero, so a touch just above the top still maps to 0; larger
				// negatives and positions below the bar fall outside the range check.
				int index = (int) (event.getY() / getHeight() * LETTERS.length);
				// Reports a letter only on entering a new cell, so moving within one cell does not
				// repeat the callback.
				if(index >= 0 && index < LETTERS.length && index != touchIndex)
				{
					touchIndex = index;
					invalidate();
					if(listener != null)
						listener.onLetterIndexSelected(LETTERS[index]);
				}
				// Returning true for DOWN keeps the MOVE, UP and CANCEL events coming to this
				// view.
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up or cancel always clears the highlight and reports unselected, even if no
				// letter was chosen.
				resetTouchIndex();
				if(listener != null)
					listener.onLetterIndexUnselected();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** 字母选中事件监听器. */
	public interface OnLetterIndexSlectionListener
	{
		void onLetterIndexSelected(String letter);

		void onLetterIndexUnselected();
	}
}
