/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree uses:
 * the base of an audio device the SDK plays and records through. The stand-in moves no audio.
 */
package com.opentok.android;

public abstract class BaseAudioDevice {
}
