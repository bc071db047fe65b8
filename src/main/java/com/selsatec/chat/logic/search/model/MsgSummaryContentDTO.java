/*
 * Chat-message search result for one conversation: chat type (0 one-to-one, 1 group), the peer uid
 * or group id, how many messages matched, and date, text and fingerprint of one matching message.
 * Serializable because it travels to SearchMsgsDetailActivity as an intent extra.
 */
package com.selsatec.chat.logic.search.model;

import java.io.Serializable;

public class MsgSummaryContentDTO implements Serializable
{
	private int chatType;
	private int resultCount;
	private String dataId;
	private long date;
	private String text;
	private String fp;

	public int getChatType()
	{
		return chatType;
	}

	public void setChatType(int chatType)
	{
		this.chatType = chatType;
	}

	public int getResultCount()
	{
		return resultCount;
	}

	public void setResultCount(int resultCount)
	{
		this.resultCount = resultCount;
	}

	public String getDataId()
	{
		return dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getFp()
	{
		return fp;
	}

	public void setFp(String fp)
	{
		this.fp = fp;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{chatType=" + chatType + ", resultCount=" + resultCount + ", dataId=" + dataId
				+ ", date=" + date + ", text=" + text + ", fp=" + fp + "}";
	}
}
