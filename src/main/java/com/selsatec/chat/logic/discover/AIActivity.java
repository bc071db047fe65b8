/*
 * Discover tab entry: the AI assistant. The server offers no assistant, so the screen only says so.
 */
package com.selsatec.chat.logic.discover;

import android.os.Bundle;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

public class AIActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.discover_plain_activity_titleBar;
		setContentView(R.layout.discover_plain_activity);
		setTitle(R.string.discover_ai_title);
		((TextView) findViewById(R.id.discover_plain_activity_descView)).setText(R.string.discover_ai_desc);
	}
}
