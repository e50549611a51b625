/*
 * Runs the slide-out menu screen. On setup it marks the first MenuButton active and appends a
 * close button that is hidden until focusFirstMenuButton reveals it for TalkBack users. Actions
 * from menu buttons hide the menu first and run the parent handling only once hiding has finished.
 * Other actions go straight to the parent. setMenuButtonActive keeps the given button as the one
 * active MenuButton.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButton;

public final class MenuViewController extends BaseViewController {

    public static final String NAME = "MenuViewController";

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        // Runs after the parent setup so the container already holds the menu buttons.
        setFirstMenuButtonActive();

        // This item is only for screen reader use on accessibility
        closeMenuButton = new TextView(activity);
        closeMenuButton.setText(ApiInstance.activityHelper.getLocalizedString("Close Menu button."));
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the menu with an empty post action, so closing does nothing else.
                mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                    @Override
                    public void run() {}
                });
            }
        });
        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Initially the close menu button is invisible for accessibility devices
        closeMenuButton.setVisibility(View.GONE);

        // Added after the menu buttons, so it is the last child of the container.
        screenItemsContainer.addView(closeMenuButton);
    }

    private void setFirstMenuButtonActive() {
        // mark the first menu button in the container as active
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v instanceof MenuButton) {
                ((MenuButton) v).setActive(true);
                break;
            }
        }
    }

    @Override
    public void handleAction(final Action action, final Field field) {

        // Only menu button actions are deferred; the event is tracked only when the field has a
        // non-empty title.
        if (field != null && field.view != null && field.view instanceof MenuButton) {
            if (ApiInstance.activityHelper != null && !field.title.isEmpty()) {
                ApiInstance.activityHelper.trackEvent(field.title, "Menu", "");
            }
            // The parent's handleAction runs in the post action, after the menu has closed.
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    // call the parent
                    MenuViewController.super.handleAction(action, field);
                }
            });
        } else {
            super.handleAction(action, field);
        }
    }

    // Close menu button, shown only to screen reader users
    private TextView closeMenuButton;

    /**
     * Activates only the MenuButton that is v and deactivates the rest; if v is not one of them,
     * none stays active. Other child views are left alone.
     */
    public void setMenuButtonActive(View v) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof MenuButton) {
                if (view == v) {
                    ((MenuButton) view).setActive(true);
                } else {
                    ((MenuButton) view).setActive(false);
                }
            }
        }
    }

    /**
     * Does nothing without TalkBack. Otherwise it shows the close button and sends a focus event
     * to the first MenuButton only.
     */
    public void focusFirstMenuButton() {
        if (!ApiInstance.isTalkbackEnabled())
            return;

        // if close menu button exists
        // set it visible for accessibility devices
        if (closeMenuButton != null)
            closeMenuButton.setVisibility(View.VISIBLE);

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v instanceof MenuButton) {

                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                return;
            }
        }
    }
}
