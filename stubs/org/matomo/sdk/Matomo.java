/*
 * Stand-in for the Matomo tracker library (org.matomo.sdk), with only the members this tree calls.
 * It sends nothing: trackers keep their events in memory until they are dispatched.
 */
package org.matomo.sdk;

import android.content.Context;

public class Matomo {

    private static Matomo instance;

    private Matomo() {}

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
