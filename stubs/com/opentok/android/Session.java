/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls.
 * No media service stands behind it: connect opens this client's own connection and tells the
 * session listener, publish and subscribe start the publisher and the subscriber, and disconnect
 * ends them. No other client joins, so no stream is received. Listeners are called on the main
 * thread.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private Connection connection;
    private SessionListener sessionListener;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        // The stand-in has no network to lose, so it never reconnects.
    }

    public void setArchiveListener(ArchiveListener listener) {
        // The stand-in records nothing.
    }

    public void setConnectionListener(ConnectionListener listener) {
        // No other client connects to the stand-in.
    }

    public void connect(String token) {
        connection = new Connection(UUID.randomUUID().toString(), "");
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
    }

    public void disconnect() {
        for (PublisherKit publisher : publishers) {
            publisher.stopPublishing();
        }
        for (SubscriberKit subscriber : subscribers) {
            subscriber.stopSubscribing();
        }
        publishers.clear();
        subscribers.clear();
        connection = null;
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        publishers.add(publisher);
        publisher.startPublishing(connection);
    }

    public void unpublish(PublisherKit publisher) {
        publishers.remove(publisher);
        publisher.stopPublishing();
    }

    public void subscribe(SubscriberKit subscriber) {
        subscribers.add(subscriber);
        subscriber.startSubscribing(this);
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
        subscriber.stopSubscribing();
    }

    public void onPause() {
        // No media flows, so there is nothing to pause.
    }

    public void onResume() {
        // No media flows, so there is nothing to resume.
    }
}
