package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.gardafen.members.sdk.ui.Styling;
import com.gardafen.ui.NumberUtils;

/**
 * The radio button form of TintableCheckBox, drawn as a circle, so a field's option can be
 * either through one check box API.
 */
public class TintableRadioButton extends TintableCheckBox {

    public TintableRadioButton(Context context, String tintColor) {
        super(context, tintColor);
    }

    @Override
    protected GradientDrawable createShape(int fillColor, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        int size = NumberUtils.dpToPx((int) Styling.TintableRadioButton.CHECK_SIZE);
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(size, size);
        shape.setColor(fillColor);
        shape.setStroke(Math.round(NumberUtils.dpToPx(Styling.TintableRadioButton.BORDER_THICKNESS)), borderColor);
        return shape;
    }
}
