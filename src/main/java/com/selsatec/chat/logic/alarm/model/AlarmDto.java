/*
 * One row of the "Messages" tab (an alarm): a recent conversation or notice, kept by AlarmsProvider
 * and stored in AlarmsHistoryTable. alarmType says what it is (4 friend chat, 8 stranger chat,
 * 9 group chat, others for friend-request notices), dataId whose it is (uid or gid). flagNum is the
 * unread count as text; extraString1 carries a stranger's avatar file name.
 */
package com.selsatec.chat.logic.alarm.model;

public class AlarmDto
{
	private int alarmType;
	private String dataId;
	private String title;
	private String alarmContent;
	/** 最近一条消息的时间（毫秒） */
	private long date;
	/** 未读数（文本形式） */
	private String flagNum;
	private boolean alwaysTop;
	private boolean atMe;
	private boolean voiceMsgUnread;
	private String extraString1;

	public int getAlarmType()
	{
		return alarmType;
	}
	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}
	public String getDataId()
	{
		return dataId;
	}
	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getAlarmContent()
	{
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent)
	{
		this.alarmContent = alarmContent;
	}
	public long getDate()
	{
		return date;
	}
	public void setDate(long date)
	{
		this.date = date;
	}
	public String getFlagNum()
	{
		return flagNum;
	}
	public void setFlagNum(String flagNum)
	{
		this.flagNum = flagNum;
	}
	public boolean isAlwaysTop()
	{
		return alwaysTop;
	}
	public void setAlwaysTop(boolean alwaysTop)
	{
		this.alwaysTop = alwaysTop;
	}
	public boolean isAtMe()
	{
		return atMe;
	}
	public void setAtMe(boolean atMe)
	{
		this.atMe = atMe;
	}
	public boolean isVoiceMsgUnread()
	{
		return voiceMsgUnread;
	}
	public void setVoiceMsgUnread(boolean voiceMsgUnread)
	{
		this.voiceMsgUnread = voiceMsgUnread;
	}
	public String getExtraString1()
	{
		return extraString1;
	}
	public void setExtraString1(String extraString1)
	{
		this.extraString1 = extraString1;
	}

	@Override
	public String toString()
	{
		return "AlarmDto[alarmType=" + alarmType + ", dataId=" + dataId + ", title=" + title
				+ ", alarmContent=" + alarmContent + ", date=" + date + ", flagNum=" + flagNum
				+ ", alwaysTop=" + alwaysTop + ", atMe=" + atMe + ", voiceMsgUnread=" + voiceMsgUnread
				+ ", extraString1=" + extraString1 + "]";
	}
}
