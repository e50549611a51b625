/*
 * Sends video-conference event records to a VideoLoggerCaller on a dedicated background thread.
 * Each log method either builds a map holding a status code under log_status_cd, or takes
 * per-stream statistics maps from a VideoStatManager, and passes it to performAPICall. That method
 * stamps the conference JWT on the map and posts the submitData call to this thread's Handler. The
 * constructor starts the thread and creates the Handler up front, so calls made right after
 * construction are queued rather than dropped. The caller's submitData therefore runs off the
 * calling thread, one map at a time, in posting order.
 */
package com.gardafen.members.sdk.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public final class VideoLogger extends HandlerThread {

    /**
     * Status codes sent under log_status_cd; each one is used by exactly one log method below.
     */
    private static final String kSessionArchiveStartedCode = "SESSION_ARCHIVE_STARTED";
    private static final String kSessionArchiveStoppedCode = "SESSION_ARCHIVE_STOPPED";
    private static final String kSessionConnectionCreatedCode = "SESSION_CONNECTION_CREATED";
    private static final String kSessionConnectionDestroyedCode = "SESSION_CONNECTION_DESTROYED";
    private static final String kSessionConnectedCode = "SESSION_SESSION_CONNECTED";
    private static final String kSessionDisconnectedCode = "SESSION_SESSION_DISCONNECTED";
    private static final String kSessionReconnectedCode = "SESSION_SESSION_RECONNECTED";
    private static final String kSessionReconnectingCode = "SESSION_SESSION_RECONNECTING";
    private static final String kSessionStreamCreatedCode = "SESSION_STREAM_CREATED";
    private static final String kSessionStreamDestroyedCode = "SESSION_STREAM_DESTROYED";
    private static final String kSessionErrorCode = "SESSION_ERROR";
    private static final String kPublisherStreamCreatedCode = "PUBLISHER_STREAM_CREATED";
    private static final String kPublisherStreamDestroyedCode = "PUBLISHER_STREAM_DESTROYED";
    private static final String kPublisherErrorCode = "PUBLISHER_ERROR";
    private static final String kSubscriberConnectedCode = "SUBSCRIBER_CONNECTED";
    private static final String kSubscriberDisconnectedCode = "SUBSCRIBER_DISCONNECTED";
    private static final String kSubscriberReconnectedCode = "SUBSCRIBER_RECONNECTED";
    private static final String kSubscriberVideoDisabledCode = "SUBSCRIBER_VIDEO_DISABLED";
    private static final String kSubscriberVideoDisableWarningCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING";
    private static final String kSubscriberVideoDisableWarningLiftedCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED";
    private static final String kSubscriberVideoEnabledCode = "SUBSCRIBER_VIDEO_ENABLED";
    private static final String kSubscriberErrorCode = "SUBSCRIBER_ERROR";

    /**
     * Map keys for the event code and for the conference JWT that performAPICall adds to every
     * submitted map.
     */
    private static final String kLogCodeDictKey = "log_status_cd";
    private static final String kJwtDictKey = "jwt";

    public interface VideoLoggerCaller {
        void submitData(HashMap<String, Object> data);
    }

    /**
     * Receives every submitted map; when null, every log call returns without building or posting
     * anything.
     */
    private VideoLoggerCaller videoLoggerCaller;
    /**
     * Created by getHandler on this thread's Looper and reused for every post afterwards.
     */
    private Handler handler;
    private String conferenceJWT = "";

    VideoLogger(String conferenceJWT, VideoLoggerCaller videoLoggerCaller) {
        super("td__VideoLogger");

        this.conferenceJWT = conferenceJWT;
        this.videoLoggerCaller = videoLoggerCaller;

        // start() must run before getHandler(), because getLooper() returns null for a thread that
        // is not alive. For a started thread, getLooper() waits until the Looper exists, so the
        // Handler is ready when the constructor returns.
        start();
        getHandler();
    }

    // Video Session events
    //------------------------------------------------------------------------------

    void logSessionArchiveStarted() {
        performAPICallWithLogCode(kSessionArchiveStartedCode);
    }

    void logSessionArchiveStopped() {
        performAPICallWithLogCode(kSessionArchiveStoppedCode);
    }

    void logSessionConnectionCreated() {
        performAPICallWithLogCode(kSessionConnectionCreatedCode);
    }

    void logSessionConnectionDestroyed() {
        performAPICallWithLogCode(kSessionConnectionDestroyedCode);
    }

    void logSessionConnected() {
        performAPICallWithLogCode(kSessionConnectedCode);
    }

    void logSessionDisconnected() {
        performAPICallWithLogCode(kSessionDisconnectedCode);
    }

    void logSessionReconnected() {
        performAPICallWithLogCode(kSessionReconnectedCode);
    }

    void logSessionReconnecting() {
        performAPICallWithLogCode(kSessionReconnectingCode);
    }

    void logSessionStreamCreated() {
        performAPICallWithLogCode(kSessionStreamCreatedCode);
    }

    void logSessionStreamDestroyed() {
        performAPICallWithLogCode(kSessionStreamDestroyedCode);
    }

    void logSessionError() {
        performAPICallWithLogCode(kSessionErrorCode);
    }


    // Publisher events
    //------------------------------------------------------------------------------

    void logPublisherStreamCreated() {
        performAPICallWithLogCode(kPublisherStreamCreatedCode);
    }

    void logPublisherStreamDestroyed() {
        performAPICallWithLogCode(kPublisherStreamDestroyedCode);
    }

    void logPublisherError() {
        performAPICallWithLogCode(kPublisherErrorCode);
    }


    // Subscriber events
    //------------------------------------------------------------------------------

    void logSubscriberStats(VideoStatManager videoStatManager) {
        // compileData ends and removes every tracked session, so a second call with no new
        // tracking submits nothing. Each session is posted as its own submission, in the HashMap's
        // unspecified order.
        ArrayList<HashMap<String, Object>> data = videoStatManager.compileData();
        for(HashMap<String, Object> dataMap : data) {
            performAPICall(dataMap);
        }
    }

    void logSubscriberConnected() {
        performAPICallWithLogCode(kSubscriberConnectedCode);
    }

    void logSubscriberDisconnected() {
        performAPICallWithLogCode(kSubscriberDisconnectedCode);
    }

    void logSubscriberReconnected() {
        performAPICallWithLogCode(kSubscriberReconnectedCode);
    }

    void logSubscriberVideoDisabled() {
        performAPICallWithLogCode(kSubscriberVideoDisabledCode);
    }

    void logSubscriberVideoDisableWarning() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningCode);
    }

    void logSubscriberVideoDisableWarningLifted() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningLiftedCode);
    }

    void logSubscriberVideoEnabled() {
        performAPICallWithLogCode(kSubscriberVideoEnabledCode);
    }

    void logSubscriberError() {
        performAPICallWithLogCode(kSubscriberErrorCode);
    }

    //------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------

    private Handler getHandler() {
        // Returns the cached Handler, otherwise builds one on this thread's Looper. It returns
        // null only when getLooper() yields null, such as before start() or after the thread has
        // ended.
        if (handler != null) {
            return handler;
        }

        Looper looper = getLooper();

        if (looper != null) {
            handler = new Handler(looper);
            return handler;
        }

        return null;
    }

    private void performAPICallWithLogCode(String logCode) {

        if (videoLoggerCaller == null) {
            return;
        }

        // Null or empty codes are ignored; every constant above is non-empty, so this check only
        // affects other callers.
        if (logCode == null || logCode.isEmpty()) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put(kLogCodeDictKey, logCode);

        performAPICall(data);
    }

    private void performAPICall(HashMap<String,Object> data) {
        if (videoLoggerCaller == null) {
            return;
        }

        // An empty map carries nothing to log, so it is dropped rather than sent with only the
        // JWT.
        if (data == null || data.isEmpty()) {
            return;
        }

        Handler handler = getHandler();

        // Without a Looper there is no thread to post to, so the event is dropped without notice.
        if (handler == null) {
            return;
        }

        // This mutates the caller's map in place and overwrites any jwt entry already in it.
        data.put(kJwtDictKey, conferenceJWT);

        // The lambda captures this same map and runs submitData on the logger thread. Posts run in
        // the order they were queued, so events reach the caller in call order. The map is shared
        // with that thread from here on.
        handler.post(() -> videoLoggerCaller.submitData(data));
    }
};
