/*
 * Builds each HTTP request the chat client sends to the server and decodes the replies. Each
 * submit or query method fills a DataFromClient with a processor number, often a job-dispatch and
 * action number too, and a payload that is usually a JSON string. It then hands the request to the
 * private sendObjToServer, which forwards it to the default service from
 * HttpServiceFactory4AJASONImpl and returns the DataFromServer to the caller. The parse methods
 * are separate static calls: a caller submits first, then passes the result string from that reply
 * to the parse method of the same name. No state is kept between calls, and a reply that fails
 * with code 1 raises the login alert before it is returned.
 */
package com.selsatec.chat.network.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.epc.common.util.RestHashMap;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.OfflineMsgDTO;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: 本Http协议由远程服务器提供，参见服务器代码</p>
 * processorId / jobDispatchId / actionId 为服务端的请求分派编号。
 */
public class HttpRestHelper
{
    public static DataFromServer submitLoginToServer(LoginInfo2 loginInfo2)
    {
    	// The login payload is serialized with fastjson, not Gson as most requests are, so a
    	// change to LoginInfo2's JSON shape must be checked against fastjson's getter-based rules.
    	DataFromClient dataFromClient = DataFromClient.n().setProcessorId(1009)
    			.setNewData(JSON.toJSONString(loginInfo2));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * Gson returns null for a null or empty string, so callers must null-check the UserEntity
     * before use.
     */
    public static UserEntity parseLoginFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, UserEntity.class);
    } 
    
    public static DataFromServer submitLogoutToServer(LogoutInfo logoutInfo)
    {
    	// Logout sets only a processor number and no job or action number; like login, it
    	// serializes its DTO with fastjson.
    	DataFromClient dataFromClient = DataFromClient.n().setProcessorId(-2)
    			.setNewData(JSON.toJSONString(logoutInfo));
    	return sendObjToServer(dataFromClient);
    }

    public static DataFromServer submitCheckUpdateToServer(String versionCode)
    {
    	// The version code goes out as plain text, not wrapped in a JSON object, so the server
    	// receives the string exactly as passed.
    	DataFromClient dataFromClient = DataFromClient.n().setProcessorId(1010)
    			.setNewData(versionCode);
    	return sendObjToServer(dataFromClient);
    }
    
    public static AutoUpdateInfoFromServer parseCheckUpdateFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, AutoUpdateInfoFromServer.class);
    }
   
    public static DataFromServer submitGetSMS(String phoneNum, String biz_type)
    {
    	// Processor 1008 with job 1 carries several account requests, told apart only by the
    	// action number: 7 register, 8 base info, 9 password, 22 signature, 24 user_desc and 27
    	// here. A new action in this job must not reuse one of these.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(27)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("phone_num", phoneNum).p("biz_type", biz_type)));
    	return sendObjToServer(dataFromClient);
    } 
    
    public static DataFromServer submitDeleteFriendToServer(String localUserUid, String selectedFriendUid)
    {
    	// The payload is built from a plain HashMap, which Gson writes as an object such as
    	// {"local_uid":"u1","friend_uid":"u2"}. HashMap does not fix key order, so the order may
    	// vary.
    	HashMap<String, String> map = new HashMap<String, String>();
		map.put("local_uid", localUserUid);
		map.put("friend_uid", selectedFriendUid);
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(5)
    			.setActionId(7)
    			.setNewData(new Gson().toJson(map));
    	return sendObjToServer(dataFromClient);
    }
    
    public static DataFromServer submitRegisterToServer(UserRegisterDTO registerData)
    {
    	// Gson serializes the whole UserRegisterDTO by its fields, so renaming a field in that DTO
    	// changes the key the server receives.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(7)
    			.setNewData(new Gson().toJson(registerData));
    	return sendObjToServer(dataFromClient);
    }
    
    public static String parseRegisterFromServer(String jsonOfResult)
    {
    	// fastjson's getString returns null when "new_uid" is absent, so a reply without that key
    	// gives the caller null rather than an exception.
    	return JSONObject.parseObject(jsonOfResult).getString("new_uid");
    }
    
    /**
     * 修改用户基本信息请求
     * @param nickName
     * @param sex
     * @param localUid
     * @return
     */
    public static DataFromServer submitUserBaseInfoModifiyToServer(String nickName 
    		,String sex, String localUid)
    {
    	// The local user's id goes under "uid" here, as in the password, signature and user_desc
    	// requests. The roster remark request uses "user_uid" instead, so key names cannot be
    	// copied between requests.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("nickName", nickName).p("sex", sex)
    					.p("uid", localUid)));
    	return sendObjToServer(dataFromClient);
    }
    
    
    /**
     * 修改用户密码请求接口
     * @return
     */
    public static DataFromServer submitUserPasswordModifiyToServer(String oldPassword
    		, String newPassword, String localUid)
    {
    	// The old and new passwords are put into the payload as given; nothing in this method
    	// transforms them.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(9)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("uid", localUid)
    					.p("old_psw", oldPassword)
    					.p("psw", newPassword)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 修改用户个性签名请求接口
     * @param whats_up
     * @param localUid
     * @return
     */
    public static DataFromServer submitUserWhatsUpModifiyToServer(String whats_up, String localUid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(22)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("uid", localUid).p("whats_up", whats_up)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 描述：修改我的附加介绍（提交字段是：user_desc）。
     * @param otherCaption
     * @param localUid
     * @return
     */
    public static DataFromServer submitUserOtherCaptionModifiyToServer(String otherCaption, String localUid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(1)
    			.setActionId(24)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("uid", localUid).p("user_desc", otherCaption)));
    	return sendObjToServer(dataFromClient);
    }
    
	/** 获取某个用户的花名册（好友列表）信息 */
    public static DataFromServer submitGetRosterToServer(String uid)
    {
    	// The uid is sent as the bare payload string, not inside a JSON object.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(2)
    			.setActionId(7)
    			.setNewData(uid);
    	return sendObjToServer(dataFromClient);
    }    
    
    public static ArrayList<UserEntity> parseGetRosterFromServer(String jsonOfResult)
    {
    	// The anonymous TypeToken subclass keeps the ArrayList<UserEntity> element type at
    	// runtime. Without it, Gson would fill the list with generic maps instead of UserEntity
    	// objects.
    	return new Gson().fromJson(jsonOfResult, 
    			new TypeToken<ArrayList<UserEntity>>(){}.getType());
    }
    
    /**
     * 修改好友的基本信息（花名册基本信息）请求接口
     * @param remark
     * @param mobile_num 手机号
     * @param more_desc 更多描述
     * @param localUid 本地用户uid
     * @param  friend_user_uid 朋友的uid
     * @return
     */
    public static DataFromServer submitRosterRemarkModifiyToServer(String remark , String mobile_num,
    		String more_desc ,String localUid,String friend_user_uid)
    {
    	// The local user's id is sent as "user_uid" next to "friend_user_uid"; every field is sent
    	// even if empty.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(2)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("remark", remark).p("mobile_num", mobile_num)
    					.p("more_desc", more_desc).p("user_uid",localUid)
    					.p("friend_user_uid", friend_user_uid)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 发送邀请给指定的好友（不等待返回数据）
     * @param receiver_mail
     * @return
     */
    public static DataFromServer submitInviteFriendToServer(String receiver_mail, String local_nickname, 
    		String local_mail, String local_uid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(3)
    			.setActionId(7)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("receiver_mail", receiver_mail).p("local_nickname", local_nickname)
    					.p("local_mail", local_mail).p("local_uid",local_uid)));
    	// Turned off before sending, as the forgot-password request also does; they are the only
    	// requests here that call setDoInput(false), and neither has a parse method.
    	dataFromClient.setDoInput(false);
    	return sendObjToServer(dataFromClient);
    }
    
    /** 
     * 获得用户详细资料信息（用于查找好友）。
     * @param use_mail true：use_mail为 true 时输入friend_mail，否则输入 friend_uid
     * @param friend_mail
     * @param friend_uid
     * @return
     **/
    public static DataFromServer submitGetFriendInfoToServer(boolean use_mail, String friend_mail
    		, String friend_uid)
    {
    	// Stays null when no local user info is loaded, so the request then goes out without a
    	// known requester id.
    	String myUid = null;
    	// getLocalUserInfo() is called twice; the null check guards only the first call.
    	if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null)
    		myUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
    	
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(3)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("use_mail", use_mail?"1":"0").p("friend_mail", friend_mail)
    					.p("friend_uid", friend_uid).p("my_uid",myUid)));
    	return sendObjToServer(dataFromClient);
    } 
    
    public static UserEntity parseGetFriendInfoFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, UserEntity.class);
    }
    
    /**
     * 提交忘记密码请求（不等待返回数据）
     * @param receiveProcessedMail
     * @return
     */
    public static DataFromServer submitForgotPasswordToServer(String receiveProcessedMail)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(3)
    			.setActionId(9)
    			.setNewData(receiveProcessedMail);
    	// Like the invite request, this one sends the mail string as a bare payload and turns
    	// input off.
    	dataFromClient.setDoInput(false);
    	return sendObjToServer(dataFromClient);
    }
    
    public static DataFromServer submitGetRandomFindFriendsToServer(String local_uid, String sex_condition,
    		String online_condition)
    {
    	// The sex and online filters are passed through as strings; this method does no checking
    	// or defaulting of them.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(3)
    			.setActionId(23)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("local_uid", local_uid).p("sex_condition", sex_condition)
    					.p("online_condition", online_condition)));
    	return sendObjToServer(dataFromClient);
    } 
    
    public static ArrayList<UserEntity> parseGetRandomFindFriendsFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, 
    			new TypeToken<ArrayList<UserEntity>>(){}.getType());
    }
    
    public static DataFromServer submitGetOfflineAddFriendsReqToServer(String local_uid)
    {
    	// Job 4 of processor 1008 serves offline data: action 7 with the raw uid here, action 8
    	// for chat messages below.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(4)
    			.setActionId(7)
    			.setNewData(local_uid);
    	return sendObjToServer(dataFromClient);
    }
    
    public static ArrayList<UserEntity> parseGetOfflineAddFriendsReqFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, 
    			new TypeToken<ArrayList<UserEntity>>(){}.getType());
    }
    
    /**
     * 向服务器申请离线聊天消息
     * @param user_uid
     * @param from_user_uid
     * @return
     */
    public static DataFromServer submitGetOfflineChatMessagesToServer(String user_uid, String from_user_uid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(4)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("user_uid", user_uid).p("from_user_uid", from_user_uid)
    					.p("include_fp", "1")));
    	return sendObjToServer(dataFromClient);
    }
    
    public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String jsonOfResult)
    {
    	// OfflineMsgDTO elements need their own TypeToken for the same reason as the UserEntity
    	// lists.
    	return new Gson().fromJson(jsonOfResult, 
    			new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
    }
    
    /**
     * 删除（个人头像、个人相册、个人语音介绍）上传或者下载过的资源图片
     * @param resourceId 资源路径对应服务器端的resourceId
     * @param fileName 服务器端资源路径
     * @param resType 服务器端资源类型
     * @return
     */
    public static DataFromServer submitDeleteProfileBinaryToServer(String resourceId, String fileName, String resType)
    {
    	// Job 10 of processor 1008 handles profile resources: 7 delete, 8 count, 9 list, 22 photo
    	// preview list.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(10)
    			.setActionId(7)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("resourceId", resourceId).p("fileName", fileName).p("resType", resType)));
    	return sendObjToServer(dataFromClient);
    }
    
	/** 获取 [相册数量、语音介绍数量] */
    public static DataFromServer queryPhotosOrVoicesCountFromServer(String user_uid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(10)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("user_uid", user_uid)));
    	return sendObjToServer(dataFromClient);
    }
    
    
  //查询用户相册图或语音列表
    public static DataFromServer queryPhotosOrVoicesListFromServer(String resourceOfUid, int resourceType)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(10)
    			.setActionId(9)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("user_uid", resourceOfUid)
    					.p("res_type", resourceType)));
    	return sendObjToServer(dataFromClient);
    }
    
  //查询用户相册预览图列表
    public static DataFromServer queryPhotosPreviewListFromServer(String resourceOfUid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1008)
    			.setJobDispatchId(10)
    			.setActionId(22)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("user_uid", resourceOfUid)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 查询用户总积分信息 
     * @param uid 目标用户uid
     * @return
     */
    public static DataFromServer queryUserScoreFromServer(String uid) {
    	// Processor 1012, job 21, groups the score and gift requests: 7 score, 8 send gift, 9
    	// exchange, 22 history, 23 a user's gifts, 24 full gift list.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(7)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("user_uid", uid)));
    	return sendObjToServer(dataFromClient);
	}
	
    /**
     * 赠送礼物
     * @param src_uid  送礼人uid
     * @param dest_uid 收礼人uid
     * @param gift_ident 礼物标识
     * @return
     */
    public static DataFromServer submitSendGifToFriendFromServer(String src_uid ,
    		String dest_uid , String gift_ident)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(8)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("src_uid", src_uid).p("dest_uid", dest_uid).p("gift_ident", gift_ident)));
    	return sendObjToServer(dataFromClient);
    }
    
    public static GiftProcessResult parseSendGifToFriendFromServer(String jsonOfResult)
    {
    	// The send-gift and exchange replies decode to the same GiftProcessResult type.
    	return new Gson().fromJson(jsonOfResult, GiftProcessResult.class);
    }
    
    /**
     * 礼物兑换积分
     * @param src_uid  用户uid
     * @return
     */
    public static  DataFromServer submitGiftToJifenFromServer(String src_uid )
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(9)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("src_uid", src_uid)));
    	return sendObjToServer(dataFromClient);
    }
    
    public static GiftProcessResult parseGiftToJifenFromServer(String jsonOfResult)
    {
    	return new Gson().fromJson(jsonOfResult, GiftProcessResult.class);
    }
    
    
    /**
     * 查询礼物历史记录
     * @param local_uid 查询者本地uid
     * @param gif_ident 查询礼物标识  
     * @return
     */
    public static DataFromServer queryUserGifHistoryFromServer(String local_uid , 
    		String gif_ident)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(22)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("local_uid", local_uid).p("gif_ident", gif_ident)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 用户礼物列表
     * @param local_uid  某人uid
     * @return
     */
    public static DataFromServer queryUserGifsFromServer(String local_uid)
    {
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(23)
    			.setNewData(new Gson().toJson(RestHashMap.n()
    					.p("local_uid", local_uid)));
    	return sendObjToServer(dataFromClient);
    }
    
    /**
     * 礼物列表
     * @return
     */
    public static DataFromServer queryGifsFromServer()
    {
    	// No payload is set, so the request carries only the three dispatch numbers.
    	DataFromClient dataFromClient = DataFromClient.n()
    			.setProcessorId(1012)
    			.setJobDispatchId(21)
    			.setActionId(24);
    	return sendObjToServer(dataFromClient);
    }

	
	//----------------------------------大文件断点续传-------------------------------start
	/**
	 * 查询服务器上已存放的大文件信息（用于断点续传）。
	 * @param fileMd5 文件唯一标识，例如是计算文件得到的md5
	 * @param userUid 用户uid
	 * @param fileType 本地的文件类型
	 * @return
	 */
	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String userUid, int fileType) {
	    	// fileType is sent as an int under "file_type", and the md5 string serves as the
	    	// file's identity key.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1015)
	    			.setJobDispatchId(23)
	    			.setActionId(7)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("file_md5", fileMd5).p("user_uid", userUid)
	    					.p("file_type", fileType)));
	    	return sendObjToServer(dataFromClient);
	    }
	
	    /**
	     * 解析大文件信息查询结果。
	     * @param jsonOfResult
	     * @return
	     */
	    public static JSONObject parseBigFileInfoFromServer(String jsonOfResult)
	    {
	    	// Returns a generic fastjson JSONObject, so callers read fields by name; a missing
	    	// field shows up only when it is read.
	    	return JSONObject.parseObject(jsonOfResult);
	    }
	    //----------------------------------大文件断点续传-------------------------------end
	    
        //----------------------------------群组模块-----start-----------------
		
		/**
		 * @name 获取群组列表  
		 * @param user_uid 用户uid
		 * @return
		 */
		public static DataFromServer submitGetGroupsListFromServer(String user_uid) {
			// Group requests use processor 1016: job 25 for queries (7 list, 8 info, 9 members)
			// and job 24 for changes (7 create, 8 name, 9 nickname, 22 notice, 23 delete or quit,
			// 24 invite, 25 transfer, 26 dismiss).
			DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(25)
	    			.setActionId(7)
	    			.setNewData(user_uid);
	    	return sendObjToServer(dataFromClient);
		}
		
		public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String jsonOfResult)
		{
			
	    	return new Gson().fromJson(jsonOfResult, 
	    			new TypeToken<ArrayList<GroupEntity>>(){}.getType());
		}
		
		/** 
		 * 功能：创建群组<br>
		 * @param localUserUid 群组拥有者的uid 
		 * @param localUserNickname 群组拥有者的nickname
		 * @param members 群组要添加的群组成员信息 
		 * @return
		 */
		public static DataFromServer submitCreateGroupToServer(String localUserUid, String localUserNickname,
				ArrayList<GroupMemberEntity> members) {
			// members is serialized to a JSON string first, then placed as a string value inside
			// the outer JSON. It therefore arrives double-encoded, for example
			// "members":"[{\"...\":...}]", and must be parsed a second time on the receiving side.
			DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(7)
	    			.setNewData(new Gson().toJson(RestHashMap.n().p("owner_uid", localUserUid)
	    					.p("owner_nickname", localUserNickname).p("members", new Gson().toJson(members))));
	    	return sendObjToServer(dataFromClient);
		}
		
		public static GroupEntity parseCreateGroupFromServer(String jsonOfResult)
		{
			// A result of exactly "0" means no group was returned, and this method gives null.
			// Callers must handle null both from this check and from Gson on empty input.
			if("0".equals(jsonOfResult))
				return null;
			return new Gson().fromJson(jsonOfResult, GroupEntity.class);
		}
		
		/**
		 * @name 根据gid查询群组信息
		 * @param gid 群组id
		 * @param myUserId 本地用户id
		 * @return
		 */
		public static DataFromServer submitGetGroupInfoToServer(String gid, String myUserId) {
			DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(25)
	    			.setActionId(8)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("gid", gid).p("my_user_id", myUserId)));
	    	return sendObjToServer(dataFromClient);
		}
		
		public static GroupEntity parseGetGroupInfoFromServer(String jsonOfResult)
		{
	    	return new Gson().fromJson(jsonOfResult, GroupEntity.class);
		}
		
	    /**
	     * 修改群名称请求接口
	     * @param group_name
	     * @param gid
	     * @param modify_by_uid
	     * @param modify_by_nickname
	     * @return
	     */
	    public static DataFromServer submitGroupNameModifiyToServer(String group_name ,String gid,
	    		String modify_by_uid,String modify_by_nickname)
	    {
	    	// Everything the caller passes is sent as is; modify_by_uid and modify_by_nickname
	    	// name who made the change.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(8)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("group_name", group_name).p("gid", gid)
	    					.p("modify_by_uid", modify_by_uid)
	    					.p("modify_by_nickname", modify_by_nickname)));
	    	return sendObjToServer(dataFromClient);
	    }
	    
		/**
	     * 修群昵称请求接口
	     * @param nickname_ingroup
	     * @param gid
	     * @param user_uid
	     * @return
	     */
	    public static DataFromServer submitGroupNickNameModifiyToServer(String nickname_ingroup ,String gid,
	    		String user_uid)
	    {
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(9)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("nickname_ingroup", nickname_ingroup).p("gid", gid)
	    					.p("user_uid", user_uid)));
	    	return sendObjToServer(dataFromClient);
	    }
		
	    /**
	     * 修改群公告请求接口
	     * @param g_notice
	     * @param g_notice_updateuid
	     * @param gid
	     * @return
	     */
	    public static DataFromServer submitGroupNoticeModifiyToServer(String g_notice ,String g_notice_updateuid,
	    		String gid)
	    {
	    	// The group id goes under "g_id" here, as in dismiss and transfer, while the name,
	    	// nickname, info, delete and invite requests use "gid"; keep each key as written.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(22)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("g_notice", g_notice).p("g_notice_updateuid", g_notice_updateuid)
	    					.p("g_id", gid)));
	    	return sendObjToServer(dataFromClient);
	    }
		/**
		 * 功能：获取某个群的成员信息
	     * @return
	     */
	    public static DataFromServer submitGetGroupMembersListFromServer(String gid)
	    {
	    	// The gid is sent as the bare payload string, like the group-list uid.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(25)
	    			.setActionId(9)
	    			.setNewData(gid);
	    	return sendObjToServer(dataFromClient);
	    }
	    
	    public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String jsonOfResult)
	    {
	    	// The member list needs its own TypeToken so elements become GroupMemberEntity.
	    	return new Gson().fromJson(jsonOfResult, 
	    			new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	    }
	    
	    /**
	     * 删除群用户或退群请求
	     * @param del_opr_uid 发起删除的人的用户id
	     * @param del_opr_nickname 发起删除的人的用户昵称
	     * @param gid 群组id
	     * @param membersBeDelete 被删除成员列表
		 * @return
		 */
		public static DataFromServer submitDeleteOrQuitGroupToServer(String del_opr_uid, String del_opr_nickname
				,String gid ,ArrayList<ArrayList> membersBeDelete) {
			// The same double encoding as group creation applies. Each inner ArrayList is
			// raw-typed, so Gson writes each element by its runtime type, and each inner list
			// becomes a JSON array inside the members string.
			DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(23)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("del_opr_uid", del_opr_uid).p("del_opr_nickname", del_opr_nickname)
	    					.p("gid", gid)
	    					.p("members", new Gson().toJson(membersBeDelete))));
	    	return sendObjToServer(dataFromClient);
		}
	    
	    /**
	     * 邀请成员入群
	     * @param srcFrom 邀请来源
	     * @param invite_uid 邀请者的uid
	     * @param invite_nickname 邀请者的昵称
	     * @param invite_to_gid 被邀请人所加入群组的编号
	     * @param members 被邀请人的用户列表
		 * @return
		 */
		public static DataFromServer submitInviteToGroupToServer(String srcFrom, String invite_uid, String invite_nickname,
				String invite_to_gid ,ArrayList<ArrayList> members) {
			// Invited members are double-encoded like the other member lists; src_from is passed
			// through unchanged.
			DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(24)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("src_from", srcFrom).p("invite_uid", invite_uid).p("invite_nickname", invite_nickname)
	    					.p("invite_to_gid", invite_to_gid)
	    					.p("members", new Gson().toJson(members))));
	    	return sendObjToServer(dataFromClient);
		}
		
		/**
	     * 功能：解散群组<br>
	     * @param owner_uid 解散群组的发起人的uid
	     * @param owner_nickname 解散群组的发起人的昵称
	     * @param gid 群组id
	     * @return
	     */
	    public static DataFromServer submitDismissGroupToServer(String owner_uid,String owner_nickname
	    		,String gid)
	    {
	    	// Dismiss uses action 26 and the "g_id" key, with the owner's uid and nickname.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(26)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("owner_uid", owner_uid).p("owner_nickname", owner_nickname)
	    					.p("g_id", gid)));
	    	return sendObjToServer(dataFromClient);
	    }
	    
	    /**
	     * 功能：转让群组<br>
	     */
	    public static DataFromServer submitTransferGroupToServer(String old_owner_uid
	    		, String new_owner_uid ,String new_owner_nickname
	    		,String gid)
	    {
	    	// The new owner's uid and nickname are sent with the old owner's uid; this method does
	    	// nothing to the local group state.
	    	DataFromClient dataFromClient = DataFromClient.n()
	    			.setProcessorId(1016)
	    			.setJobDispatchId(24)
	    			.setActionId(25)
	    			.setNewData(new Gson().toJson(RestHashMap.n()
	    					.p("old_owner_uid", old_owner_uid)
	    					.p("new_owner_uid", new_owner_uid)
	    					.p("new_owner_nickname", new_owner_nickname)
	    					.p("g_id", gid)));
	    	return sendObjToServer(dataFromClient);
	    }
		//----------------------------------群组模块-----end-----------------
		
		
		/**
		 * 发送请求；若返回失败且code为1（token失效），提示并跳转到登录界面。
		 * @param dataFromClient
		 * @return
		 */
		private static DataFromServer sendObjToServer(DataFromClient dataFromClient)
	    {
			// Every request in this class passes through here. The reply comes straight back from
			// the service call, so this method returns only after that call has.
			DataFromServer dfs = HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dataFromClient);
			// Only a failed reply with code 1 raises the alert. For example, isSuccess false with
			// code 1 shows the token-invalid dialog and moves to login, while isSuccess false with
			// code 0, or any successful reply, passes through silently.
			if(!dfs.isSuccess() && dfs.getCode() == 1)
				LoginHelper.showAlertAndGotoLogin(MyApplication.getInstance2()
						, MyApplication.getInstance2().getString(R.string.token_invalid_title)
						, MyApplication.getInstance2().getString(R.string.token_invalid_content_for_http));
	    	// The reply is returned even after the alert, so callers still see the failure and
	    	// must not treat it as success.
	    	return dfs; 
	    }
}
