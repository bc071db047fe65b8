/*
 * Plain AppCompat activity base for screens that don't need ActivityRoot's build order (launch
 * screen, short video recorder). Offers the $$ shortcut for string resources, which ActivityRoot
 * inherits too.
 */
package com.selsatec.android.widget;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
	/**
	 * 取字符串资源.
	 *
	 * @param stringResId 字符串资源id
	 * @return 资源文本
	 */
	public String $$(int stringResId)
	{
		return getResources().getString(stringResId);
	}
}
