/*
 * One matching message inside a conversation (the detail level of the chat-message search): the
 * summary fields for that single message plus who sent it.
 */
package com.selsatec.chat.logic.search.model;

public class MsgDetailContentDTO extends MsgSummaryContentDTO
{
	private String senderId;
	private String senderDisplayName;

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}

	@Override
	public String toString()
	{
		return super.toString() + "{senderId=" + senderId + ", senderDisplayName=" + senderDisplayName + "}";
	}
}
