/*
 * Callback contract reporting which list position the user tapped.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.utils;

public interface LocationOnItemClickLisenter {
    void onItemClick(int positon);
}
