/*
 * The call-signalling API of the A/V SDK, implemented by com.vc.core.P2PController. Every action
 * returns the native result code, 0 meaning accepted. type is VcConstants.AUDIO (1) or VIDEO (2),
 * apn is VcConstants.NET_WIFI (1) or NET_MOBILE (2).
 */
package com.vc.sdk.iface;

public interface IP2PController {

    int userLogin(long account, String key);

    int userLogOut(long account);

    int setNetIPAndPort(int ip, int port);

    int requestAction(long myAccount, long toAccount, int apn, int type);

    int cancelAction(long myAccount, long toAccount, int type);

    int receiveAction(long myAccount, long toAccount, int apn, int type, int cmd);

    int closeAction(long myAccount, long toAccount, int type);

    int pauseAction(long myAccount, long toAccount, int type);

    int resumeAction(long myAccount, long toAccount, int type);

    int onApnChanged(int net);

    int switchAudioChat(long toAccount);

    int switchVideoChat(long toAccount);

    void setCameraAngle(int cameraId, int angle);

    int sendMsg(long fromAccount, long toAccount, String msg);

    @Deprecated
    int sendFileToFriend(long fromAccount, long toAccount, int type, String fileName, byte[] data);
}
