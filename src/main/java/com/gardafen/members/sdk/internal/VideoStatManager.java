/*
 * Keeps one VideoStatSession per stream id, fed by OpenTok subscriber and publisher stats
 * callbacks, and turns the sessions into report maps on demand. startTracking must run for a
 * stream before its samples count; samples for an untracked stream id are ignored. compileData
 * ends any live session and formats each one into times and bitrate figures wrapped with the
 * consultation id. It then empties the registry, so each session is reported once.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.PublisherKit;
import com.opentok.android.SubscriberKit;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* Records video statistics for publishers and subscribers. */

public class VideoStatManager {

    /**
     * Keyed by stream id. Tracking an id that is already present replaces its session and discards
     * the earlier samples.
     */
    private Map<String,VideoStatSession> statSessions = new HashMap<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zZ (zzzz)");
    /**
     * Rounds bitrates to at most two decimals with no trailing zeros; for example, 1234.5678
     * becomes "1234.57" and -1 stays "-1".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private long consultationId;

    public VideoStatManager(long consultationId) {
        this.consultationId = consultationId;
    }

    public void startTracking(SubscriberKit subscriber) {
        String streamId = subscriber.getStream().getStreamId();
        statSessions.put(streamId, new VideoStatSession(subscriber));
    }
    public void startTracking(PublisherKit publisher) {
        // TODO This might fail if the stream doesn't exist. Check natural order of SDK operations
        String streamId = publisher.getStream().getStreamId();
        statSessions.put(streamId, new VideoStatSession(publisher));
    }
    public void stopTracking(String streamId) {
        VideoStatSession videoStatSession = statSessions.get(streamId);
        // Only stamps the end time and sanitizes the samplers; the session stays in the map until
        // compileData reports it.
        if(videoStatSession != null) {
            videoStatSession.endSession();
        }
    }
    public void trackAudio(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        String streamId = subscriber.getStream().getStreamId();
        VideoStatSession videoStatSession = statSessions.get(streamId);
        if(videoStatSession != null) {
            videoStatSession.sampleAudio(stats);
        }
    }
    public void trackVideo(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        String streamId = subscriber.getStream().getStreamId();
        VideoStatSession videoStatSession = statSessions.get(streamId);
        if(videoStatSession != null) {
            videoStatSession.sampleVideo(stats);
        }
    }
    public void trackAudio(PublisherKit publisher, PublisherKit.PublisherAudioStats[] stats) {
        // Stats are skipped while the publisher has no stream, since the stream id is the lookup
        // key.
        if(publisher.getStream() != null) {
            String streamId = publisher.getStream().getStreamId();
            VideoStatSession videoStatSession = statSessions.get(streamId);
            if(videoStatSession != null) {
                videoStatSession.sampleAudio(stats);
            }
        }
    }
    public void trackVideo(PublisherKit publisher, PublisherKit.PublisherVideoStats[] stats) {
        if(publisher.getStream() != null) {
            String streamId = publisher.getStream().getStreamId();
            VideoStatSession videoStatSession = statSessions.get(streamId);
            if(videoStatSession != null) {
                videoStatSession.sampleVideo(stats);
            }
        }
    }
    public ArrayList<HashMap<String,Object>> compileData() {
        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
        for(VideoStatSession videoStatSession : statSessions.values()) {
            result.add(formatSession(videoStatSession));
        }
        // After clearing, a stream's later samples are ignored until startTracking is called for
        // it again.
        statSessions.clear();
        return result;
    }
    private HashMap<String,Object> formatSession(VideoStatSession videoStatSession) {
        HashMap<String,Object> map = new HashMap<>();
        // Ending a still-live session sets its end time to now and turns an unused minimum
        // sentinel into -1 before the values are read.
        if(videoStatSession.isAlive()) {
            videoStatSession.endSession();
        }
        map.put("attendee_connection_id", videoStatSession.attendeeConnectionId);
        map.put("attendee_id", videoStatSession.attendeeId);
        map.put("connection_start_time", dateFormat.format(videoStatSession.connectionStartTime));
        map.put("connection_end_time", dateFormat.format(videoStatSession.connectionEndTime));
        // Counts the video readings that were stored, including the first baseline reading. Once
        // any bitrate exists, this is one more than the number of values averaged.
        map.put("average_count", videoStatSession.videoSampler.samples);
        map.put("min_audio_bitrate", format(videoStatSession.audioSampler.minBitrate));
        map.put("max_audio_bitrate", format(videoStatSession.audioSampler.maxBitrate));
        map.put("avg_audio_bitrate", format(videoStatSession.audioSampler.averageBitrate));
        map.put("min_video_bitrate", format(videoStatSession.videoSampler.minBitrate));
        map.put("max_video_bitrate", format(videoStatSession.videoSampler.maxBitrate));
        map.put("avg_video_bitrate", format(videoStatSession.videoSampler.averageBitrate));
        // The statistics are nested under conference_statistic beside the consultation id;
        // VideoLogger later adds jwt at this top level.
        HashMap<String,Object> finalMap = new HashMap<>();
        finalMap.put("consultation_id", consultationId);
        finalMap.put("conference_statistic", map);
        return finalMap;
    }
    private String format(double val) {
        return decimalFormat.format(val);
    }
}
