/*
 * The registration form sent to the HTTP server (Gson keys = field names): whether the phone + SMS
 * mode is used, phone number and SMS code, nickname, mail, password and sex ("1" man, "0" woman).
 * The server's new uid is stored back into user_uid; the object travels to the success screen as a
 * Serializable intent extra.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 用户注册信息
 */
public class UserRegisterDTO implements Serializable {

	private static final long serialVersionUID = 5092518731642817701L;
	/** 是否使用手机号+短信验证码注册 */
	private boolean neadPhone = false;
	private String phoneNum;
	private String phoneSms;
	private String nickname;
	private String user_mail;
	private String user_psw;
	private String user_sex;
	private String user_uid;

	public void setNeadPhone(boolean neadPhone) {
		this.neadPhone = neadPhone;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPhoneSms() {
		return phoneSms;
	}

	public void setPhoneSms(String phoneSms) {
		this.phoneSms = phoneSms;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public void setUser_mail(String user_mail) {
		this.user_mail = user_mail;
	}

	public String getUser_psw() {
		return user_psw;
	}

	public void setUser_psw(String user_psw) {
		this.user_psw = user_psw;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}
}
