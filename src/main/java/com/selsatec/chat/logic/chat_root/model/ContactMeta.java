/*
 * A contact card sent in chat (message type 7): a user (type 0) or a group (type 1) by id, with its
 * nickname and an optional description. It travels as Gson JSON in the message body.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class ContactMeta implements Serializable
{
	private static final String TAG = ContactMeta.class.getSimpleName();

	/** 0: user card, 1: group card */
	private int type;
	private String uid;
	private String nickName;
	private String desc;

	public ContactMeta(int type, String uid, String nickName, String desc)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
		this.desc = desc;
	}

	public int getType()
	{
		return type;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getDesc()
	{
		return desc;
	}

	/**
	 * @return the parsed object, or null for null, empty or malformed JSON
	 */
	public static ContactMeta fromJSON(String jsonOfContactMeta)
	{
		try
		{
			return new Gson().fromJson(jsonOfContactMeta, ContactMeta.class);
		}
		catch (Exception e)
		{
			Log.w(TAG, "not a ContactMeta JSON: " + jsonOfContactMeta, e);
			return null;
		}
	}
}
