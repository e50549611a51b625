/*
 * Stores two radio buttons, three actions and an activity in final fields at construction, so one
 * listener instance always passes the same set of values. The listener keeps no state of its own
 * and makes no choice between the actions.
 */
package com.gardafen.members.sdk.utils;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.ActivityBase;

/**
 * Click listener that holds three photo option actions and forwards every click, with the clicked
 * view, to ImageUploader.onAddPhotoOptionConfirmed.
 */
public final class AddPhotoOptionClickListener implements View.OnClickListener {
    public final RadioButton firstButton;
    public final Runnable firstAction;
    public final RadioButton secondButton;
    public final Runnable secondAction;
    public final Runnable thirdAction;
    public final ActivityBase activity;

    public AddPhotoOptionClickListener(RadioButton firstButton,
                                       Runnable firstAction,
                                       RadioButton secondButton,
                                       Runnable secondAction,
                                       Runnable thirdAction,
                                       ActivityBase activity) {
        this.firstButton = firstButton;
        this.firstAction = firstAction;
        this.secondButton = secondButton;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Runs on every click and passes each stored value plus v through unchanged; nothing here
        // reads which button is checked.
        ImageUploader.onAddPhotoOptionConfirmed(firstButton, firstAction, secondButton, secondAction, thirdAction, activity, v);
    }
}
