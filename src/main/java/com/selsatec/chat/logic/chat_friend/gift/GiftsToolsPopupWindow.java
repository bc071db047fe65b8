/*
 * The gift panel, a popup at the bottom of the chat screen (opened with a friend: send / ask for
 * gifts of the catalogue) or of the contacts screen (no friend: only "my gifts"). Page "send" lists
 * the catalogue (GiftsPagerForSend): Send pays the gift's price in points on the server
 * (1012-21-8) and then sends the gift message (ty 3) to the friend; Ask sends a "please give me"
 * message (ty 4). Page "my gifts" lists the user's package with the quantity of each gift:
 * Exchange turns every gift there into points (1012-21-9), History opens GiftsHistoryActivity
 * (request code 1003) for the selected gift, or for all. The header shows the user's points.
 * Loading goes through GiftsToolsUIWraperRoot; while the parent is in front, gifts received
 * refresh the package page (forParentResume / forParentPause).
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackage;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.framework.dto.DataFromServer;

import java.util.Observer;

public class GiftsToolsPopupWindow extends PopupWindow
{
	private final Activity parentActivity;
	/** The friend gifts are sent to; null when opened without one (only "my gifts"). */
	private final String friendUid;

	private final TextView viewScore;
	private final GiftsPagerForSend sendAdapter;
	private final GiftsPagerForSend packageAdapter;
	private final View viewPackageEmpty;

	private final GiftsToolsUIWraperRoot toolsUI;

	/** While the parent is in front: a gift came in (arg {giftIdent, GiftInPackageMeta}). */
	private final Observer receivedGiftObserver = (o, arg) -> showPackage((GiftInPackageMeta) ((Object[]) arg)[1]);

	/**
	 * @param openOnMyGifts true to open on the "my gifts" page, false on the "send" page
	 * @param friendUid the friend to send to, or null
	 */
	public GiftsToolsPopupWindow(boolean openOnMyGifts, Activity parentActivity, String friendUid)
	{
		super(LayoutInflater.from(parentActivity).inflate(R.layout.chatting_gifts_tools_popup, null)
				, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(parentActivity.getResources().getColor(R.color.white)));

		toolsUI = new GiftsToolsUIWraperRoot(parentActivity)
		{
			@Override
			public void onParentResume()
			{
				MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
						.setReceivedGiftObserverForGiftToolsUI(receivedGiftObserver);
			}

			@Override
			public void onParentPause()
			{
				MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
						.setReceivedGiftObserverForGiftToolsUI(null);
			}

			@Override
			protected void onGiftsMetaLoaded(GiftsMeta gms)
			{
				sendAdapter.setGifts(gms.getGiftsData().values());
			}

			@Override
			protected void onGiftInPackageMetaLoaded(GiftInPackageMeta gims)
			{
				showPackage(gims);
			}

			@Override
			protected void onScoreLoaded(int score)
			{
				viewScore.setText(ToolKits.i18n(parentActivity, R.string.gifts_tools_score, score));
			}

			@Override
			protected View findViewById(int indentifyID)
			{
				return getContentView().findViewById(indentifyID);
			}

			@Override
			protected void closeUI()
			{
				dismiss();
			}
		};

		viewScore = (TextView) toolsUI.findViewById(R.id.chatting_gifts_tools_popup_scoreView);
		viewPackageEmpty = toolsUI.findViewById(R.id.chatting_gifts_tools_popup_packageEmptyView);
		sendAdapter = new GiftsPagerForSend(parentActivity);
		packageAdapter = new GiftsPagerForSend(parentActivity)
		{
			@Override
			protected String descOf(Gift g)
			{
				return ToolKits.i18n(context, R.string.gifts_tools_quantity, ((GiftInPackage) g).getQuantity());
			}
		};
		bindGrid(R.id.chatting_gifts_tools_popup_sendGrid, sendAdapter);
		bindGrid(R.id.chatting_gifts_tools_popup_packageGrid, packageAdapter);

		// The two tabs are radio buttons: each shows its own page while checked.
		CompoundButton tabSend = (CompoundButton) toolsUI.findViewById(R.id.chatting_gifts_tools_popup_sendTab);
		CompoundButton tabMine = (CompoundButton) toolsUI.findViewById(R.id.chatting_gifts_tools_popup_packageTab);
		View pageSend = toolsUI.findViewById(R.id.chatting_gifts_tools_popup_sendLL);
		View pageMine = toolsUI.findViewById(R.id.chatting_gifts_tools_popup_packageLL);
		tabSend.setOnCheckedChangeListener(toolsUI.createOnCheckedChangeListener(pageSend));
		tabMine.setOnCheckedChangeListener(toolsUI.createOnCheckedChangeListener(pageMine));
		if(friendUid == null)
			tabSend.setVisibility(View.GONE);
		boolean mine = openOnMyGifts || friendUid == null;
		pageSend.setVisibility(mine ? View.GONE : View.VISIBLE);
		pageMine.setVisibility(mine ? View.VISIBLE : View.GONE);
		(mine ? tabMine : tabSend).setChecked(true);

		toolsUI.findViewById(R.id.chatting_gifts_tools_popup_closeBtn).setOnClickListener(v -> toolsUI.closeUI());
		toolsUI.findViewById(R.id.chatting_gifts_tools_popup_sendBtn).setOnClickListener(v -> doSend());
		toolsUI.findViewById(R.id.chatting_gifts_tools_popup_askBtn).setOnClickListener(v -> doAsk());
		toolsUI.findViewById(R.id.chatting_gifts_tools_popup_exchangeBtn).setOnClickListener(v -> doExchange());
		toolsUI.findViewById(R.id.chatting_gifts_tools_popup_historyBtn).setOnClickListener(v -> {
			Gift g = packageAdapter.getSelectedGift();
			parentActivity.startActivityForResult(IntentFactory.createGiftHistoryIntent(parentActivity
					, localUid(), g == null ? null : g.getGift_ident()), 1003);
		});
	}

	private void bindGrid(int gridId, GiftsPagerForSend adapter)
	{
		GridView grid = (GridView) toolsUI.findViewById(gridId);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener((parent, view, position, id) -> adapter.setSelected(position));
	}

	/** Loads the catalogue, the package and the score. */
	public void loadGiftsData()
	{
		GiftsProvider gp = GiftsProvider.getIntance();
		toolsUI.loadAllDataAsync(gp.getGiftsMeta(false), gp.getGiftInPackageMeta(false, parentActivity));
	}

	public void forParentResume()
	{
		toolsUI.onParentResume();
	}

	public void forParentPause()
	{
		toolsUI.onParentPause();
	}

	/** Back from the gift history (request 1003): the package and score may have changed. */
	public void forParentAvtivityResult()
	{
		toolsUI.loadAllDataAsync(null, GiftsProvider.getIntance().getGiftInPackageMeta(false, parentActivity));
	}

	private void showPackage(GiftInPackageMeta gims)
	{
		packageAdapter.setGifts(gims.getGiftsInPackageData().values());
		viewPackageEmpty.setVisibility(packageAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void doSend()
	{
		final Gift g = sendAdapter.getSelectedGift();
		if(g == null)
		{
			hint(R.string.gifts_tools_choose_first, WidgetUtils.ToastType.WARN);
			return;
		}
		new GiftOperationTask()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return HttpRestHelper.submitSendGifToFriendFromServer(localUid(), friendUid, g.getGift_ident());
			}

			@Override
			protected void onResult(String json)
			{
				GiftProcessResult r = HttpRestHelper.parseSendGifToFriendFromServer(json);
				if(r.getCode() == GiftProcessResult.CODE_OK)
				{
					toolsUI.onScoreLoaded(r.getScore());
					// The points are paid: now the friend gets the gift message.
					MessageHelper.sendGift$For$SendMessageAsync(parentActivity, 0, friendUid, null, g.getGift_ident(), null);
					hint(ToolKits.i18n(parentActivity, R.string.gifts_tools_sent, g.getGift_name(), r.getAmount()), WidgetUtils.ToastType.OK);
				}
				else if(r.getCode() == GiftProcessResult.CODE_SCORE_NOT_ENOUGH)
				{
					toolsUI.onScoreLoaded(r.getScore());
					hint(ToolKits.i18n(parentActivity, R.string.gifts_tools_score_not_enough, g.getGift_name(), g.getPrice(), r.getScore()), WidgetUtils.ToastType.WARN);
				}
				else
					hint(R.string.gifts_tools_failed, WidgetUtils.ToastType.ERROR);
			}
		}.execute();
	}

	private void doAsk()
	{
		Gift g = sendAdapter.getSelectedGift();
		if(g == null)
		{
			hint(R.string.gifts_tools_choose_first, WidgetUtils.ToastType.WARN);
			return;
		}
		MessageHelper.sendGift$For$GetMessageAsync(parentActivity, 0, friendUid, null, g.getGift_ident(), null);
		hint(ToolKits.i18n(parentActivity, R.string.gifts_tools_asked, g.getGift_name()), WidgetUtils.ToastType.OK);
	}

	private void doExchange()
	{
		new AlertDialog.Builder(parentActivity)
			.setTitle(R.string.general_prompt)
			.setMessage(parentActivity.getString(R.string.gifts_tools_exchange_confirm))
			.setPositiveButton(R.string.general_ok, (dialog, which) -> new GiftOperationTask()
			{
				@Override
				protected DataFromServer doInBackground(Object... params)
				{
					return HttpRestHelper.submitGiftToJifenFromServer(localUid());
				}

				@Override
				protected void onResult(String json)
				{
					GiftProcessResult r = HttpRestHelper.parseGiftToJifenFromServer(json);
					if(r.getCode() == GiftProcessResult.CODE_OK)
					{
						PromtHelper.toJifenPromt(parentActivity);
						toolsUI.onScoreLoaded(r.getScore());
						hint(ToolKits.i18n(parentActivity, R.string.gifts_tools_exchanged, r.getAmount()), WidgetUtils.ToastType.OK);
						// The package is empty now.
						toolsUI.loadGiftInPackageMetaDataAsync(GiftsProvider.getIntance().getGiftInPackageMeta(false, parentActivity));
					}
					else if(r.getCode() == GiftProcessResult.CODE_NOTHING_TO_EXCHANGE)
						hint(R.string.gifts_tools_nothing_to_exchange, WidgetUtils.ToastType.INFO);
					else
						hint(R.string.gifts_tools_failed, WidgetUtils.ToastType.ERROR);
				}
			}.execute())
			.setNegativeButton(R.string.general_cancel, null)
			.show();
	}

	private void hint(int textResId, WidgetUtils.ToastType type)
	{
		hint(parentActivity.getString(textResId), type);
	}

	private void hint(String text, WidgetUtils.ToastType type)
	{
		WidgetUtils.showToast(parentActivity, text, type);
	}

	private String localUid()
	{
		return MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid();
	}

	/** A gift request with progress; its reply (GiftProcessResult JSON) goes to onResult. */
	private abstract class GiftOperationTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		GiftOperationTask()
		{
			super(parentActivity);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			onResult((String) result);
		}

		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			hint(R.string.gifts_tools_failed, WidgetUtils.ToastType.ERROR);
		}

		protected abstract void onResult(String json);
	}
}
