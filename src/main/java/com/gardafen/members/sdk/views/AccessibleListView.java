/*
 * Adjusts TalkBack events for list items. It remembers the text of the item that last gained
 * accessibility focus, and on a click announces that text as selected. Once a click has been seen,
 * any later event that arrives after focus has moved to an item with different text is replaced by
 * a resend of the stored click event. Focus events whose text differs from the remembered text are
 * dropped. Both overrides act only when TalkBack is on and automated testing is off.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.gardafen.members.sdk.ApiInstance;

public class AccessibleListView extends android.widget.ListView {
    /**
     * correctFocusChild and correctFocusEvent hold the last click. correctFocus stays null until
     * the first click, so no redirect happens before one.
     */
    View correctFocusChild;
    AccessibilityEvent correctFocusEvent;
    String correctFocus;
    String lastFocus = "";

    public AccessibleListView(Context context) {
        super(context);
    }

    public AccessibleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {

        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                correctFocusChild = child;
                correctFocusEvent = event;
                correctFocus = lastFocus;
                // getText() is a list, so its toString wraps the text in brackets: "[Settings]"
                // becomes "Settings" before the announcement.
                String correctString = correctFocus.replace("[", "").replace("]", "");
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s selected.", correctString));
            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                lastFocus = event.getText().toString();
            }
            // On the click itself both values are equal and the event passes unchanged. After
            // focus moves to an item with other text they differ, and the stored click is sent
            // instead of the current event.
            if (correctFocus != null && lastFocus != null) {
                if (!correctFocus.equals(lastFocus)) {
                    return super.requestSendAccessibilityEvent(correctFocusChild, correctFocusEvent);
                }
            }
        }
        return super.requestSendAccessibilityEvent(child, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            // Returning false stops a focus event whose text does not match the remembered focus
            // from going further up the hierarchy.
            if (!event.getText().toString().equals(lastFocus) && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED){
                return false;
            }
        }
        return super.onRequestSendAccessibilityEvent(child,event);
    }
}
