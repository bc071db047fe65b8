/*
 * @-mentions in the group chat's input box. Typing "@" (or the plus panel's @ button) opens the
 * member chooser (TargetChooseActivity, source 8, request 1013); the member chosen is written into
 * the text as "@name " through the AtTextChangeListener (after the typed "@", or at the end when
 * it came from the panel) and his uid is kept for the message's at list ("0" = everybody, offered
 * to the group owner only). Each mention is tracked as a span of the text: edits before it move
 * it, typing inside it makes it plain text, and deleting any of its characters removes the whole
 * mention (onTextDelete) and its uid. The text watcher calls arrive from GroupChattingActivity.
 */
package com.selsatec.chat.logic.chat_group.at;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;

import com.selsatec.chat.logic.chat_root.AbstractChattingListAdapter;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AtWrapper
{
	/** Edits the input box on behalf of the wrapper. */
	public interface AtTextChangeListener
	{
		/** Insert text at start (length = text's length). */
		void onTextAdd(String text, int start, int length);

		/**
		 * Remove what is left of a mention: the length - 1 characters from start (length counts
		 * the character the user deleted too).
		 */
		void onTextDelete(int start, int length);
	}

	/** One mention in the text: [start, end) and whose it is. */
	private static class AtSpan
	{
		int start;
		int end;
		final String uid;

		AtSpan(int start, int end, String uid)
		{
			this.start = start;
			this.end = end;
			this.uid = uid;
		}
	}

	private final Activity activity;
	private final String gid;
	private AtTextChangeListener textChangeListener = null;

	private final List<AtSpan> spans = new ArrayList<AtSpan>();
	/** Remains of mentions hit by the last edit, removed in afterTextChanged: {start, length}. */
	private final List<int[]> pendingDeletes = new ArrayList<int[]>();
	/** Where the "@" the chooser was opened for stands (-1 when it came from the panel). */
	private int atCharPos = -1;
	private boolean atTyped = false;
	private int textLength = 0;

	public AtWrapper(Activity activity, String gid)
	{
		this.activity = activity;
		this.gid = gid;
	}

	public void setTextChangeListener(AtTextChangeListener textChangeListener)
	{
		this.textChangeListener = textChangeListener;
	}

	/** Forgets every mention (the text was sent or cleared). */
	public void reset()
	{
		spans.clear();
		pendingDeletes.clear();
		atCharPos = -1;
		atTyped = false;
	}

	/** The uids mentioned, in the order of the text. */
	public List<String> getAtUsers()
	{
		List<AtSpan> sorted = new ArrayList<AtSpan>(spans);
		sorted.sort((a, b) -> a.start - b.start);
		List<String> uids = new ArrayList<String>();
		for(AtSpan s : sorted)
		{
			if(!uids.contains(s.uid))
				uids.add(s.uid);
		}
		return uids;
	}

	/** @param fromMenu true from the plus panel (no "@" typed yet) */
	public void showAtUserActivity(boolean fromMenu)
	{
		if(fromMenu)
			atCharPos = -1;
		activity.startActivityForResult(IntentFactory.createTargetChooseActivityIntent(activity, 8, null, null, null
				, TargetSourceFilterFactory.createTargetSourceFilterGroupMember4At(), null, gid), 1013);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		textLength = s.length();
	}

	/** before characters at start were replaced by count new ones. */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		textLength = s.length();
		int delta = count - before;
		Iterator<AtSpan> it = spans.iterator();
		while(it.hasNext())
		{
			AtSpan span = it.next();
			if(start + before <= span.start)
			{
				// Entirely before the mention: it moves.
				span.start += delta;
				span.end += delta;
			}
			else if(start >= span.end)
				continue;
			else if(before == 0)
			{
				// Typing inside a mention makes it plain text.
				it.remove();
			}
			else
			{
				// Characters of the mention were deleted: the rest of it goes too.
				int head = start - span.start;
				int tail = span.end - (start + before);
				if(tail > 0)
					pendingDeletes.add(new int[]{start + count, tail + 1});
				if(head > 0)
					pendingDeletes.add(new int[]{span.start, head + 1});
				it.remove();
			}
		}
		if(before == 0 && count == 1 && s.charAt(start) == '@')
		{
			atCharPos = start;
			atTyped = true;
		}
	}

	public void afterTextChanged(Editable s)
	{
		textLength = s.length();
		if(!pendingDeletes.isEmpty())
		{
			// From the last to the first, so the earlier positions stay right.
			List<int[]> deletes = new ArrayList<int[]>(pendingDeletes);
			pendingDeletes.clear();
			deletes.sort((a, b) -> b[0] - a[0]);
			for(int[] d : deletes)
			{
				if(textChangeListener != null)
					textChangeListener.onTextDelete(d[0], d[1]);
			}
		}
		if(atTyped)
		{
			atTyped = false;
			showAtUserActivity(false);
		}
	}

	/** The chooser's answer: the member (TargetEntity "selected_user") goes into the text. */
	public void onActivityResult_atTargetSelectedComplete(Activity activity, AbstractChattingListAdapter listAdapter, String gid, Intent data)
	{
		TargetEntity target = data == null ? null : (TargetEntity) data.getSerializableExtra("selected_user");
		if(target == null || textChangeListener == null)
			return;
		String name = target.getTargetName() + " ";
		int spanStart;
		if(atCharPos >= 0 && atCharPos < textLength)
		{
			// After the "@" the user typed.
			spanStart = atCharPos;
			textChangeListener.onTextAdd(name, atCharPos + 1, name.length());
		}
		else
		{
			spanStart = textLength;
			textChangeListener.onTextAdd("@" + name, textLength, name.length() + 1);
		}
		spans.add(new AtSpan(spanStart, spanStart + name.length() + 1, target.getTargetId()));
		atCharPos = -1;
	}
}
