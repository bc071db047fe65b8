/*
 * Stand-in for the LFilePicker library's picker screen (no registry serves the library): lists the
 * files of a folder, folders first, with a row to go up to the parent folder. In single mode a tap
 * on a file returns it at once; in multi mode taps tick files and the OK button returns the ticked
 * ones. The result is RESULT_OK with a String ArrayList extra "paths" (absolute paths); back or the
 * close button cancels. The UI is built in code (the library ships its own layouts).
 */
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the mode and start folder from the intent (after a restart, the folder comes from saved
 * state) and falls back to the app's files folder when the start folder cannot be created; it
 * builds its views in code and fills them through openDir. openDir rebuilds entries with the
 * parent folder as row 0 when there is one, followed by the visible children, folders first and
 * then by name ignoring case; FileAdapter draws that list. Ticked paths stay in one list across
 * folder changes, so files from several folders can be returned together, but only the folder, not
 * the ticks, survives a restart.
 */
public class LFilePickerActivity extends Activity
{
	public static final String EXTRA_MULTI_MODE = "com.leon.lfilepickerlibrary.multiMode";
	public static final String EXTRA_START_DIR = "com.leon.lfilepickerlibrary.startDir";
	private static final String STATE_DIR = "com.leon.lfilepickerlibrary.currentDir";

	private boolean multiMode;
	private File currentDir;
	private final List<File> entries = new ArrayList<>();
	private final ArrayList<String> ticked = new ArrayList<>();
	private TextView pathView;
	private TextView emptyView;
	private Button okButton;
	private ListView listView;
	private final FileAdapter adapter = new FileAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		multiMode = getIntent().getBooleanExtra(EXTRA_MULTI_MODE, true);
		String dir = savedInstanceState != null ? savedInstanceState.getString(STATE_DIR) : getIntent().getStringExtra(EXTRA_START_DIR);
		File start = dir != null ? new File(dir) : getFilesDir();
		if(!start.isDirectory())
			start.mkdirs();
		if(!start.isDirectory())
			start = getFilesDir();

		setContentView(buildUi());
		openDir(start);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(STATE_DIR, currentDir.getAbsolutePath());
	}

	private View buildUi()
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setFitsSystemWindows(true);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));
		bar.setPadding(dp(4), 0, dp(4), 0);

		Button close = new Button(this);
		close.setText("✕");
		close.setContentDescription("Close");
		close.setOnClickListener(v -> finishCanceled());
		bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));

		pathView = new TextView(this);
		pathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		pathView.setTextColor(Color.DKGRAY);
		pathView.setSingleLine(true);
		pathView.setEllipsize(android.text.TextUtils.TruncateAt.START);
		bar.addView(pathView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		okButton = new Button(this);
		okButton.setText("OK");
		okButton.setVisibility(multiMode ? View.VISIBLE : View.GONE);
		okButton.setEnabled(false);
		okButton.setOnClickListener(v -> finishWith(ticked));
		bar.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

		emptyView = new TextView(this);
		emptyView.setText("This folder is empty or cannot be read.");
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		emptyView.setPadding(dp(16), dp(32), dp(16), dp(32));
		root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(position));
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	private void openDir(File dir)
	{
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		entries.clear();
		if(dir.getParentFile() != null)
			entries.add(dir.getParentFile());
		File[] files = dir.listFiles(f -> !f.isHidden());
		if(files != null)
		{
			Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
					? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
			entries.addAll(Arrays.asList(files));
		}
		boolean hasContent = files != null && files.length > 0;
		emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}

	private boolean isParentRow(int position)
	{
		return position == 0 && currentDir.getParentFile() != null;
	}

	private void onEntryClicked(int position)
	{
		File f = entries.get(position);
		if(isParentRow(position) || f.isDirectory())
		{
			openDir(f);
		}
		else if(!multiMode)
		{
			ArrayList<String> one = new ArrayList<>();
			one.add(f.getAbsolutePath());
			finishWith(one);
		}
		else
		{
			if(!ticked.remove(f.getAbsolutePath()))
				ticked.add(f.getAbsolutePath());
			okButton.setEnabled(!ticked.isEmpty());
			okButton.setText(ticked.isEmpty() ? "OK" : "OK (" + ticked.size() + ")");
			adapter.notifyDataSetChanged();
		}
	}

	private void finishWith(ArrayList<String> paths)
	{
		Intent result = new Intent();
		result.putStringArrayListExtra("paths", new ArrayList<>(paths));
		setResult(RESULT_OK, result);
		finish();
	}

	private void finishCanceled()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		finishCanceled();
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	private static String humanSize(long bytes)
	{
		if(bytes < 1024)
			return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double v = bytes;
		int u = -1;
		while(v >= 1024 && u < units.length - 1)
		{
			v /= 1024;
			u++;
		}
		return new DecimalFormat("0.#").format(v) + " " + units[u];
	}

	private class FileAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem(int position)
		{
			return entries.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(LFilePickerActivity.this);
			row.setMinHeight(dp(52));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(16), dp(6), dp(16), dp(6));
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			row.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			File f = entries.get(position);
			if(isParentRow(position))
				row.setText("⬆  ..");
			else if(f.isDirectory())
				row.setText("📁  " + f.getName());
			else
				row.setText((ticked.contains(f.getAbsolutePath()) ? "☑  " : (multiMode ? "☐  " : "📄  "))
						+ f.getName() + "   (" + humanSize(f.length()) + ")");
			return row;
		}
	}
}
