/*
 * Sets up and tears down call audio on top of AudioMain, choosing speaker routing and a starting
 * playout volume once init succeeds.
 */
package com.vc.audio;

import android.content.Context;

public class VcAudioManager {

    private final static String TAG = VcAudioManager.class.getSimpleName();

    /**
     * 音频播放对象
     */
    private AudioMain m_AudioMain;

    public VcAudioManager(){
    }

    public boolean initAudio(Context context,int audioMode){
        boolean init_succ = false;
        m_AudioMain = new AudioMain(context);
        if(m_AudioMain != null){
            init_succ = m_AudioMain.init();
            if(init_succ){
                    int curVol = m_AudioMain.getPlayoutVolume(audioMode);
                    int maxVol = m_AudioMain.getMaxPlayoutVolume(audioMode);

                    m_AudioMain.enableMicrophoneMute(false);
                    // The next call overrides this one, so the final speaker state depends only on
                    // whether a wired headset is plugged in.
                    m_AudioMain.setPlayoutSpeaker(curVol == 0 ? false : true);

                    // 插入有线耳机时不使用扬声器
                    m_AudioMain.setPlayoutSpeaker(!m_AudioMain.isHeadsetPluged());

                    if (maxVol != 0) {
                        // Rescales the device volume to a 0–255 range. For example, current 7 of
                        // max 15 gives 7*255/15 = 119; the check above avoids division by zero.
                        int setVol = (curVol * 255 / maxVol);
                        m_AudioMain.setPlayoutVolume(setVol,audioMode);
                    }
            }
        }

        return init_succ;
    }

    public void startAudio(){
        if(m_AudioMain != null)
            m_AudioMain.startSound();
    }

    public void stopAudio(){
        if(m_AudioMain != null) {
            // Recording and playback are stopped before uninit shuts the native engine down.
            m_AudioMain.stopSound();
            m_AudioMain.uninit();
        }
    }

    public void setAudioInputMute(boolean enable){
        if(m_AudioMain != null) {
            m_AudioMain.setAudioInputMute(enable);
        }
    }
    public void setAudioOutputMute(boolean enable){
        if(m_AudioMain != null) {
            m_AudioMain.setAudioOutputMute(enable);
        }
    }

}
