/*
 * A FrameLayout that inflates a layout holding a text field and a clear button, passes every text
 * change to an optional SearchListener and shows the clear button only while there is text. Any
 * change, whether typed, set through setKeyword or caused by the clear button, ends in
 * afterTextChanged, which first notifies the listener and then updates the button. The button's
 * visibility changes only on text changes, so before the first edit it keeps whatever the layout
 * gives it.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.selsatec.chat.R;

/**
 * 带清除按钮的搜索框
 */
public class SearchInputView extends FrameLayout {

    private EditText editView;
    private View cancelView;
    private SearchListener queryListener;

    public SearchInputView(Context context) {
        this(context, null);
    }

    public SearchInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.search_input_view, this);
        cancelView = findViewById(R.id.search_input_view_cancel_search);
        // Clearing the text fires the watcher, so the listener receives an empty string and the
        // button hides; editView is read when clicked, after it is assigned below.
        cancelView.setOnClickListener(v -> editView.setText(""));

        editView = (EditText) findViewById(R.id.search_input_view_editText);
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener receives both a String snapshot and the live Editable.
                search(s.toString(), s);
                handleCancelView(s.toString());
            }
        });
    }

    private void search(String key, Editable editable) {
        if (queryListener != null) {
            queryListener.onSearchTextChange(key, editable);
        }
    }

    private void handleCancelView(String key) {
        if (TextUtils.isEmpty(key)) {
            // GONE also frees the button's space in the layout.
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
        }
    }

    public void setKeyword(String key) {
        // setText triggers the watcher, so the listener is notified with the new keyword.
        editView.setText(key);
        WidgetUtils.setCursorToEnd(editView, false);
    }

    public void setOnQueryTextListener(SearchListener listener) {
        // Passing null is allowed; search then does nothing.
        queryListener = listener;
    }

    public EditText getEditView() {
        return editView;
    }

    /**
     * 搜索框回调
     */
    public interface SearchListener {

        /**
         * 搜索框文字变化
         *
         * @param newText       当前文字
         * @param editable 输入框内容
         */
        void onSearchTextChange(String newText, Editable editable);
    }

}
