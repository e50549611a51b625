/*
 * A colored tile for one photo slot in a form that shows one of three stacked children at a time:
 * an add-photo icon, a progress spinner or the chosen image. setItemState picks the child by
 * hiding all three, showing one and then recording the state. When enabled, a touch makes this
 * item the active one on its FormPhotoTaker and moves it from the default or image state to
 * loading. setPreviewImage later moves it to showing the image, and reset returns it to the
 * default icon.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

public final class FormPhotoTakerItem extends RelativeLayout {

    ImageView defaultView;
    TDProgressSpinner loadingView;
    ImageView imageView;
    FormPhotoTakerItemState itemState;
    MainActivity mainAct;
    Field field;
    Object previewCard;
    FormPhotoTaker formPhotoTaker;
    /**
     * Starts false, so touches do nothing until enable() is called.
     */
    boolean enabled = false;

    public FormPhotoTakerItem(final Activity activity, Field field, FormPhotoTaker formPhotoTaker) {
        super(activity);
        this.field = field;

        // The cast requires the passed activity to be a MainActivity; any other Activity throws
        // ClassCastException here.
        this.mainAct = (MainActivity)activity;
        this.formPhotoTaker = formPhotoTaker;

        // Runs before any child view exists and only needs formPhotoTaker, so it must stay after
        // that field is assigned.
        setAsCurrentPhotoTakerItem();

        int cardColor = ColorUtils.colorForColorString(activity, field.color);

        /* Set root view properties */
        LayoutParams rootViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(rootViewParams);
        this.setBackgroundColor(cardColor);

        /* Create and add default view */
        this.defaultView = new ImageView(activity);
        // MATCH_PARENT with CENTER_INSIDE keeps the icon at its own size in the middle and scales
        // it down only when the tile is smaller than the icon.
        int addIconImageSize = LayoutParams.MATCH_PARENT;
        LayoutParams iconParams = new LayoutParams(addIconImageSize, addIconImageSize);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.defaultView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_add_photo_white));
        this.defaultView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(this.defaultView, iconParams);

        /* Create and add loading view */
        this.loadingView = new TDProgressSpinner(activity);
        int spinnerSize = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        LayoutParams spinnerParams = new LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.loadingView.setVisibility(View.GONE);
        this.addView(this.loadingView, spinnerParams);
        this.loadingView.setColorScheme(field);

        /* Create and add image view */
        this.imageView = new ImageView(activity);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setVisibility(View.GONE);
        // The image view is added last, so it would draw on top if shown with another child, but
        // setItemState keeps only one child visible.
        this.addView(this.imageView, imageParams);

        // Going through setItemState means itemState is never null after construction; a switch on
        // a null enum in onTouchEvent would throw NullPointerException.
        this.setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    private void setAsCurrentPhotoTakerItem() {
        if (this.formPhotoTaker != null) {
            this.formPhotoTaker.setActivePhotoTakerItem(this);
        }
    }

    private void hideAllViews() {
        /* This method simply makes all subviews invisible. It is used by setItemState to clear the
        board before displaying a different state */
        this.defaultView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);
        this.imageView.setVisibility(View.GONE);
    }

    public FormPhotoTakerItemState getItemState() {
        return this.itemState;
    }

    /**
     * Each state shows exactly one child, and DISPLAYING_IMAGE is handled by the final else
     * branch.
     */
    private void setItemState(FormPhotoTakerItemState state) {
        this.hideAllViews();

        if (state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING) {
            this.loadingView.setVisibility(View.VISIBLE);
            if (this.imageView.getVisibility() == View.VISIBLE) {
                this.imageView.setVisibility(View.GONE);
            }
        }
        else if (state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT) {
            this.defaultView.setVisibility(View.VISIBLE);
        }
        else {
            this.imageView.setVisibility(View.VISIBLE);
        }

        this.itemState = state;
    }

    /**
     * The state changes first and the bitmap is then cleared, so the add icon shows and the old
     * image is no longer held by the view.
     */
    public void reset() {
        this.setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
        this.imageView.setImageBitmap(null);
    }

    /**
     * Besides showing the image, this overload stores the card for getPreviewCard. The
     * one-argument overload keeps whatever card was stored before.
     */
    public void setPreviewImage(Object previewCard,Bitmap bmp) {
        this.imageView.setImageBitmap(bmp);
        this.setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
        this.previewCard = previewCard;
    }
    public void setPreviewImage(Bitmap bmp) {
        this.imageView.setImageBitmap(bmp);
        this.setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    /**
     * Returns null until the two-argument setPreviewImage has been called.
     */
    public Object getPreviewCard() {
        return this.previewCard;
    }

    public enum FormPhotoTakerItemState {
        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(enabled) {
            this.setAsCurrentPhotoTakerItem();
            // Both the default and the image state move to loading on touch, which lets a tap
            // replace an existing photo. A touch while already loading changes nothing.
            switch (this.getItemState()) {
                case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the touch unconsumed, even for ACTION_DOWN. Android then usually
        // sends the rest of the gesture elsewhere, so the state change happens on the first event
        // of a touch.
        return false;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }
}
