/*
 * Wraps a native audio engine from the RainbowAV library and pairs it with AudioSettingManager,
 * which handles call mode, speaker, volume and microphone mute. The expected order is constructor,
 * init, startSound, then stopSound and uninit. Volume, speaker and mute calls do nothing, or
 * return 0, until init has created the setting manager.
 */
package com.vc.audio;

import android.content.Context;
import android.util.Log;

/**
 * Android播放音频的C语言接口
 */
public class AudioMain {

    private final static String TAG = AudioMain.class.getSimpleName();

    //so already load
    private static boolean soloaded = false;

    private Context _context;
    private AudioSettingManager audioManager;

    public AudioMain(Context context) {
        this._context = context;
        // The static flag loads the library only on the first construction in the process, and
        // later instances reuse the loaded code.
        if(!soloaded) {
            System.loadLibrary("RainbowAV");
            soloaded =  true;
        }
    }

    public boolean init() {
        audioManager = new AudioSettingManager(_context);
        audioManager.setAudioConfigForCall(true);
        audioManager.setSpeakerOn(true);

        // The && chain runs the native steps in order and stops at the first false. A failed
        // engine therefore means no recorder or player is created, and the call-mode and speaker
        // settings above stay applied either way.
        if(createEngine()&&createAudioRecorder()&&createAudioPlayer()){
            Log.i(TAG, "init succ");
            return true;
        }else{
            Log.e(TAG, "init fail");
            return false;
        }

    }

    public void uninit() {
        Log.i(TAG, "uninit begin.");
        // The native engine is shut down before the device audio configuration is restored. The
        // restore is skipped when init never ran.
        shutdown();
        if (audioManager != null) {
            Log.i(TAG, "uninit resumeAudioConfig.");
            audioManager.resumeAudioConfig();
        }
        Log.i(TAG, "uninit end.");
    }

    public void startSound() {
        Log.i(TAG, "startSound begin.");
        startRecording();
        startPlaying();
        Log.i(TAG, "startSound end");
    }

    public void stopSound() {
        Log.i(TAG, "stopSound begin.");
        stopRecording();
        stopPlaying();
        Log.i(TAG, "stopSound end.");
    }

    public int setPlayoutSpeaker(boolean loudspeakerOn) {
        if (audioManager != null) {
            audioManager.setSpeakerOn(loudspeakerOn);
        }
        return 0;
    }

    public int getPlayoutVolume(int mode) {
        if (audioManager != null) {
            return audioManager.getDeviceCurrentVolume(mode);
        }
        return 0;
    }

    public void setPlayoutVolume(int vol,int mode) {
        if (audioManager != null) {
            audioManager.setSpeakerVolume(vol, mode);
        }
    }

    public int getMaxPlayoutVolume(int mode) {
        if (audioManager != null) {
            return audioManager.getDeviceMaxVolume(mode);
        }
        return 0;
    }

    public void enableMicrophoneMute(boolean bEnable) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(bEnable);
        }
    }

    public static native boolean createEngine();


    public static native boolean createAudioRecorder();
    public static native void startRecording();
    public static native void stopRecording();


    public static native boolean createAudioPlayer();
    public static native void startPlaying();
    public static native void stopPlaying();


    public static native void shutdown();

    //--------------------------------------------------------------
    //临时关闭声音
    public void setAudioInputMute(boolean enable){
        // Muting stops native recording outright and unmuting starts it again; the setting
        // manager's microphone mute is not used here.
        if(enable){
            stopRecording();
        }else{
            startRecording();
        }
    }

    public void setAudioOutputMute(boolean enable){
        if(enable){
            stopPlaying();
        }else{
            startPlaying();
        }
    }

    //Check the headset status
    public boolean isHeadsetPluged(){
        // Before init this returns false, even though the static headset check only needs the
        // context.
        if(audioManager != null){
            return AudioSettingManager.isHeadsetPluged(_context);
        }else{
            return false;
        }
    }
}
