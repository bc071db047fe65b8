/*
 * The main screen's mall tab. The chat server has no mall service, so there are no goods to list
 * and the tab shows the mall's empty state (the tab's title bar, with the order and cart buttons,
 * is set up by the main screen's MallFragmentTitleWrapper).
 */
package com.selsatec.mall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.R;

public class MallFragment extends BaseFragment
{
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.mall_fragment, container, false);
	}
}
