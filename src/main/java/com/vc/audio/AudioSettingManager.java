/*
 * Device audio settings around a call, used by AudioMain: setAudioConfigForCall(true) saves the
 * current mode, speaker and microphone state and switches to MODE_IN_COMMUNICATION;
 * resumeAudioConfig puts the saved state back. Volumes given to setSpeakerVolume are on the
 * engine's 0-255 scale (VcAudioManager rescales to it) and are mapped to the stream's own range.
 */
package com.vc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioSettingManager {

    private final AudioManager audioManager;

    private boolean saved = false;
    private int savedMode;
    private boolean savedSpeakerOn;
    private boolean savedMicMute;

    public AudioSettingManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioConfigForCall(boolean forCall) {
        if (forCall) {
            if (!saved) {
                savedMode = audioManager.getMode();
                savedSpeakerOn = audioManager.isSpeakerphoneOn();
                savedMicMute = audioManager.isMicrophoneMute();
                saved = true;
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void setSpeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void resumeAudioConfig() {
        if (!saved)
            return;
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMicrophoneMute(savedMicMute);
        saved = false;
    }

    public int getDeviceCurrentVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    public int getDeviceMaxVolume(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    /** vol is 0..255; for a stream with 15 steps, 119 becomes 7. */
    public void setSpeakerVolume(int vol, int streamType) {
        int max = audioManager.getStreamMaxVolume(streamType);
        int v = Math.max(0, Math.min(255, vol)) * max / 255;
        audioManager.setStreamVolume(streamType, v, 0);
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /** True when a wired headset, headphones or a USB headset is an output device. */
    public static boolean isHeadsetPluged(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET)
                return true;
        }
        return false;
    }
}
