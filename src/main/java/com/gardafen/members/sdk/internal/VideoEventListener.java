package com.gardafen.members.sdk.internal;

/**
 * Receives the video room's events as text, marked as information or as an error.
 */
public interface VideoEventListener {

    enum EventType {
        INFO,
        ERR
    }

    void onEvent(EventType type, String message);
}
