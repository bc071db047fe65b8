/*
 * Shows a group reached by a scanned code or from the group directory, and lets the user join it
 * or open its chat if already a member. initDataFromIntent splits the code value into group id and
 * sharer uid. initViews checks them, then initDatas fills the screen from the local group cache
 * and asks the network for group info only when the group is not cached. The sharer's profile
 * comes from the local user, the friend list or a network lookup. JoinGroupViewModel returns every
 * reply through LiveData observed here, and a successful join stores the group, adds a system
 * message and opens the chat.
 */
package com.selsatec.chat.logic.sns_group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

public class JoinGroupActivity extends DataLoadableActivity2
{
	private static final String TAG = JoinGroupActivity.class.getSimpleName();
	
	/** 加入群：是通过扫码二维码的方式 */
	public final static int JOIN_BY_SCAN_QRCODE = 0;
	/** 加入群：是通过“群通讯录”的方式 */
	public final static int JOIN_BY_GROUP_CONTACT = 1;
	
	/**
	 * Obtained through ViewModelProvider, so it is scoped to this activity and survives
	 * configuration changes.
	 */
	private JoinGroupViewModel viewModel;
	
	private String gid = null;
	
	/** 群分享者的用户id */
	private String sharedByUid = null;
	/** 加群的方式：是通过“扫码二维码”加群还是“从群通讯录”中加群 */
	private int joinBy = JOIN_BY_SCAN_QRCODE;
	
	/**
	 * Group details parsed from the network reply in refreshToView; it stays null when the group
	 * was found locally, and a join result is only acted on when it is set.
	 */
	private GroupEntity groupInfo = null;
	
	/**
	 * Sharer's profile from the local user, the friend list or the network; while it is null, the
	 * join request sends the sharer's uid where a nickname is expected.
	 */
	private UserEntity sharedByUser = null;
	
	private ImageView viewIcon = null;
	private TextView viewName = null;
	private TextView viewDesc = null;
	private Button btnOk = null;
	
	@Override
	protected void onCreateAfter()
	{
		this.viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
	}
	
	@Override
	protected void initDataFromIntent()
	{
		// 解析intent传过来的参数
		ArrayList intentDatas = IntentFactory.parseJoinGroupIntent(getIntent());
		
		// 取出二维码数据（格式：群id_分享者uid）
		String qrcodeValue = (String)intentDatas.get(0);
		
		if(qrcodeValue != null)
		{
			try
			{
				// Split at the last underscore, so "g1_x_u9" gives gid "g1_x" and sharedByUid
				// "u9". With no underscore, lastIndexOf returns -1, substring(0, -1) throws, and
				// both fields stay null, which initViews reports as an invalid code.
				this.gid = qrcodeValue.substring(0, qrcodeValue.lastIndexOf("_"));
				this.sharedByUid = qrcodeValue.substring(qrcodeValue.lastIndexOf("_") + 1);
				
				Log.v(TAG, "initDataFromIntent中："+"gid="+this.gid+", sharedByUid="+this.sharedByUid);
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
		}
		
		// 取加群方式类型
		this.joinBy = (int) intentDatas.get(1);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.groupchat_join_group_title_bar;
		
		this.setContentView(R.layout.groupchat_join_group_activity);

		this.viewIcon = (ImageView)findViewById(R.id.groupchat_join_group_imageView);
		this.viewName = (TextView)findViewById(R.id.groupchat_join_group_nameView);
		this.viewDesc = (TextView)findViewById(R.id.groupchat_join_group_descView);
		this.btnOk = (Button)findViewById(R.id.groupchat_join_group_okBtn);
		
		this.setTitle($$(R.string.join_group_activity_title));

		//* * 以下设置目的是先加载本地数据再从网络加载，以加快页面反应速度
		//* * 1.设置稍后加载数据
		setLoadDataOnCreate(false);
		
		// 检查二维码值是否合法（从二维码解析出来的gid肯定应该是有值的）
		if(CommonUtils.isStringEmpty(this.gid, true) || CommonUtils.isStringEmpty(this.sharedByUid, true))
		{
			Log.w(TAG, "无效的群id="+this.gid+"、sharedByUid="+this.sharedByUid+"(joinBy="+this.joinBy+")！");
			promtAndFinish($$(R.string.join_group_activity_invalid_qrcode));
		}
		else
		{
			//* * 2.加载本地数据
			initDatas();
		}
		
		XToolKits.avoidNavigationBars(findViewById(R.id.groupchat_join_group_okBtn_root));
	}
	
	protected void initDatas()
	{
		//* * 2.加载本地数据
		// 先加载群图标
		loadGroupIcon();
		
		// A group found in the local cache means the user is already a member; the click handler
		// then opens the chat instead of sending a request.
		GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(this.gid);
		if(ge != null)
		{
			// ok 按钮文本设置为：我已经是群成员了
			btnOk.setText($$(R.string.join_group_activity_btn_text1));
			btnOk.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
			btnOk.setTextColor(this.getResources().getColor(R.color.common_list_light_red_for_text));
			
			// 用本地已有的群信息刷新界面
			resreshDatas(ge);
		}
		else
		{
			btnOk.setText($$(R.string.join_group_activity_btn_text2));
			btnOk.setBackgroundResource(R.drawable.common_btn_lightred_2019);
			btnOk.setTextColor(this.getResources().getColor(R.color.white));
			
			//* * 3.设置加载（网络端的）数据
			// 也就是让本地数据缺省时马上加载网络数据
			setLoadDataOnCreate(true);
		}
		
		// 检测分享者是否就是本人自己？（也就是用户自己在扫自己分享二维码的这种特殊情况）
		if(this.sharedByUid != null && this.sharedByUid.equals(lu().getUser_uid()))
		{
			this.sharedByUser = lu();
			
			Log.v(TAG, "分享者正是本地用户自已："+"sharedByUid="+sharedByUid);
		}
		else
		{
			// 先检查分享者是否为本地好友？如果不是，则去网络再查之
			if(MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(this.sharedByUid))
			{
				this.sharedByUser = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(this.sharedByUid);
				
				Log.v(TAG, "分享者是好友："+"sharedByUid="+sharedByUid+"，sharedByUser="+sharedByUser);
			}
			// 不，则需要去网络加载之
			else
			{
				Log.v(TAG, "分享者是陌生人，马上开始从网络加载......");
				// The reply arrives through sharedByUserInfoLiveData and is parsed in
				// processLoadedSharedByUserInfo; until then sharedByUser stays null.
				viewModel.loadSharedByUserInfo(this.sharedByUid);
			}
		}
		JoinGroupActivity activity = this;
		// Observers use this activity as lifecycle owner, so replies reach it only while it is
		// active. Group info goes to the inherited queryDataAfter, and the other two streams go to
		// the handlers below.
		viewModel.getGroupInfoLiveData().observe(this, data -> activity.queryDataAfter(data));
		viewModel.getSharedByUserInfoLiveData().observe(this, this::processLoadedSharedByUserInfo);
		viewModel.getJoinGroupSubmitLiveData().observe(this, this::processJoinGroupResult);
	}
	
	@Override
	protected void initListeners()
	{
		btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
        		// Membership is checked again at click time, so a group saved by an earlier
        		// successful join opens the chat directly.
        		GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        		if(ge != null)
        		{
        			// 已经是群成员，直接去进群聊天界面
        			startActivity(IntentFactory.createGroupChatIntent(self(), ge.getG_id(), ge.getG_name()));
        			finish();
        		}
        		else
        		{
        			// The indicator stays up until processJoinGroupResult hides it. If the sharer
        			// lookup has not finished, the uid is passed as the nickname.
        			showProgress($$(R.string.join_group_activity_join_loading));
            		viewModel.submitJoinGroup(gid, sharedByUid, sharedByUser==null?sharedByUid:sharedByUser.getNickname(), joinBy);
        		}
            }
        });			
	}
	
	private void processLoadedSharedByUserInfo(DataFromServer dataFromServer)
	{
		// A failed or empty reply leaves sharedByUser unchanged, so later steps fall back to the
		// uid or a null nickname.
		if(dataFromServer != null && dataFromServer.isSuccess())
		{
			Object jsonOfResult = dataFromServer.getReturnValue();
			if(jsonOfResult != null)
			{
				this.sharedByUser = HttpRestHelper.parseGetFriendInfoFromServer((String)jsonOfResult);
			}
			else
				Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
		}
		else
		{
			Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，"
					+"因为dataFromServer="+dataFromServer+"， dataFromServer.isSuccess()?"+(dataFromServer != null && dataFromServer.isSuccess()));
		}
	}
	
	private void processJoinGroupResult(DataFromServer dataFromServer)
	{
		// Hidden first so it clears on every outcome, including a null result or one rejected by
		// checkResultValid; neither of those leads to any further action here.
		hideProgress();
		
		if(dataFromServer != null)
		{
			// 判DataFromServer的code和errorCode以便确定是否服务端处理异常
			if(checkResultValid(dataFromServer))
			{
				System.out.println("--成功");
				
				// The server reports success as the string "1". Any other value, or a null
				// groupInfo because the group was never loaded from the network, is shown as a
				// failure.
				boolean joinSucess = "1".equals((String)dataFromServer.getReturnValue());
				
				if(joinSucess && groupInfo != null)
				{
					// Once saved locally, the group makes the click handler and initDatas treat
					// the user as a member.
					MyApplication.getInstance2().getIMClientManager().getGroupsProvider().putGroup(groupInfo);
					
					// 同步刚被改变的当前群成员列表里的此群信息
					GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(self(), this.gid, 1);
					
					// 向本地聊天记录插入一条加群成功的系统提示
					GChatDataHelper.addSystemInfo_joinGroupSucess(self(), joinBy, sharedByUser==null?null:sharedByUser.getNickname(), this.gid, groupInfo.getG_name(), CommonUtils.getIntValue(groupInfo.getG_member_count()));
					
					// 刷新群头像的更新时间戳
					MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(groupInfo);
					
					// toast提示
					ToolKits.showCommonTosat(self(), true, $$(R.string.join_group_activity_join_sucess), Toast.LENGTH_SHORT);
					
					// 进入群聊界面并关闭本页面
					startActivity(IntentFactory.createGroupChatIntent(self(), gid, groupInfo.getG_name()));
					finish();
				}
				else
				{
					Log.w(TAG, "扫码加群失败，原因是：joinSucess="+joinSucess+"， groupInfo="+groupInfo);
					ToolKits.showCommonTosat(self(), false, $$(R.string.join_group_activity_join_fail), Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	private void resreshDatas(GroupEntity ge)
	{
		if(ge != null)
		{
			viewName.setText(ge.getG_name());
			viewDesc.setText(com.selsatec.android.ToolKits.i18n(self(), R.string.join_group_activity_group_member_count, ge.getG_member_count()));
		}
	}
	
	public void loadGroupIcon()
	{
		ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), gid, viewIcon, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
	}
	
	// --------------------------------------------------------------------------------------------------- 集成父类的DataLoadableActivity后需要改写的地方
	@Override
	protected void queryData(boolean showProgress, String progressMsg)
	{
		// 先让父类完成预处理
		super.queryData(showProgress, progressMsg);
		
		// 再开始异步数据加载
		viewModel.loadGroupInfo(gid);
	}

	@Override
	protected void refreshToView(String jsonOfResult)
	{
		// A null or unparseable reply ends the screen with a group-not-found dialog; only a parsed
		// group is kept for processJoinGroupResult.
		if(jsonOfResult != null)
		{
			GroupEntity groupInfo = HttpRestHelper.parseGetGroupInfoFromServer(jsonOfResult);
			if(groupInfo != null)
			{
				this.groupInfo = groupInfo;
				resreshDatas(groupInfo);
				return;
			}
			
		}

		promtAndFinish($$(R.string.join_group_activity_group_not_exists));
	}

	@Override
	protected void onPostExecuteFailImpl(Object result)
	{
		// Without the group's info a join could not be completed locally, so the screen closes.
		promtAndFinish($$(R.string.join_group_activity_group_not_exists));
	}
	// --------------------------------------------------------------------------------------------------- END

	private void promtAndFinish(String promtMsg)
	{
		// The dialog cannot be cancelled, so back or an outside tap does not dismiss it; the only
		// way out is OK, which finishes the activity.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.general_error)) // 错误
		.setMessage(promtMsg)
		.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 直接finish()
				self().finish();
			}
		})
		.setCancelable(false)
		.show();
	}
}
