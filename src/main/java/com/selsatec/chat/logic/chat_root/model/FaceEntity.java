/*
 * One emoji of the emoji board: the token written into message text (e.g. "[smile]") and the
 * Unicode emoji it is drawn as.
 */
package com.selsatec.chat.logic.chat_root.model;

public class FaceEntity
{
	private final String desc;
	private final String emoji;

	public FaceEntity(String desc, String emoji)
	{
		this.desc = desc;
		this.emoji = emoji;
	}

	/** The token text inserted into messages. */
	public String getDesc()
	{
		return desc;
	}

	/** The Unicode character sequence the token is shown as. */
	public String getEmoji()
	{
		return emoji;
	}
}
