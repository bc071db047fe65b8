/*
 * Looks up a user on the server by mail or by uid and shows the result. doInBackground takes three
 * positional arguments (Boolean useMail, String mail, String uid) and stores them in fields for
 * onPostExecuteImpl. The result string is parsed into a UserEntity, which refreshes either the
 * friends cache or the pending add-friend alarm before the friend-info screen opens. When nothing
 * is found, useMail decides the dialog: a mail lookup offers to invite that address. The static
 * gotoWatchUserInfo chooses between the user's own screen, supplied data, a server query and the
 * cached roster.
 */
package com.selsatec.chat.network.http.async;

import android.app.Activity;
import android.content.Intent;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class QueryFriendInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
{
 	/**
 	 * These fields are written by doInBackground and read back on the UI thread once it finishes.
 	 */
 	private boolean useMail = false;
	private String mailOfFriend = null;
	private String uidOfFriend = null;
	
	public QueryFriendInfo(Activity _context)
	{
		super(_context, _context.getString(R.string.general_loading));
	}
	
	@Override
	protected DataFromServer doInBackground(Object... parems)
	{
		// The casts fix the argument order; for example, execute(false, null, uid) yields a uid
		// lookup with no mail.
		this.useMail = (Boolean)parems[0];
		this.mailOfFriend = (String)parems[1];
		this.uidOfFriend = (String)parems[2];
		return HttpRestHelper.submitGetFriendInfoToServer(this.useMail, this.mailOfFriend, this.uidOfFriend);
	}
	@Override
	protected void onPostExecuteImpl(Object jsonOfResult)
	{
		UserEntity friendInfo = null;
		if(jsonOfResult != null)
		{
			// 数据解析
			friendInfo = HttpRestHelper.parseGetFriendInfoFromServer((String)jsonOfResult);
			if(friendInfo != null)
			{
				// 查到的是本地好友：用最新数据更新本地好友列表
				FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
				// Only users already in the roster get their cached entry replaced; anyone else is
				// treated as a possible requester.
				if (flp != null && flp.isUserInRoster2(friendInfo.getUser_uid()))
				{
					flp.putFriend(friendInfo);//赋这次的值
				}
				else
				{
					// 不是好友：用最新数据更新"系统通知"列表中对应该用户的加好友请求
					AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
					if(ap != null)
					{
						// Refreshes the title and extra data of the alarm found by the literal 8
						// and this uid, using the fresh nickname and avatar file name.
						ap.updateAlarmTitleAndExtra1(8
								, friendInfo.getUser_uid()
								, friendInfo.getNickname()
								, friendInfo.getUserAvatarFileName(), true);
					}
				}
			}
		}
		
		// friendInfo stays null when the result was null or could not be parsed, and both cases
		// lead to a not-found dialog.
		if(friendInfo != null)
		{
			if(context != null)
			{
				context.startActivity(IntentFactory.createFriendInfoIntent(context, friendInfo));
			}
		}
		else
		{
			if(context != null)
			{
				if(this.useMail)
				{
					new AlertDialog.Builder(context).setTitle(R.string.sns_find_firend_form_mail_not_exist)
					.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
					.setPositiveButton(R.string.sns_find_firend_form_invite_uid
							, (dialog1, which) -> ((Activity)context).startActivity(IntentFactory.createInviteFriendIntent((Activity)context, QueryFriendInfo.this.mailOfFriend)))
					.setNegativeButton(R.string.general_back, null)
					.show();
				}
				else
				{
					new AlertDialog.Builder(context).setTitle(R.string.general_tip)
					.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
				    .setNegativeButton(R.string.general_ok, null)
				    .show();
				}
			}
		}
	}
	
	/**
	 * 查看用户信息(本类的静态公共方法).
	 * <p>
	 * 要查看的人是自己时直接跳转到自己的信息界面；否则优先使用传入的用户数据，
	 * 没有则在已连接服务器时从服务器查询，未连接时从本地好友列表缓存中取数据.
	 * 
	 * @param context
	 * @param uid
	 * @param userInfo 可为null
	 */
	public static void gotoWatchUserInfo(Activity context, String uid, UserEntity userInfo)
	{
		// 注意：要查看的人是自己时，要特殊处理一下
		if(MyApplication.getInstance2().getIMClientManager().isLocalUser(uid))
		{
			// Request code 1 is used so the caller's onActivityResult can react when the
			// own-profile screen closes.
			Intent intent = new Intent(context,UserActivity.class);
			context.startActivityForResult(intent, 1);
		}
		else
		{
			//* 已有用户数据时，就不必去实际走查询请求了
			if(userInfo != null)
			{
				context.startActivity(IntentFactory.createFriendInfoIntent(context, userInfo));
			}
			//* 已连上服务器时，从服务器查询最新数据
			else if(ClientCoreSDK.getInstance().isConnectedToServer())
			{
				// 发起查询请求(结果的展示在本类的"onPostExecuteImpl()"方法中)
				new QueryFriendInfo(context).execute(false, null, uid);
			}
			//* 走到这，说明此时还没连上服务器，好了，只有最后一招了（从好友列表中取出已有数据来先显示着用）
			else
			{
				// Reached only while not connected to the server; the cached entry is shown only
				// if the uid is in the roster and its entry is non-null.
				FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
				if(flp.isUserInRoster2(uid))
				{
					UserEntity friendInfo = flp.getFriendInfoByUid2(uid);
					if(friendInfo != null)
					{
						context.startActivity(IntentFactory.createFriendInfoIntent(context, friendInfo));
						return;
					}
				}
				// Reached when the uid is not in the roster or has no cached entry.
				WidgetUtils.showToastLong(context, context.getResources().getString(R.string.chat_message_send_error)
						, WidgetUtils.ToastType.WARN);
			}
		}
	}
}
