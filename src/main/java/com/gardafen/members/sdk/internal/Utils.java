/*
 * Holds a thread name prefix and a check of whether touch exploration is on, as reported by the
 * system accessibility manager.
 */
package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class Utils {

    public static final String THREAD_NAME_PREFIX = "td__";

    public static boolean isTalkbackEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }
}
