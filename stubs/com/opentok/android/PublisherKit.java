/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls.
 * A publisher shows its renderer's view (a plain view when it has no renderer). Publishing on a
 * session creates its stream, tells the renderer that drawing starts, and then reports stats once
 * a second until the stream ends; no media is sent, so the byte counts stay 0.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.UUID;

/**
 * Models a publisher that sends nothing, whereas the real SDK captures camera and microphone data
 * and sends it into the session. startPublishing makes a stream with a random id in a step posted
 * to the main-thread handler, so getStream stays null until that step runs, and a stopPublishing
 * before then cancels the step through the publishing flag. The stats then report zero bytes each
 * second, where the real SDK reports the bytes it actually sent.
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public static class PublisherAudioStats {
        public final double timeStamp;
        public final long audioBytesSent;

        PublisherAudioStats(double timeStamp, long audioBytesSent) {
            this.timeStamp = timeStamp;
            this.audioBytesSent = audioBytesSent;
        }
    }

    public static class PublisherVideoStats {
        public final double timeStamp;
        public final long videoBytesSent;

        PublisherVideoStats(double timeStamp, long videoBytesSent) {
            this.timeStamp = timeStamp;
            this.videoBytesSent = videoBytesSent;
        }
    }

    static final long STATS_INTERVAL_MS = 1000;

    final Handler handler = new Handler(Looper.getMainLooper());
    final BaseVideoRenderer renderer;
    final BaseVideoCapturer capturer;
    private final View view;
    private PublisherListener publisherListener;
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;
    private Stream stream;
    private boolean publishing;

    private final Runnable reportStats = new Runnable() {
        @Override
        public void run() {
            double now = System.currentTimeMillis();
            if (audioStatsListener != null) {
                audioStatsListener.onAudioStats(PublisherKit.this, new PublisherAudioStats[] { new PublisherAudioStats(now, 0) });
            }
            if (videoStatsListener != null) {
                videoStatsListener.onVideoStats(PublisherKit.this, new PublisherVideoStats[] { new PublisherVideoStats(now, 0) });
            }
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    PublisherKit(Context context, BaseVideoRenderer renderer, BaseVideoCapturer capturer) {
        this.renderer = renderer;
        this.capturer = capturer;
        this.view = renderer != null ? renderer.getView() : new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        // The stand-in sends no audio either way.
    }

    public void setPublishVideo(boolean publishVideo) {
        // The stand-in sends no video either way.
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void destroy() {
        publishing = false;
        handler.removeCallbacks(reportStats);
    }

    /** Publishing on a session that is connected through the given connection. */
    void startPublishing(Connection connection) {
        publishing = true;
        handler.post(() -> {
            if (!publishing) {
                return;
            }
            stream = new Stream(UUID.randomUUID().toString(), connection);
            if (renderer != null) {
                renderer.onFrame();
            }
            if (publisherListener != null) {
                publisherListener.onStreamCreated(this, stream);
            }
            handler.postDelayed(reportStats, STATS_INTERVAL_MS);
        });
    }

    void stopPublishing() {
        publishing = false;
        handler.removeCallbacks(reportStats);
        Stream ended = stream;
        stream = null;
        if (ended != null && publisherListener != null) {
            handler.post(() -> publisherListener.onStreamDestroyed(this, ended));
        }
    }
}
