package com.selsatec.chat.utils;

/**
 * Activity页面的{@code onResult()}返回结果代码常量定义接口.
 *
 */
public interface ActivityResultCode {
    /** 【群聊】：在GroupChatMainFragment的{@link Fragment#onActivityResult(int, int, Intent)}事件中事用解散了群聊所返回的resultCode。*/
    int RESULT_CODE_FOR_DISMISS_GROUP = 2001;
    /** 【群聊】：在GroupChatMainFragment的{@link Fragment#onActivityResult(int, int, Intent)}事件中事用退出了群聊所返回的resultCode。*/
    int RESULT_CODE_FOR_QUIT_GROUP = 2002;
    /** 【群聊】：在GroupCrateFragment的{@link Fragment#onActivityResult(int, int, Intent)}事件中事用群创建成功所返回的resultCode。*/
    int RESULT_CODE_FOR_CREATE_GROUP_SUCESS = 2002;
}
