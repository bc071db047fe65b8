/*
 * Adapter of the contact list: the registered header rows first (in registration order), then one
 * row per friend (sorted FriendItemValue list, with the index letter shown above the first friend
 * of each letter), then the registered footer rows. Header and footer holders are created
 * reflectively through their (View) constructor from the class and layout given at registration;
 * each header/footer gets its own view type so that its layout is used. Clicks are reported to
 * the OnItemClickListener by header index, friend value or footer index.
 */
package com.selsatec.chat.logic.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.contact.model.FooterItemValue;
import com.selsatec.chat.logic.contact.model.FriendItemValue;
import com.selsatec.chat.logic.contact.model.HeaderItemValue;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.HeaderItemViewHolder;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** View type of the friend rows; header i uses VIEW_TYPE_HEADER_BASE+i, footer i VIEW_TYPE_FOOTER_BASE+i. */
	private static final int VIEW_TYPE_FRIEND = 0;
	private static final int VIEW_TYPE_HEADER_BASE = 1000;
	private static final int VIEW_TYPE_FOOTER_BASE = 2000;

	private final Fragment fragment;
	private OnItemClickListener onItemClickListener;

	private final List<Class<? extends HeaderItemViewHolder>> headerClasses = new ArrayList<>();
	private final List<Integer> headerLayouts = new ArrayList<>();
	private final List<HeaderItemValue> headerValues = new ArrayList<>();
	private final List<Class<? extends FooterItemViewHolder>> footerClasses = new ArrayList<>();
	private final List<Integer> footerLayouts = new ArrayList<>();
	private final List<FooterItemValue> footerValues = new ArrayList<>();

	private List<FriendItemValue> users = new ArrayList<>();

	public FriendListAdapter(Fragment fragment)
	{
		this.fragment = fragment;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	public void addHeaderViewHolder(Class<? extends HeaderItemViewHolder> clazz, int itemLayoutId, HeaderItemValue itemData)
	{
		headerClasses.add(clazz);
		headerLayouts.add(itemLayoutId);
		headerValues.add(itemData);
		notifyItemInserted(headerValues.size() - 1);
	}

	public void addFooterViewHolder(Class<? extends FooterItemViewHolder> clazz, int itemLayoutId, FooterItemValue itemData)
	{
		footerClasses.add(clazz);
		footerLayouts.add(itemLayoutId);
		footerValues.add(itemData);
		notifyItemInserted(getItemCount() - 1);
	}

	/** Replaces the value of header idx; the caller notifies the changed row. */
	public void updateHeader(int idx, HeaderItemValue itemData)
	{
		headerValues.set(idx, itemData);
	}

	public int headerCount()
	{
		return headerValues.size();
	}

	public List<FriendItemValue> getUsers()
	{
		return users;
	}

	public void setUsers(List<FriendItemValue> users)
	{
		this.users = (users != null ? users : new ArrayList<>());
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return headerValues.size() + users.size() + footerValues.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		if(position < headerValues.size())
			return VIEW_TYPE_HEADER_BASE + position;
		int friendPos = position - headerValues.size();
		if(friendPos < users.size())
			return VIEW_TYPE_FRIEND;
		return VIEW_TYPE_FOOTER_BASE + (friendPos - users.size());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder holder;
		if(viewType >= VIEW_TYPE_FOOTER_BASE)
		{
			int idx = viewType - VIEW_TYPE_FOOTER_BASE;
			holder = newHolder(footerClasses.get(idx), inflater.inflate(footerLayouts.get(idx), parent, false));
		}
		else if(viewType >= VIEW_TYPE_HEADER_BASE)
		{
			int idx = viewType - VIEW_TYPE_HEADER_BASE;
			holder = newHolder(headerClasses.get(idx), inflater.inflate(headerLayouts.get(idx), parent, false));
		}
		else
			holder = new FriendViewHolder(inflater.inflate(R.layout.contact_list_item_friend, parent, false));

		// The row is resolved at click time, so a recycled holder reports the row it shows now.
		holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
		return holder;
	}

	private static RecyclerView.ViewHolder newHolder(Class<? extends RecyclerView.ViewHolder> clazz, View itemView)
	{
		try
		{
			return clazz.getConstructor(View.class).newInstance(itemView);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(clazz.getName() + " needs a public (View) constructor", e);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if(holder instanceof HeaderItemViewHolder)
			((HeaderItemViewHolder)holder).bind(headerValues.get(position));
		else if(holder instanceof FooterItemViewHolder)
			((FooterItemViewHolder)holder).bind(footerValues.get(position - headerValues.size() - users.size()), users.size());
		else
			((FriendViewHolder)holder).bind(users.get(position - headerValues.size()));
	}

	private void onItemClicked(int position)
	{
		if(onItemClickListener == null || position == RecyclerView.NO_POSITION)
			return;
		int friendPos = position - headerValues.size();
		if(friendPos < 0)
			onItemClickListener.onHeaderItemClick(position);
		else if(friendPos < users.size())
			onItemClickListener.onFriendItemClick(users.get(friendPos));
		else
			onItemClickListener.onFooterItemClick(friendPos - users.size());
	}

	/** One friend row: index letter (first friend of each letter only), avatar and display name. */
	private class FriendViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView viewCategory;
		private final ImageView viewAvatar;
		private final TextView viewName;
		private final ImageView viewStatus;

		FriendViewHolder(View itemView)
		{
			super(itemView);
			viewCategory = itemView.findViewById(R.id.contact_list_item_friend_categoryView);
			viewAvatar = itemView.findViewById(R.id.contact_list_item_friend_avatarView);
			viewName = itemView.findViewById(R.id.contact_list_item_friend_nameView);
			viewStatus = itemView.findViewById(R.id.contact_list_item_friend_statusView);
		}

		void bind(FriendItemValue item)
		{
			UserEntity u = item.getFriendInfo();
			boolean showCategory = item.isShowCategory() && item.getCategory().length() > 0;
			viewCategory.setVisibility(showCategory ? View.VISIBLE : View.GONE);
			viewCategory.setText(item.getCategory());
			viewName.setText(u.getNickNameWithRemark());
			ImageCacheLoader.loadAvatarImgWithGlide(fragment, u.getUser_uid(), u.getUserAvatarFileName(), viewAvatar
					, 21, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
			viewStatus.setImageResource(u.isOnline() ? R.drawable.sns_friend_list_form_item_status_online_ico2
					: R.drawable.sns_friend_list_form_item_status_offline_ico2);
		}
	}

	public interface OnItemClickListener
	{
		void onFriendItemClick(FriendItemValue userInfo);
		void onHeaderItemClick(int index);
		void onFooterItemClick(int index);
	}
}
