/*
 * The "Discover" tab: a short menu of entries — the world channel (the group chat everybody is in,
 * gid "-1"), moments, people nearby, the AI assistant and the QR code scanner.
 */
package com.selsatec.chat.logic.discover;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * Holds one View per menu entry. initViews finds each one and initListeners gives it a click
 * handler, so initListeners has to run after initViews; before that the fields are still null.
 */
public class DiscoverFragment extends BaseFragment
{
	private View btnWorldChat = null;
	private View btnMoment = null;
	private View btnNearby = null;
	private View btnAI = null;
	private View btnScan = null;

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		// The layout is inflated without attaching it to container, and the returned view becomes
		// the fragment's content.
		View view = inflater.inflate(R.layout.main_discover_fragment, container, false);
		btnWorldChat = view.findViewById(R.id.main_discover_worldChatBtn);
		btnMoment = view.findViewById(R.id.main_discover_momentBtn);
		btnNearby = view.findViewById(R.id.main_discover_nearbyBtn);
		btnAI = view.findViewById(R.id.main_discover_aiBtn);
		btnScan = view.findViewById(R.id.main_discover_scanBtn);
		return view;
	}

	@Override
	protected void initListeners()
	{
		btnWorldChat.setOnClickListener(v -> {
			// The world channel entity is fetched from GroupsProvider on every tap, and its own
			// gid is passed alongside it to the group-chat launcher that the Messages tab also
			// uses.
			GroupEntity world = GroupsProvider.getDefaultWordChatEntity();
			AlarmsFragment.gotoGroupChattingActivity(getActivity(), world.getG_id(), world, null);
		});
		// Moments, nearby and AI all open the plain placeholder screens that IntentFactory builds,
		// started from the hosting activity.
		btnMoment.setOnClickListener(v -> startActivity(IntentFactory.createMomentActivityIntent(getActivity())));
		btnNearby.setOnClickListener(v -> startActivity(IntentFactory.createNearbyActivityIntent(getActivity())));
		btnAI.setOnClickListener(v -> startActivity(IntentFactory.createAIActivityIntent(getActivity())));
		btnScan.setOnClickListener(v -> QRCodeScanActivity.gotoQrCodeScan(getActivity()));
	}
}
