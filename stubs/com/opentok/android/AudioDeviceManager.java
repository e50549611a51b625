/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls:
 * holds the audio device sessions use.
 */
package com.opentok.android;

public final class AudioDeviceManager {

    private static BaseAudioDevice audioDevice;

    private AudioDeviceManager() {}

    public static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }

    public static void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }
}
