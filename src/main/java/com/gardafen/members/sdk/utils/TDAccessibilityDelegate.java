/*
 * Accessibility delegate that keeps screen-reader focus off views while the PIN prompt of
 * MainActivity.mainActivity is showing, and also during a video consult for the focus action; in
 * every other case it defers to the default behaviour. It reads MainActivity.mainActivity on each
 * call, so that instance must already be set.
 */
package com.gardafen.members.sdk.utils;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

public class TDAccessibilityDelegate extends View.AccessibilityDelegate {
    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (MainActivity.mainActivity.pinPromptShowing &&
                (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
            return;
        }
        super.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returning false reports the focus action as not performed and skips the default handler
        // entirely.
        if ((MainActivity.mainActivity.pinPromptShowing || ApiInstance.videoConsultRunning) && action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            return false;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
