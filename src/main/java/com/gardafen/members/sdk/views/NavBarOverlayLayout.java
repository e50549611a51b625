/*
 * Lays out three views in one FrameLayout: a square button in the top end corner, a spinner
 * centred over the same square, and a full-width bubble panel just below it. Screens set the icon,
 * its tint, the global action and the overlay fields. setFields also stores the controller that
 * later runs the global action. The start and stop indicator calls swap the icon and the spinner,
 * and starting also closes the bubble.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.ArrayList;

/**
 * The button a screen can lay over its navigation bar (TDScreenOptionNavBarOverlay). A tap runs
 * the screen's global action when it has one; otherwise it opens or closes the intro bubble, a
 * panel under the button holding the screen's overlay fields. While an overlay field's action
 * runs, a spinner takes the button's place.
 */
public final class NavBarOverlayLayout extends FrameLayout {

    private final ImageView iconView;
    private final TDProgressSpinner spinner;
    private final LinearLayout bubble;
    private BaseViewController controller;
    private Action globalAction;

    public NavBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns the 4 dp bubble elevation below into pixels.
        float density = getResources().getDisplayMetrics().density;
        // The button is a square as tall as the navigation bar, so it lines up with the bar it
        // covers.
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams iconParams = new LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END);
        iconView.setLayoutParams(iconParams);
        iconView.setOnClickListener(v -> onIconTapped());
        addView(iconView);

        spinner = new TDProgressSpinner(context);
        int spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        LayoutParams spinnerParams = new LayoutParams(spinnerSize, spinnerSize, Gravity.TOP | Gravity.END);
        // Equal top and right margins centre the spinner in the button square, e.g. a 56 px button
        // and a 24 px spinner give 16 px each.
        spinnerParams.topMargin = (buttonSize - spinnerSize) / 2;
        spinnerParams.rightMargin = (buttonSize - spinnerSize) / 2;
        spinner.setLayoutParams(spinnerParams);
        spinner.setVisibility(View.GONE);
        addView(spinner);

        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundColor(Color.WHITE);
        bubble.setElevation(4 * density);
        LayoutParams bubbleParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // A top margin of one button height places the bubble right under the button.
        bubbleParams.topMargin = buttonSize;
        bubble.setLayoutParams(bubbleParams);
        bubble.setVisibility(View.GONE);
        addView(bubble);
    }

    private void onIconTapped() {
        // The global action wins over the bubble, and it needs the controller that setFields
        // stores. Without either, a tap only toggles the bubble.
        if (globalAction != null && controller != null) {
            controller.handleAction(globalAction, null);
        } else if (isBubbleOpen()) {
            hideIntroBubble();
        } else if (bubble.getChildCount() > 0) {
            bubble.setVisibility(View.VISIBLE);
        }
    }

    public boolean isBubbleOpen() {
        return bubble.getVisibility() == View.VISIBLE;
    }

    public void hideIntroBubble() {
        bubble.setVisibility(View.GONE);
    }

    /**
     * Builds the bubble's content from the fields, through the controller that owns them.
     */
    public void setFields(MainActivity mainAct, ArrayList<Field> fields, BaseViewController controller) {
        this.controller = controller;
        // Closing and emptying first means an open bubble never shows while its old views are
        // swapped for the new ones.
        hideIntroBubble();
        bubble.removeAllViews();
        for (Field field : fields) {
            controller.createViewForField(bubble, null, field);
        }
    }

    public void setGlobalAction(Action action) {
        this.globalAction = action;
    }

    public void setIconResource(int id) {
        iconView.setImageResource(id);
    }

    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    public void startActivityIndicatorView() {
        hideIntroBubble();
        // INVISIBLE keeps the icon's place, and the spinner then sits where the icon was.
        iconView.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
    }

    public void stopActivityIndicatorView() {
        spinner.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }
}
