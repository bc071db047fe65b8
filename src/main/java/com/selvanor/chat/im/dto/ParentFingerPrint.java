/*
 * Implemented by IM bodies that point at a parent message by its fingerprint (group messages and
 * group invitation notices).
 */
package com.selvanor.chat.im.dto;

public interface ParentFingerPrint {
	String getParentFp();

	void setParentFp(String parentFp);
}
