/*
 * The "Messages" tab: the recent conversations and notices kept by AlarmsProvider (through the
 * activity-scoped AlarmsViewModel), pinned ones first, each with avatar, title, last message, time
 * and unread badge. Tapping a friend (4) or stranger (8) row opens that 1:1 chat, a group row (9)
 * the group chat, the "new friend requests" notice the "new friends" list and a "request declined"
 * notice that user's profile. The static gotoSingleChattingActivity / gotoGroupChattingActivity are
 * also the entry the search screens use to open a chat, optionally highlighting one message.
 */
package com.selsatec.chat.logic.alarm;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wires a RecyclerView to an AlarmsViewModel shared at activity scope: onCreateAfter gets the
 * model, initViews builds the list and observes its LiveData, and onResume plus the tab-visible
 * hint ask the model to reload. Each emission replaces the adapter's list and toggles the empty
 * view. A row click goes to openAlarm, which picks a target by alarm type; chat types go through
 * the static goto methods, which choose the intent and pass it to startChatting. startChatting
 * adds the optional highlight fingerprint extra before starting the activity.
 */
public class AlarmsFragment extends DataLoadableFragment
{
	/** 提醒类型：好友聊天、陌生人（临时）聊天、群聊 */
	private static final int ALARM_TYPE_FRIEND_CHAT = 4;
	private static final int ALARM_TYPE_GUEST_CHAT = 8;
	private static final int ALARM_TYPE_GROUP_CHAT = 9;

	/**
	 * Set in onCreateAfter and initViews; null before then.
	 */
	private AlarmsViewModel viewModel4Alarms = null;
	private AlarmsListAdapter listAdapter = null;
	private View viewEmpty = null;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// listAdapter is only set in initViews, so this check skips reloads asked for before the
		// list exists, as this hint can arrive early.
		if (listAdapter != null && isVisibleToUser)
			viewModel4Alarms.reloadAlarmsData();
	}

	@Override
	protected void onCreateAfter()
	{
		// Scoping to the activity makes every fragment of that activity that asks for
		// AlarmsViewModel get this same instance.
		viewModel4Alarms = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume, so counts and last messages are current after coming back from
		// a chat.
		viewModel4Alarms.reloadAlarmsData();
	}

	@Override
	protected int contentLayout()
	{
		return R.layout.main_alarms_fragment;
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		View view = super.initViews(inflater, container);

		viewEmpty = view.findViewById(R.id.main_alarms_emptyView);
		RecyclerView listView = view.findViewById(R.id.main_alarms_listView);
		listView.setLayoutManager(new LinearLayoutManager(c()));
		listView.addItemDecoration(new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL));
		listAdapter = new AlarmsListAdapter();
		listView.setAdapter(listAdapter);

		// Observing with the view lifecycle owner drops this observer when the view is destroyed,
		// so a rebuilt view does not stack a second one.
		viewModel4Alarms.getAlarmsLiveData().observe(getViewLifecycleOwner(), alarms -> {
			listAdapter.setAlarms(alarms);
			viewEmpty.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
			showContent();
		});
		return view;
	}

	/**
	 * 打开一条提醒对应的界面。
	 */
	private void openAlarm(AlarmDto a)
	{
		switch (a.getAlarmType())
		{
			case ALARM_TYPE_FRIEND_CHAT:
				// A friend chat needs no nickname; the guest case below passes the row title as
				// the stranger's nickname for the temporary chat.
				gotoSingleChattingActivity(getActivity(), a.getDataId(), null, null);
				break;
			case ALARM_TYPE_GUEST_CHAT:
				gotoSingleChattingActivity(getActivity(), a.getDataId(), a.getTitle(), null);
				break;
			case ALARM_TYPE_GROUP_CHAT:
				gotoGroupChattingActivity(getActivity(), a.getDataId(), null, null);
				break;
			case AlarmsProvider.ALARM_TYPE_FRIEND_REQ_MERGE:
				// 好友请求通知：打开“新朋友”列表，该提醒即为已读
				imc().getAlarmsProvider().resetFlagNum(a.getAlarmType(), a.getDataId(), 0, true);
				startActivity(IntentFactory.createVerificationRemindersActivityIntent(getActivity()));
				break;
			case AlarmsProvider.ALARM_TYPE_FRIEND_REJECT:
				// 好友请求被拒绝的通知：查看对方资料，该提醒即为已读
				imc().getAlarmsProvider().resetFlagNum(a.getAlarmType(), a.getDataId(), 0, true);
				QueryFriendInfo.gotoWatchUserInfo(getActivity(), a.getDataId(), null);
				break;
		}
	}

	/**
	 * 打开与某用户的一对一聊天：好友进入好友聊天界面，否则进入临时聊天界面。
	 *
	 * @param nickname 陌生人的昵称（好友时可为null）
	 * @param highlightOnceMsgFingerprint 打开后要高亮一次的消息指纹，可为null
	 */
	public static void gotoSingleChattingActivity(Context c, String uid, String nickname, String highlightOnceMsgFingerprint)
	{
		// Roster membership decides the screen: a uid found by isUserInRoster2 opens the friend
		// chat, any other uid (including null) opens a temporary chat carrying the given nickname.
		Intent i = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(uid)
				? IntentFactory.createChatIntent(c, uid)
				: IntentFactory.createTempChatIntent(c, uid, nickname);
		startChatting(c, i, highlightOnceMsgFingerprint);
	}

	/**
	 * 打开群聊界面。
	 *
	 * @param g 群信息，为null时到本地群缓存中找
	 * @param highlightOnceMsgFingerprint 打开后要高亮一次的消息指纹，可为null
	 */
	public static void gotoGroupChattingActivity(Context c, String gid, GroupEntity g, String highlightOnceMsgFingerprint)
	{
		if (g == null)
			g = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		// 世界频道不在群列表中
		if (g == null && GroupsProvider.getDefaultWordChatEntity().getG_id().equals(gid))
			g = GroupsProvider.getDefaultWordChatEntity();
		// When neither the group cache nor the world-channel check finds g, the intent is still
		// built, with a null group name.
		startChatting(c, IntentFactory.createGroupChatIntent(c, gid, g != null ? g.getG_name() : null), highlightOnceMsgFingerprint);
	}

	private static void startChatting(Context c, Intent i, String highlightOnceMsgFingerprint)
	{
		// The extra is added only when a fingerprint is given, so a plain open carries no
		// highlight key.
		if (highlightOnceMsgFingerprint != null)
			i.putExtra(AbstractChattingActivity.INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT, highlightOnceMsgFingerprint);
		c.startActivity(i);
	}

	/**
	 * 提醒列表的适配器。
	 */
	private class AlarmsListAdapter extends RecyclerView.Adapter<AlarmViewHolder>
	{
		private List<AlarmDto> alarms = new ArrayList<>();

		void setAlarms(List<AlarmDto> alarms)
		{
			// The list is kept by reference, not copied, and notifyDataSetChanged redraws every
			// row.
			this.alarms = alarms;
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new AlarmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_alarms_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position)
		{
			AlarmDto a = alarms.get(position);
			holder.bind(a);
			// The listener is set on each bind so a recycled holder opens the alarm it now shows,
			// not the one it showed before.
			holder.itemView.setOnClickListener(v -> openAlarm(a));
		}

		@Override
		public int getItemCount()
		{
			return alarms.size();
		}
	}

	private class AlarmViewHolder extends RecyclerView.ViewHolder
	{
		private final ImageView viewAvatar;
		private final TextView viewTitle;
		private final TextView viewContent;
		private final TextView viewAtMe;
		private final TextView viewTime;
		private final TextView viewUnread;
		private final ImageView viewSilent;

		AlarmViewHolder(View itemView)
		{
			super(itemView);
			viewAvatar = itemView.findViewById(R.id.main_alarms_list_item_avatarView);
			viewTitle = itemView.findViewById(R.id.main_alarms_list_item_titleView);
			viewContent = itemView.findViewById(R.id.main_alarms_list_item_contentView);
			viewAtMe = itemView.findViewById(R.id.main_alarms_list_item_atMeView);
			viewTime = itemView.findViewById(R.id.main_alarms_list_item_timeView);
			viewUnread = itemView.findViewById(R.id.main_alarms_list_item_unreadView);
			viewSilent = itemView.findViewById(R.id.main_alarms_list_item_silentView);
		}

		void bind(AlarmDto a)
		{
			// 置顶的行用浅灰底色
			itemView.setBackgroundResource(a.isAlwaysTop() ? R.color.common_widget_title_bg_gray : R.color.common_widget_title_bg_white);
			viewTitle.setText(a.getTitle());
			viewContent.setText(a.getAlarmContent());
			viewAtMe.setVisibility(a.isAtMe() ? View.VISIBLE : View.GONE);
			// A date of zero or less shows an empty time instead of a formatted one.
			viewTime.setText(a.getDate() > 0 ? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(a.getDate()), false, false) : "");

			// flagNum is read as an int with 0 as the fallback; when getBadgeViewString gives an
			// empty string the badge is hidden.
			String badge = ToolKits.getBadgeViewString(CommonUtils.getIntValue(a.getFlagNum(), 0));
			viewUnread.setVisibility(CommonUtils.isStringEmpty(badge) ? View.GONE : View.VISIBLE);
			viewUnread.setText(badge);

			// Only the three chat types (4, 8, 9) can show the mute icon; notice rows never do,
			// whatever the tone preference.
			boolean chatting = a.getAlarmType() == ALARM_TYPE_FRIEND_CHAT || a.getAlarmType() == ALARM_TYPE_GUEST_CHAT
					|| a.getAlarmType() == ALARM_TYPE_GROUP_CHAT;
			// 消息免打扰的会话显示静音图标
			viewSilent.setVisibility(chatting && !PreferencesToolkits.isChatMsgToneOpen(c(), a.getDataId()) ? View.VISIBLE : View.GONE);

			if (a.getAlarmType() == ALARM_TYPE_GROUP_CHAT)
			{
				// Group avatars are loaded by group id alone.
				ImageCacheLoader.loadGroupImgWithGlide(Glide.with(AlarmsFragment.this), a.getDataId(), viewAvatar, 25, false, -1);
			}
			else if (a.getAlarmType() == ALARM_TYPE_FRIEND_CHAT)
			{
				// The avatar file name comes from the cached roster entry; if the uid is no longer
				// a friend, null is passed and the loader gets only the uid and the default
				// drawable.
				UserEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(a.getDataId());
				ImageCacheLoader.loadAvatarImgWithGlide(AlarmsFragment.this, a.getDataId(), friend != null ? friend.getUserAvatarFileName() : null
						, viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
			else if (a.getAlarmType() == ALARM_TYPE_GUEST_CHAT)
			{
				// A stranger is not in the roster, so the avatar file name stored in the alarm's
				// extraString1 is used instead.
				ImageCacheLoader.loadAvatarImgWithGlide(AlarmsFragment.this, a.getDataId(), a.getExtraString1()
						, viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
			else
			{
				// Clearing Glide first cancels any load left on this recycled holder, so it cannot
				// later overwrite the fixed icon set next.
				Glide.with(AlarmsFragment.this).clear(viewAvatar);
				viewAvatar.setImageResource(R.drawable.sns_friend_info_form_add_ico);
			}
		}
	}
}
