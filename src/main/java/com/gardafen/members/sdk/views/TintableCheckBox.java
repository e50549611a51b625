package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;

import com.gardafen.members.sdk.ui.Styling;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.ui.NumberUtils;

/**
 * A check box drawn as a rounded square in the field's colour: outlined when unchecked, filled
 * when checked, with a red outline while it shows an error.
 */
public class TintableCheckBox extends CheckBox {
    private final int tintColor;
    private boolean errorStatus;

    public TintableCheckBox(Context context, String tintColor) {
        super(context);
        this.tintColor = ColorUtils.colorForColorString(context, tintColor);
        setId(generateViewId());
        updateButtonDrawable();
    }

    public boolean getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
        updateButtonDrawable();
    }

    /**
     * The outline of the box: a rounded square here, a circle for the radio button.
     */
    protected GradientDrawable createShape(int fillColor, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        int size = NumberUtils.dpToPx((int) Styling.TintableCheckBox.CHECK_SIZE);
        shape.setSize(size, size);
        shape.setCornerRadius(NumberUtils.dpToPx(Styling.TintableCheckBox.BORDER_RADIUS));
        shape.setColor(fillColor);
        shape.setStroke(Math.round(NumberUtils.dpToPx(Styling.TintableCheckBox.BORDER_THICKNESS)), borderColor);
        return shape;
    }

    private void updateButtonDrawable() {
        int borderColor = errorStatus ? Color.RED : tintColor;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, createShape(Color.LTGRAY, Color.GRAY));
        states.addState(new int[]{android.R.attr.state_checked}, createShape(tintColor, borderColor));
        states.addState(new int[]{}, createShape(Color.WHITE, borderColor));
        setButtonDrawable(states);
    }
}
