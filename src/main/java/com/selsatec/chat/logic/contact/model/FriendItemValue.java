/*
 * Wraps a UserEntity with what the contact list needs to order and group it: a pinyin sort key, an
 * index letter used as the category, and a flag marking the first row of each letter group.
 * fromUserInfos converts a whole list, sorts it by the key and only then marks group starts, so
 * showCategory is meaningful only after that pass. The fragment's letter index bar searches these
 * categories to find scroll targets.
 */
package com.selsatec.chat.logic.contact.model;

import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于{@link FriendListAdapter}列表项界面中回显的用户信息。
 */
public class FriendItemValue
{
    private static final String TAG  = FriendItemValue.class.getSimpleName();
    /**
     * Stays empty when the user has no display name; otherwise it is one of 'A' to 'Z' or '#'.
     */
    private String category = "";
    private String nameWithPinyin;

    private UserEntity friendInfo;

    /**
     * True on the first item of each run of equal categories; only fromUserInfos sets it.
     */
    private boolean showCategory;

    public FriendItemValue(UserEntity friendInfo) {
        this.friendInfo = friendInfo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getNameWithPinyin() {
        return nameWithPinyin;
    }

    public void setNameWithPinyin(String nameWithPinyin) {
        this.nameWithPinyin = nameWithPinyin;
    }

    public boolean isShowCategory() {
        return showCategory;
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    public UserEntity getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(UserEntity friendInfo) {
        this.friendInfo = friendInfo;
    }

    /**
     * 根据用户信息生成其对应的能在列表项界面中回显的用户信息对象。
     *
     * @param ree 用户信息
     * @return 列表项用的用户信息对象
     */
    public static FriendItemValue fromUserInfo(UserEntity ree) {
        FriendItemValue info = new FriendItemValue(ree);

        String displayName = ree.getNickNameWithRemark();
        // Without a display name, both the category and the sort key stay empty, and an empty key
        // sorts before every other user.
        if(!TextUtils.isEmpty(displayName)) {
            String pinyin = ToolKits.getPinyin(displayName);

            String indexLetter;
            // Only the first pinyin character decides the group. Example: pinyin starting "zhang"
            // gives 'Z', while a name starting with a digit or a symbol gives '#'.
            char p = pinyin.isEmpty() ? '#' : pinyin.toUpperCase().charAt(0);
            if(p >= 'A' && p <= 'Z') {
                indexLetter = p + "";
                info.setNameWithPinyin(pinyin);
            } else {
                // 非字母开头的归入"#"，并加前缀使其排序在字母之后
                indexLetter = "#";
                // '{' comes right after 'z' in character order, and compareToIgnoreCase compares
                // letters in lower case, so every '#' name sorts after all lettered names.
                info.setNameWithPinyin("{" + pinyin);
            }
            info.setCategory(indexLetter);
        } else {
            info.setNameWithPinyin("");
        }

        return info;
    }

    /**
     * 根据用户信息集合生成其对应的能在列表项界面中回显的用户信息对象集合。
     *
     * @param userInfos 用户信息集合
     * @return 按拼音排序后的列表项用户信息对象集合
     */
    public static List<FriendItemValue> fromUserInfos(List<UserEntity> userInfos) {
        // Null or empty input yields an empty list, never null.
        List<FriendItemValue> uiUserInfos = new ArrayList<>(userInfos != null ? userInfos.size() : 0);
        if(userInfos != null && !userInfos.isEmpty()) {
            try {
                for (UserEntity curRe : userInfos) {
                    uiUserInfos.add(fromUserInfo(curRe));
                }

                // Sorting must come before marking group starts, because group starts are found by
                // comparing neighbours.
                Collections.sort(uiUserInfos, (o1, o2) -> {
                    return o1.getNameWithPinyin().compareToIgnoreCase(o2.getNameWithPinyin());
                });

                String preIndexLetter = null;
                for (FriendItemValue re : uiUserInfos) {
                    String indexLetter = re.getCategory();
                    // The first item is always marked, even when its category is empty.
                    if (preIndexLetter == null || !preIndexLetter.equals(indexLetter))
                        re.setShowCategory(true);
                    preIndexLetter = indexLetter;
                }
            } catch (Exception e) {
                // Any exception is only logged, and the list built so far is returned, possibly
                // partly filled or unsorted.
                Log.w(TAG, "【TODO Fix】FriendItemValue.fromUserInfos()方法中发生异常："+e.getMessage(), e);
            }
        }
        return uiUserInfos;
    }
}
