/*
 * Carries a voice or video call record (call kind, outcome and length) as a small Gson-serialized
 * payload. MessageExt writes it into message content with Gson.toJson and reads it back with
 * fromJSON to choose the preview labels. Duration matters only for RECORD_TYPE_CHATTING_DURATION,
 * and only when it is positive.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 音视频聊天记录消息Model（即音视频聊天记录信息的网络传输包装Model）。
 * 
 */
public class VoipRecordMeta
{
	/** 音视频聊天类型（0 音聊、1 视聊） */
	public static final int VOIP_TYPE_VOICE = 0;
	/** 音视频聊天类型（0 音聊、1 视聊） */
	public static final int VOIP_TYPE_VIDEO = 1;
	
	/** 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长) */
	public static final int RECORD_TYPE_REQUEST_CANCEL = 0;
	/** 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长) */
	public static final int RECORD_TYPE_REQUEST_REJECT = 1;
	/** 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长) */
	public static final int RECORD_TYPE_CALLING_TIMEOUT = 2;
	/** 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长) */
	public static final int RECORD_TYPE_CHATTING_DURATION = 3;
	
	/** 音视频聊天类型（0 音聊、1 视聊） */
	private int voipType = VOIP_TYPE_VIDEO;
	/** 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长) */
	private int recordType = RECORD_TYPE_CHATTING_DURATION;
	/** 持续时长，仅当recordType={@link #RECORD_TYPE_CHATTING_DURATION}时使用本字段 */
	private int duration = 0;

	/**
	 * 构造方法。
	 * 
	 * @param voipType 音视频聊天类型（0 音聊、1 视聊）
	 * @param recordType 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长)
	 * @param duration 持续时长，仅当recordType={@link #RECORD_TYPE_CHATTING_DURATION}时才需提供具体值
	 */
	public VoipRecordMeta(int voipType, int recordType, int duration)
	{
		// No range check is made, so any int is stored. The preview maps an unknown voipType to
		// the video label and an unknown recordType to no outcome text.
		this.voipType = voipType;
		this.recordType = recordType;
		this.duration = duration;
	}

	/**
	 * 构造方法。
	 * 
	 * @param voipType 音视频聊天类型（0 音聊、1 视聊）
	 * @param recordType 音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长)
	 */
	public VoipRecordMeta(int voipType, int recordType)
	{
		// This is equivalent to passing duration 0, which the preview treats as no length to show.
		this(voipType, recordType, 0);
	}

	/**
	 * 取得音视频聊天类型（0 音聊、1 视聊）
	 * 
	 * @return VOIP_TYPE_VOICE表示音聊、VOIP_TYPE_VIDEO表示视聊
	 */
	public int getVoipType()
	{
		return voipType;
	}

	/**
	 * 设置音视频聊天类型（0 音聊、1 视聊）
	 * 
	 * @param voipType VOIP_TYPE_VOICE表示音聊、VOIP_TYPE_VIDEO表示视聊
	 */
	public void setVoipType(int voipType)
	{
		this.voipType = voipType;
	}

	/**
	 * 取得音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长)
	 * 
	 * @see VoipRecordMeta#RECORD_TYPE_CALLING_TIMEOUT
	 * @see VoipRecordMeta#RECORD_TYPE_REQUEST_CANCEL
	 * @see VoipRecordMeta#RECORD_TYPE_REQUEST_REJECT
	 * @see VoipRecordMeta#RECORD_TYPE_CHATTING_DURATION
	 */
	public int getRecordType()
	{
		return recordType;
	}

	/**
	 * 设置音视频聊天记录类型（0 请求端取消，1 被请求端拒绝，2 呼叫超时，3 双发音视频聊天结果(聊天时长)
	 *  
	 * @see VoipRecordMeta#RECORD_TYPE_CALLING_TIMEOUT 
	 * @see VoipRecordMeta#RECORD_TYPE_REQUEST_CANCEL
	 * @see VoipRecordMeta#RECORD_TYPE_REQUEST_REJECT
	 * @see VoipRecordMeta#RECORD_TYPE_CHATTING_DURATION
	 */
	public void setRecordType(int recordType)
	{
		this.recordType = recordType;
	}

	/**
	 * 取得时长的具体值
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 * 设置时长的具体值
	 */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	/**
	 * 从JSON字符串解析出本Model对象。
	 */
	public static VoipRecordMeta fromJSON(String jsonOfLocationMeta)
	{
		// Because there is no no-argument constructor, Gson creates the object without running
		// either constructor or the field initializers. A field missing from the JSON therefore
		// stays 0, which reads as VOIP_TYPE_VOICE and RECORD_TYPE_REQUEST_CANCEL rather than the
		// declared defaults. A null string returns null.
		return (new Gson().fromJson(jsonOfLocationMeta, VoipRecordMeta.class));
	}
}
