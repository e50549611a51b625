/*
 * Stand-in for the Matomo tracker library (org.matomo.sdk), with only the members this tree calls.
 * Tracked events are queued in memory with the tracker's site and user; dispatch empties the queue
 * and sends nothing over the network.
 */
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracker {

    private final int siteId;
    private final String userId = UUID.randomUUID().toString();
    private final List<Map<String, String>> queue = new ArrayList<>();

    Tracker(int siteId) {
        this.siteId = siteId;
    }

    public String getUserId() {
        return userId;
    }

    /** Queues one screen view or event, given as its parameters. */
    public synchronized void track(Map<String, String> params) {
        Map<String, String> event = new HashMap<>(params);
        event.put("site", String.valueOf(siteId));
        event.put("user", userId);
        queue.add(event);
    }

    public synchronized void dispatch() {
        queue.clear();
    }
}
