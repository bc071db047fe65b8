/*
 * Holds a chat user's profile, login, 4A-update, extension and friend-remark fields, mostly as
 * strings, with fluent setters for the core identity fields. Online state is an int. Every change
 * through setLiveStatus, online or offline pushes a {nickname, status, uid} string array to all
 * observers in one static list shared by every instance; callers register observers and must
 * remove them themselves. clone creates a new instance and fills it through doClone, which
 * subclasses can reuse with their own target object.
 */
package com.selvanor.chat.http.logic.dto;

import com.selsatec.epc.common.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * 用户实体类
 * */
public class UserEntity implements Serializable{
	/**
	 * Sex codes are strings compared by isMan; any value other than "1", including null, counts as
	 * not male.
	 */
	public static final String SEX_MAN = "1";
	public static final String SEX_WOMAN = "0";
	
	public static final int LIVE_STATUS_ONLINE = 1;
	public static final int LIVE_STATUS_OFFLINE = 0;
	
	//默认的无效用户UID
	public static final String DEFAULT_INVALID_UID_VALUE = "-1";
	
	//当前在线状态（0：离线，1：在线）
	protected int liveStatus = LIVE_STATUS_OFFLINE;

	protected String user_uid;
	protected String user_mail;
	
	protected String nickname;
	protected String user_sex;
	protected String register_time;
	protected String latest_login_time;
	//头像文件名
	protected String userAvatarFileName;
	
	/**
	 * 在线状态变更的观察者列表，添加后需由使用方自行移除
	 */
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<Observer>();
	
	public String getUser_uid() {
		return user_uid;
	}
	/**
	 * Returning this allows chained calls such as new
	 * UserEntity().setUser_uid(uid).setNickname(name).
	 */
	public UserEntity setUser_uid(String user_uid) {
		this.user_uid = user_uid;
		return this;
	}
	public String getUser_mail() {
		return user_mail;
	}
	public UserEntity setUser_mail(String user_mail) {
		this.user_mail = user_mail;
		return this;
	}
	
	public String getNickname() {
		return nickname;
	}
	/*
	 * 根据备注是否为空，来决定最终的显示名称
	 * */
	public String getNickNameWithRemark()
	{
		// When CommonUtils.isStringEmpty(friendRemark, true) reports the remark empty, the
		// nickname is shown; otherwise the remark replaces it.
		if(CommonUtils.isStringEmpty(friendRemark, true))
		{
			return nickname;
		}
		else
		{
			return friendRemark;
		}
	}
	public UserEntity setNickname(String nickname) {
		this.nickname = nickname;
		return this;
	}
	public String getUser_sex() {
		return user_sex;
	}
	public UserEntity setUser_sex(String user_sex) {
		this.user_sex = user_sex;
		return this;
	}
	
	public String getRegister_time() {
		return register_time;
	}
	public void setRegister_time(String register_time) {
		this.register_time = register_time;
	}
	public String getLatest_login_time() {
		return latest_login_time;
	}
	public void setLatest_login_time(String latest_login_time) {
		this.latest_login_time = latest_login_time;
	}

	public int getLiveStatus() {
		return liveStatus;
	}
	/**
	 * The field is set before observers run, so an observer calling getLiveStatus sees the new
	 * value. Observers are notified on every call, even when the status is unchanged. Each
	 * receives a null Observable and the array {nickname, status as text, user_uid}; for an online
	 * user the middle element is "1".
	 */
	public UserEntity setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
		//通知各个观察者
		if((getLiveStatusChangeObss().size() > 0))
		{
			// The shared list is iterated directly, so observers must not add or remove observers
			// from inside update, or ArrayList throws ConcurrentModificationException.
			for(Observer o : getLiveStatusChangeObss())
			{
				//arg[] = {nickname, liveStatus, user_uid} 
				o.update(null, new String[]{nickname, liveStatus+"", user_uid});
			}
		}
		return this;
	}
	
	/*
	 * 用户登录IM返回的token
	 * */
	protected String token = null;
	public String getToken() {
		return token;
	}
	public void setToken(String tokenforIM) {
		this.token = tokenforIM;
	}

	public boolean isOnline()
	{
		// Only the exact value 1 counts as online; any other int counts as offline.
		return (liveStatus == LIVE_STATUS_ONLINE);
	}
	
	/**
	 * 设置为在线状态
	 */
	public void online()
	{
		setLiveStatus(LIVE_STATUS_ONLINE);
	}
	
	/**
	 * 设置为离线状态
	 */
	public void offline()
	{
		setLiveStatus(LIVE_STATUS_OFFLINE);
	}
	
	
	/**
	 * 是否为男性
	 * */
	public boolean isMan()
	{
		return SEX_MAN.equals(user_sex);
	}
	
	public String toString()
	{
		// Returns the raw nickname, which may be null, rather than the remark chosen by
		// getNickNameWithRemark.
		return nickname;
	}

	//----------------------------------加入4A后使用的字段
	protected String ex1;
	protected String userType;
	protected String latest_login_ip;

	//----------------------------------手机号
	protected String phoneNum;
	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	//----------------------------------
	public String getEx1() {
		return ex1;
	}
	public void setEx1(String ex1) {
		this.ex1 = ex1;
	}

	
	//----------------------------------4A客户端更新后使用的字段
	protected String mustVersion4A;
	protected String mustVersionDesc4A;

	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public void setMustVersion4A(String mustVersion4A) {
		this.mustVersion4A = mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A) {
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	//----------------------------------头像文件名称，个性签名，最大好友数相关字段
	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}
	
	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}
	
	/**
	 * 个人自述信息
	 * */
	protected String whatsUp;
	
	public String getWhatsUp() {
		return whatsUp;
	}
	
	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}
	
	//===个人最大好友数
	protected String maxFriend;
	
	public String getMaxFriend() {
		return maxFriend;
	}
	public void setMaxFriend(String maxFriend) {
		this.maxFriend = maxFriend;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getLatest_login_ip() {
		return latest_login_ip;
	}

	public void setLatest_login_ip(String latest_login_ip) {
		this.latest_login_ip = latest_login_ip;
	}

	//----------------------------------扩展字段
	protected String ex10;
	protected String ex11;
	protected String ex12;
	protected String ex13;
	protected String ex14;
	protected String ex15;

	/**
	 * 用户的信息描述
	 * */
	protected String userDesc;

	public String getEx10() {
		return ex10;
	}
	public void setEx10(String ex10) {
		this.ex10 = ex10;
	}
	
	public Object getEx11() {
		return ex11;
	}
	
	public void setEx11(String ex11) {
		this.ex11 = ex11;
	}
	
	public String getEx12() {
		return ex12;
	}
	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}

	public String getEx13() {
		return ex13;
	}
	
	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}
	
	public String getEx14() {
		return ex14;
	}
	
	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}
	
	//----------------------------------好友备注相关字段：备注昵称、备注描述、电话、图片文件名
	//好友备注昵称
	protected String friendRemark;
	//好友备注描述
	protected String friendMoreDesc;
	//好友备注电话
	protected String friendMobileNum;
	//好友备注图片文件名
	protected String friendPicFileName;
	
	public String getFriendRemark() {
		return friendRemark;
	}
	public void setFriendRemark(String friendRemark) {
		this.friendRemark = friendRemark;
	}
	
	public String getFriendMobileNum() {
		return friendMobileNum;
	}
	public void setFriendMobileNum(String friendMobileNum) {
		this.friendMobileNum = friendMobileNum;
	}
	
	public String getFriendMoreDesc() {
		return friendMoreDesc;
	}
	public void setFriendMoreDesc(String friendMoreDesc) {
		this.friendMoreDesc = friendMoreDesc;
	}
	
	
	public String getFriendPicFileName() {
		return friendPicFileName;
	}
	public void setFriendPicFileName(String friendPicFileName) {
		this.friendPicFileName = friendPicFileName;
	}
	
	public String getEx15() {
		return ex15;
	}
	public void setEx15(String ex15) {
		this.ex15 = ex15;
	}
	
	
	/**
	 * im登录密码
	 * */
	protected String userPsw;
	public String getUserPsw() {
		return userPsw;
	}
	public void setUserPsw(String userPsw) {
		this.userPsw = userPsw;
	}
	
	
	/**
	 * 将本对象的各字段值复制到newObj中
	 *
	 * @return newObj
	 */
	protected UserEntity doClone(UserEntity newObj)
	{
		// A null target is returned unchanged, with nothing copied. The live status is copied
		// straight into the field so that cloning does not notify the live-status observers.
		if(newObj != null)
		{
			newObj.setEx1(ex1);
			newObj.setEx10(ex10);
			newObj.setEx11(ex11);
			newObj.setEx12(ex12);
			newObj.setEx13(ex13);
			newObj.setEx14(ex14);
			newObj.setEx15(ex15);

			newObj.setMustVersion4A(mustVersion4A);
			newObj.setMustVersionDesc4A(mustVersionDesc4A);

			newObj.setUserAvatarFileName(userAvatarFileName);
			newObj.setWhatsUp(whatsUp);
			newObj.setMaxFriend(maxFriend);

			newObj.setUserDesc(userDesc);
			newObj.setUserType(userType);
			newObj.setLatest_login_ip(latest_login_ip);

			newObj.setUser_uid(user_uid);
			newObj.setUser_mail(user_mail);

			newObj.setNickname(nickname);
			newObj.setUser_sex(user_sex);
			newObj.setRegister_time(register_time);

			newObj.setLatest_login_time(latest_login_time);
			newObj.liveStatus = liveStatus;
			newObj.setToken(token);

			newObj.setFriendRemark(friendRemark);
			newObj.setFriendMobileNum(friendMobileNum);
			newObj.setFriendMoreDesc(friendMoreDesc);
			newObj.setFriendPicFileName(friendPicFileName);
			newObj.setUserPsw(userPsw);
			newObj.setPhoneNum(phoneNum);
		}
		return newObj;
	}
	
	@Override
	public Object clone(){
		// Builds a plain UserEntity, so clone on a subclass instance returns the base type unless
		// the subclass overrides it and passes its own object to doClone.
		UserEntity cloneRee = new UserEntity();
		return doClone(cloneRee);
	}
	
	/**
	 * 添加一个在线状态改变的监听对象
	 * 
	 * @param liveStatusChangeObs
	 */
	public static void addLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		// Null observers are ignored; an observer added twice is stored twice and is then notified
		// twice per change.
		if(liveStatusChangeObs != null)
		{
			liveStatusChangeObss.add(liveStatusChangeObs);
		}
	}
	
	/**
	 * 移除一个在线状态改变的监听对象
	 * 
	 * @param liveStatusChangeObs
	 */
	public static void removeLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		if(liveStatusChangeObs != null)
		{
			// ArrayList.remove drops only the first matching entry, so an observer added twice
			// needs two removals.
			liveStatusChangeObss.remove(liveStatusChangeObs);
		}
	}

	public static List<Observer> getLiveStatusChangeObss() {
		// Returns the shared list itself, not a copy, so changes made through it affect
		// notification for every instance.
		return liveStatusChangeObss;
	}

}
