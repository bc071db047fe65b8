/*
 * The emoji set of the chat face board for the current session, built once (on first use) from the
 * app's one emoji table in EmojiUtil: each FaceEntity is a text token such as "[smile]" (what a
 * message carries) with the Unicode emoji it stands for. getFaces gives them in board order;
 * getFace finds one by its token.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FaceDataProvider
{
	/** token → emoji, in board order. */
	private final LinkedHashMap<String, FaceEntity> faces = new LinkedHashMap<>();

	public FaceDataProvider(Context context)
	{
		for (FaceEntity f : EmojiUtil.getFaces())
			faces.put(f.getDesc(), f);
	}

	/** All emoji, in the order the face board shows them. */
	public List<FaceEntity> getFaces()
	{
		return new ArrayList<>(faces.values());
	}

	/** The emoji of a token, or null when desc is not a token of the set. */
	public FaceEntity getFace(String desc)
	{
		return desc == null ? null : faces.get(desc);
	}
}
