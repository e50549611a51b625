package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

/**
 * The definition of a form item for accommodating the photo taker.
 * <p>
 * Will enclose main field description / title and provide an area for {@link FormPhotoTakerItem}
 * to act as the spaces where the photo taking takes place
 */
public final class FormPhotoTaker extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "photoTaker";

    public static boolean create(Activity activity, ViewGroup rootView, Field field, int index) {
        FormPhotoTaker fpt = new FormPhotoTaker(activity, field);
        UIFactory.Helpers.addToRootView(fpt, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        return true;
    }

    private FormTextLabel textLabel;
    private ArrayList<FormPhotoTakerItem> takerItems;
    private FormPhotoTakerItem activePhotoTakerItem;
    Field field;

    public FormPhotoTaker(Activity activity, final Field field) {
        super(activity);
        this.field = field;

        float scaleFactor = this.getResources().getDisplayMetrics().density;

        this.setOrientation(LinearLayout.VERTICAL);

        // calculate the view height - two thirds of the width without the padding
        float width = this.getResources().getDisplayMetrics().widthPixels - (field.padding.left * 2 * scaleFactor);
        // The height is two thirds of the screen width after removing the padding on both sides,
        // converted to pixels. For example, 1080 px width with a padding of 16 at density 3 gives
        // 1080 − 96 = 984, so a height of 656.
        int imageViewHeight = Math.round(width * 2.0f / 3.0f);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // create the initial text label
        this.textLabel = new FormTextLabel(activity, field);
        this.addView(textLabel);

        // loop through the number to create
        // add them to the array
        takerItems = new ArrayList<>();

        // This loop runs exactly once, so there is a single taker item, and it is also the initial
        // active item.
        for(int i = 0; i < 1; i++) {
            activePhotoTakerItem = new FormPhotoTakerItem(activity, field, this);
            this.addView(activePhotoTakerItem);
            activePhotoTakerItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, imageViewHeight));
            takerItems.add(activePhotoTakerItem);
        }

        // link the field back to this view
        field.view = this;
    }

    public void conditionalFieldAction() {

    }

    public Object getFieldValue() {
        // No value is reported from this container, and any value passed to setFieldValue is
        // ignored.
        return null;
    }

    public void setFieldValue(Object fieldData) {

    }

    @Override
    public void onConfigurationChanged() {

    }

    public int getBottomMargin() {
        return 0;
    }

    public Field getField() {
        return field;
    }

    public FormPhotoTakerItem getActivePhotoTakerItem() {
        return activePhotoTakerItem;
    }

    public void setActivePhotoTakerItem(FormPhotoTakerItem activePhotoTakerItem) {
        this.activePhotoTakerItem = activePhotoTakerItem;
    }

    public void enableTakerItems() {
        if(takerItems.size() > 0) {
            for(FormPhotoTakerItem p: takerItems) {
                p.enable();
            }
        }
    }

    public void disableTakerItems() {
        if(takerItems.size() > 0) {
            for(FormPhotoTakerItem p: takerItems) {
                p.disable();
            }
        }
    }
}
