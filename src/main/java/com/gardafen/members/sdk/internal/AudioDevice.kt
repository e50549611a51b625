package com.gardafen.members.sdk.internal

import android.content.Context
import com.opentok.android.BaseAudioDevice

internal const val TAG = "AudioDevice"

/** Stereo is 2 channels */
internal const val STEREO_CHANNELS = 2

/** Sample size in bytes. */
internal const val SAMPLE_SIZE_IN_BYTES = 2

/** Number of audio(audio) channels to be used for rendering/capturing. */
internal const val NUM_CHANNELS_CAPTURING = 1

/** Number of audio(audio) channels to be used for rendering/capturing. */
internal const val NUM_CHANNELS_RENDERING = 1

/** Default sample rate in Hz. */
internal const val DEFAULT_SAMPLE_RATE = 44100

/**
 * At 44100 Hz, 440 samples is about 10 ms of audio.
 */
internal const val DEFAULT_SAMPLES_PER_BUFFER = 440

/**
 * Delays in milliseconds: 5000 is 5 s, 2000 is 2 s.
 */
internal const val DEFAULT_START_RENDERER_AND_CAPTURER_DELAY = 5000
internal const val DEFAULT_BLUETOOTH_SCO_START_DELAY = 2000

/** Default audio buffer size */
internal const val DEFAULT_BUFFER_SIZE = 1760

// State key of the headset plug event.
internal const val HEADSET_PLUG_STATE_KEY = "state"

/**
 * The audio device sessions play and record through before Android 6 (VideoRoomManager sets it).
 * The video SDK stand-in moves no audio, so nothing is asked of it.
 */
class AudioDevice(context: Context) : BaseAudioDevice()
