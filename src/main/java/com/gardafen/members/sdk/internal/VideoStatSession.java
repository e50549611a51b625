/*
 * Holds timing, identity and bitrate figures for one stream's connection. The attendee identity is
 * read from the connection at construction. Audio and video byte counters are turned into bitrates
 * by two separate BitrateSampler instances, and endSession fixes the end time and finalizes the
 * samplers' minimums.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.SubscriberKit;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class VideoStatSession {

    /**
     * Converts a running byte counter into bitrates between consecutive readings and tracks their
     * min, max and running mean. For example, a baseline at t=1000 with 0 bytes followed by a
     * reading at t=2000 with 125000 bytes gives 125000/1000*8 = 1000 bits per timestamp unit.
     */
    class BitrateSampler {

        int samples = 0;

        private long lastBytes = 0;
        private double lastTime = 0;

        /**
         * Sentinels: the minimum holds MAX_VALUE until a value arrives, and sanitize turns it into
         * -1. Max and average stay -1 if nothing is recorded.
         */
        double minBitrate = Integer.MAX_VALUE;
        double maxBitrate = -1;
        double averageBitrate = -1;

        void sample(double timestamp, long bytes) {

            // If this is the first recording, just set the lastBytes and increment the sample count
            if(lastTime == 0) {
                lastBytes = bytes;
                lastTime = timestamp;
                samples++;
                return;
            }

            // Take the difference between the previous and current sample to get bytes per time unit.
            // Multiply by 8 to convert bytes to bits.
            long bytesDelta = bytes - lastBytes;
            double timeDelta = timestamp - lastTime;

            // Don't bother recording changes of 0
            if(bytesDelta == 0) {
                // lastBytes and lastTime are left unchanged, so the next nonzero reading is
                // measured over the whole gap.
                return;
            }

            double currentValue = ((double)bytesDelta/timeDelta)*8;

            minBitrate = Math.min(minBitrate, currentValue);
            maxBitrate = Math.max(maxBitrate, currentValue);
            if(averageBitrate == -1) {
                averageBitrate = currentValue;
            } else {
                // samples still counts the baseline, so samples - 1 is the number of values
                // averaged so far. For example, after a value of 1000, a second value of 3000 with
                // samples at 2 gives (1000*1 + 3000)/2 = 2000.
                averageBitrate = ((averageBitrate * (samples - 1)) + currentValue) / samples;
            }
            lastBytes = bytes;
            lastTime = timestamp;
            samples++;
        }

        void sanitize() {
            if(minBitrate == Integer.MAX_VALUE) {
                minBitrate = -1;
            }
        }
    }

    Date connectionStartTime;
    Date connectionEndTime;
    String attendeeConnectionId;
    String attendeeId;

    BitrateSampler audioSampler = new BitrateSampler();
    BitrateSampler videoSampler = new BitrateSampler();

    public VideoStatSession(Connection connection) {
        connectionStartTime = Calendar.getInstance().getTime();
        attendeeConnectionId = connection.getConnectionId();
        try {
            String data = connection.getData();
            // The connection data is parsed as JSON. A missing attendeeId key yields "0", and any
            // failure to read or parse the data also falls back to "0".
            attendeeId = new JSONObject(data).optString("attendeeId", "0");
        } catch (Exception exception) {
            attendeeId = "0";
        }
    }

    public VideoStatSession(SubscriberKit subscriber) {
        this(subscriber.getStream().getConnection());
    }

    public VideoStatSession(PublisherKit publisher) {
        this(publisher.getStream().getConnection());
    }

    public boolean isAlive() {
        return connectionEndTime == null;
    }

    public void endSession() {
        // Each call moves the end time to now; sanitize has no further effect once the minimum has
        // been fixed.
        connectionEndTime = Calendar.getInstance().getTime();
        audioSampler.sanitize();
        videoSampler.sanitize();
    }

    public void sampleAudio(SubscriberKit.SubscriberAudioStats stats) {
        audioSampler.sample(stats.timeStamp, stats.audioBytesReceived);
    }
    public void sampleVideo(SubscriberKit.SubscriberVideoStats stats) {
        videoSampler.sample(stats.timeStamp, stats.videoBytesReceived);
    }
    public void sampleAudio(PublisherKit.PublisherAudioStats[] statsArray) {
        // Only the first entry of a publisher stats array is sampled; an empty array is ignored.
        if(statsArray.length < 1) {
            return;
        }
        PublisherKit.PublisherAudioStats stats = statsArray[0];
        audioSampler.sample(stats.timeStamp, stats.audioBytesSent);
    }
    public void sampleVideo(PublisherKit.PublisherVideoStats[] statsArray) {
        if(statsArray.length < 1) {
            return;
        }
        PublisherKit.PublisherVideoStats stats = statsArray[0];
        videoSampler.sample(stats.timeStamp, stats.videoBytesSent);
    }
}
