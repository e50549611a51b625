/*
 * Stand-in for the Matomo tracker library (org.matomo.sdk), with only the members this tree calls:
 * builds a screen view or an event with custom dimensions and hands it to a Tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.HashMap;
import java.util.Map;

public class TrackHelper {

    private final Map<String, String> params = new HashMap<>();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        params.put("screen", path);
        return new Screen();
    }

    public EventBuilder event(String category, String action) {
        params.put("category", category);
        params.put("action", action);
        return new EventBuilder();
    }

    public class Screen {

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }

    public class EventBuilder {

        public EventBuilder name(String name) {
            params.put("name", name);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }
}
