package com.gardafen.members.sdk.utils;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

/**
 * Shows the member's unread message count: on the menu's new message label, and as the dot on
 * the navigation bar's menu button when the count grows. Opening the menu hides the dot; logging
 * out resets both.
 */
public class MCIndicatorsHelper {
    private final MainActivity mainActivity;
    private int currentUnreadMessages;

    public MCIndicatorsHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public int getCurrentUnreadMessages() {
        return currentUnreadMessages;
    }

    public void updateUnreadMessages(final int unreadMessages) {
        final boolean newMessages = unreadMessages > currentUnreadMessages;
        currentUnreadMessages = unreadMessages;
        mainActivity.runOnUiThread(() -> {
            updateMenuLabel();
            if (newMessages) {
                setMenuIndicatorVisible(true);
            } else if (unreadMessages == 0) {
                setMenuIndicatorVisible(false);
            }
        });
    }

    public void resetMessageIndicators() {
        currentUnreadMessages = 0;
        mainActivity.runOnUiThread(() -> {
            updateMenuLabel();
            setMenuIndicatorVisible(false);
        });
    }

    public boolean isNewMessageIndicatorShowing() {
        View indicator = menuIndicator();
        return indicator != null && indicator.getVisibility() == View.VISIBLE;
    }

    public void hideNewMessageMenuIndicator() {
        setMenuIndicatorVisible(false);
    }

    private View menuIndicator() {
        return mainActivity.navigationController != null ? mainActivity.navigationController.menuButtonNewMessagesIndicator : null;
    }

    private void setMenuIndicatorVisible(boolean visible) {
        View indicator = menuIndicator();
        if (indicator != null) {
            indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMenuLabel() {
        FormTextLabelTextView label = mainActivity.menuHandler != null ? mainActivity.menuHandler.getNewMessagesLabel() : null;
        if (label == null) {
            return;
        }
        if (currentUnreadMessages > 0) {
            label.setText(String.valueOf(currentUnreadMessages));
            label.setContentDescription(currentUnreadMessages + " unread messages");
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
    }
}
