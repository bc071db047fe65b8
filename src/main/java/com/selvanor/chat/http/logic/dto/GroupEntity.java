/*
 * Carries one chat group's attributes, all kept as strings, with a transient image timestamp that
 * is left out of serialization. update copies the server-supplied fields from a fresh instance
 * onto an existing one, so code holding the old reference sees the new values. Two checks
 * interpret fields. myselfIsInGroup reads the membership flag. isWorldChat compares the group id
 * with the fixed bulletin-board id, and its static overload applies the same test to a bare id
 * without an instance.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 群实体类
 * */
public class GroupEntity implements Serializable{
	/**
	 * 对社区/广场默认使用的默认群ID
	 */
	public static final String DEFAULT_GROUP_ID_FOR_BBS = "-1";
	
	/**
	 * Group id; isWorldChat compares it with DEFAULT_GROUP_ID_FOR_BBS, so "-1" marks the shared
	 * plaza/community room.
	 */
	protected String g_id;
	//IM中使用的群名称
	protected String g_name;
	//当前登录者是否在群里
	protected String imIsInGroup;
	//群状态
	protected String g_status;
	//群创建者名称
	protected String g_owner_name;

	protected String g_notice;
	protected String g_notice_updatetime;
	protected String g_notice_updateuid;
	protected String g_notice_updatenick;
	/**
	 * Member counts are strings, so callers must parse them before any arithmetic or comparison.
	 */
	protected String max_member_count;
	protected String g_member_count;
	protected String nickname_ingroup;
	protected String g_owner_user_uid;
	protected String create_time;
	protected String create_user_name;
	/**
	 * 群图像更新时间戳（不参与序列化）
	 */
	protected transient long groupImageUpdateTimestamp = 0L;
	
	/**
	 * 更新
	 * @param newGe
	 */
	public void update(GroupEntity newGe){
		// A null argument leaves every field as it was. Only twelve fields are overwritten;
		// create_time, create_user_name, imIsInGroup and groupImageUpdateTimestamp keep their
		// current values, so a refresh never clears the membership flag or the local image
		// timestamp.
		if(newGe != null){
			this.g_id = newGe.getG_id();
			this.g_status = newGe.getG_status();
			this.g_name = newGe.getG_name();
			this.g_owner_user_uid = newGe.getG_owner_user_uid();
			this.g_notice = newGe.getG_notice();
			this.max_member_count = newGe.getMax_member_count();
			this.g_member_count = newGe.getG_member_count();
			this.g_owner_name = newGe.getG_owner_name();
			this.nickname_ingroup = newGe.getNickname_ingroup();
			this.g_notice_updatetime = newGe.getG_notice_updatetime();
			this.g_notice_updateuid = newGe.getG_notice_updateuid();
			this.g_notice_updatenick = newGe.getG_notice_updatenick();
		}
	}
	
	public String getG_id() {
		return g_id;
	}
	public void setG_id(String g_id) {
		this.g_id = g_id;
	}
	public String getG_status() {
		return g_status;
	}
	public void setG_status(String g_status) {
		this.g_status = g_status;
	}
	public String getG_name() {
		return g_name;
	}
	public void setG_name(String g_name) {
		this.g_name = g_name;
	}
	public String getG_owner_user_uid() {
		return g_owner_user_uid;
	}
	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}
	public String getG_notice() {
		return g_notice;
	}
	public void setG_notice(String g_notice) {
		this.g_notice = g_notice;
	}
	public String getMax_member_count() {
		return max_member_count;
	}
	public void setMax_member_count(String max_member_count) {
		this.max_member_count = max_member_count;
	}
	public String getG_member_count() {
		return g_member_count;
	}
	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}
	public String getG_owner_name() {
		return g_owner_name;
	}
	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}
	public String getNickname_ingroup() {
		return nickname_ingroup;
	}
	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}
	public String getG_notice_updatetime() {
		return g_notice_updatetime;
	}
	public void setG_notice_updatetime(String g_notice_updatetime) {
		this.g_notice_updatetime = g_notice_updatetime;
	}
	public String getG_notice_updateuid() {
		return g_notice_updateuid;
	}
	public void setG_notice_updateuid(String g_notice_updateuid) {
		this.g_notice_updateuid = g_notice_updateuid;
	}
	public String getG_notice_updatenick() {
		return g_notice_updatenick;
	}
	public void setG_notice_updatenick(String g_notice_updatenick) {
		this.g_notice_updatenick = g_notice_updatenick;
	}
	public String getCreate_user_name() {
		return create_user_name;
	}
	public void setCreate_user_name(String create_user_name) {
		this.create_user_name = create_user_name;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	
	public String getImIsInGroup() {
		return imIsInGroup;
	}
	public void setImIsInGroup(String imIsInGroup) {
		this.imIsInGroup = imIsInGroup;
	}
	/**
	 * 当前登录者是否在群成员内
	 * */
	public boolean myselfIsInGroup(){
		// Only the exact string "1" counts as a member; null, "0" or any other value gives false.
		return "1".equals(imIsInGroup);
	}
	
	public long getGroupImageUpdateTimestamp() {
		return groupImageUpdateTimestamp;
	}
	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}
	/**
	 * 本群是否为广场&社区聊天室
	 */
	public boolean isWorldChat(){
		// Delegates to the static form, so the instance check and the id-only check always agree.
		return isWorldChat(g_id);
	}
	/**
	 * 传入的g_id是否为广场&社区聊天室群信息
	 */
	public static boolean isWorldChat(String gid){
		// Calling equals on the constant means a null gid returns false instead of throwing.
		return DEFAULT_GROUP_ID_FOR_BBS.equals(gid);
	}
}
