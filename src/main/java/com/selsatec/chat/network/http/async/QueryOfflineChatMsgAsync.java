/*
 * Downloads the local user's offline chat messages and adds each one to the local chat data.
 * doInBackground optionally takes a sender uid as its first argument and stops early when no local
 * user is known. onPostExecute parses the returned string into OfflineMsgDTO items and routes each
 * one by chat type. Group messages become a MsgBody4Group handed to GChatDataHelper. Messages from
 * roster members are stored as friend chat under the roster name, and all others as temporary chat
 * under the nickname the message carries. Items are added in the order the server returned them.
 */
package com.selsatec.chat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.OfflineMsgDTO;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 离线聊天消息查询及处理的异步类：从服务端取得离线消息后，逐条加入本地的
 * 单聊或群聊消息数据中。
 */
public class QueryOfflineChatMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = QueryOfflineChatMsgAsync.class.getSimpleName();
	
	private Context context = null;
	
	public QueryOfflineChatMsgAsync(Context _context)
	{
		this.context = _context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		String fromUserUid = null;
		if (params != null && params.length > 0)
			fromUserUid = params[0];
		
		// Without a local user there is no uid to query with, so an error alert is raised and a
		// default failed result is returned instead of querying.
		if(imc.getLocalUserInfo() == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		else
		{
				return HttpRestHelper.submitGetOfflineChatMessagesToServer(
						imc.getLocalUserInfo().getUser_uid()
						, fromUserUid == null? null : fromUserUid);
		}
	}
	
	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		// A null result is skipped without logging; only a result that is not successful reaches
		// the error log.
		if(dfs != null)
		{
			if(dfs.isSuccess())
			{
				// 本地离线聊天消息数据保存
				IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
				ArrayList<OfflineMsgDTO> srcTempChatMsg = HttpRestHelper.parseGetOfflineChatMessagesFromServer((String)dfs.getReturnValue());
				// An empty or unparsable list adds nothing.
				if(srcTempChatMsg != null && srcTempChatMsg.size() > 0)
				{
					Log.d(TAG, "离线消息读取成功，共有消息条数：" + srcTempChatMsg.size());
					for(OfflineMsgDTO tcmd : srcTempChatMsg)
					{
						// the incoming message is group message
						Log.i(TAG, "正在处理离线消息数据DTO->" + tcmd);
						// The fallback value is -1, so a chat type that cannot be read sends the
						// message down the one-to-one path.
						if (CommonUtils.getIntValue(tcmd.getChat_type(), -1) == 2)
						{
							MsgBody4Group dd = MsgBody4Group.constructGroupChatMsgBody(tcmd.getMsg_type(), tcmd.getUser_uid(), tcmd.getNickName()
									, tcmd.getGroup_id()
									, tcmd.getMsg_content()
									, tcmd.getParent_fp(), tcmd.getBe_at());
							GChatDataHelper.addChatMessageData_incoming(context
									, tcmd.getMsg_content2()
									, tcmd.getGroup_id()
									, tcmd.getGroup_name()
									, dd
									, CommonUtils.getLongValue(tcmd.getHistory_time2())

									, false
									, false, tcmd
							);
						}
						else
						{
							FriendsListProvider rp = imc.getFriendsListProvider();
							// Roster membership decides between friend chat (0) and temporary chat
							// (1); without a roster provider, every one-to-one message is stored
							// as temporary chat.
							if(null != rp && rp.isUserInRoster2(tcmd.getUser_uid())) 
							{
								//! 从好友信息中获取昵称
								UserEntity u = rp.getFriendInfoByUid2(tcmd.getUser_uid());
								
								// When the roster lists the uid but has no entry for it, the name
								// becomes "用户" followed by the uid.
								ChatDataHelper.addChatMessageData_incoming(context
										, 0	// 好友聊天
										, tcmd.getMsg_content2()
										, tcmd.getUser_uid()
										, u != null ? u.getNickNameWithRemark():"用户"+tcmd.getUser_uid()
										, tcmd.getMsg_type()
										, tcmd.getMsg_content()
										, CommonUtils.getLongValue(tcmd.getHistory_time2())

										, false
										, false, tcmd
								);
							}
							else
							{
								//! 非好友（临时聊天）消息
								ChatDataHelper.addChatMessageData_incoming(context
										, 1	// 临时聊天
										, tcmd.getMsg_content2()
										, tcmd.getUser_uid()
										, tcmd.getNickName() //! 使用消息中携带的昵称
										, tcmd.getMsg_type()
										, tcmd.getMsg_content()
										, CommonUtils.getLongValue(tcmd.getHistory_time2())

										, false
										, false, tcmd
								);
							}
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
