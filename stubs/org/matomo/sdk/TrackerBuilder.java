/*
 * Stand-in for the Matomo tracker library (org.matomo.sdk), with only the members this tree calls:
 * builds a Tracker for a tracking URL and site; a URL that does not parse is refused.
 */
package org.matomo.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public class TrackerBuilder {

    private final int siteId;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        try {
            new URL(apiUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.siteId = siteId;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(siteId);
    }
}
