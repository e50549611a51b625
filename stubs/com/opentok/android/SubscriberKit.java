/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls.
 * A subscriber to another client's stream shows as a plain dark view. Subscribing on a session
 * connects it, tells its video listener that video data arrived, and then reports stats once a
 * second until it is unsubscribed; no media is received, so the byte counts stay 0.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Models a subscriber that receives nothing, whereas the real SDK decodes the remote stream into
 * its view and reports the bytes it actually got. startSubscribing only posts onConnected and
 * onVideoDataReceived to the main-thread handler, and the posted step is skipped if
 * stopSubscribing runs first. The stats then report zero bytes, at the publisher's one-second
 * interval.
 */
public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberAudioStats {
        public final double timeStamp;
        public final long audioBytesReceived;

        SubscriberAudioStats(double timeStamp, long audioBytesReceived) {
            this.timeStamp = timeStamp;
            this.audioBytesReceived = audioBytesReceived;
        }
    }

    public static class SubscriberVideoStats {
        public final double timeStamp;
        public final long videoBytesReceived;

        SubscriberVideoStats(double timeStamp, long videoBytesReceived) {
            this.timeStamp = timeStamp;
            this.videoBytesReceived = videoBytesReceived;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Stream stream;
    private final View view;
    private Session session;
    private boolean subscribed;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;

    private final Runnable reportStats = new Runnable() {
        @Override
        public void run() {
            double now = System.currentTimeMillis();
            if (audioStatsListener != null) {
                audioStatsListener.onAudioStats(SubscriberKit.this, new SubscriberAudioStats(now, 0));
            }
            if (videoStatsListener != null) {
                videoStatsListener.onVideoStats(SubscriberKit.this, new SubscriberVideoStats(now, 0));
            }
            handler.postDelayed(this, PublisherKit.STATS_INTERVAL_MS);
        }
    };

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
        this.view.setBackgroundColor(Color.DKGRAY);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setStreamListener(StreamListener listener) {
        // The stand-in has no network to lose, so the stream never drops and comes back.
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setStyle(String key, String value) {
        // The plain view shows no video, so there is no scaling to set.
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public Session getSession() {
        return session;
    }

    public void destroy() {
        subscribed = false;
        handler.removeCallbacks(reportStats);
    }

    void startSubscribing(Session session) {
        this.session = session;
        subscribed = true;
        handler.post(() -> {
            if (!subscribed) {
                return;
            }
            if (subscriberListener != null) {
                subscriberListener.onConnected(this);
            }
            if (videoListener != null) {
                videoListener.onVideoDataReceived(this);
            }
            handler.postDelayed(reportStats, PublisherKit.STATS_INTERVAL_MS);
        });
    }

    void stopSubscribing() {
        subscribed = false;
        handler.removeCallbacks(reportStats);
        handler.post(() -> {
            if (subscriberListener != null) {
                subscriberListener.onDisconnected(this);
            }
        });
    }
}
