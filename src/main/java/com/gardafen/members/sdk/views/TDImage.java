/*
 * create builds the image, adds it to the parent at the index, applies the field layout params
 * under a ConstraintLayout parent, and always reports success. The constructor ties the field to
 * the view, loads and tints the drawable, and sets margins from the field's padding. The image
 * carries no form value: the value getter returns null and the other handler callbacks do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

/**
 * An image field showing a drawable of the app, named by the field's image, across the width of
 * the screen and as tall as the image needs. A field colour tints it.
 */
public final class TDImage extends ImageView implements FieldValueHandler {

    public static String TYPE = "image";

    private final Field field;

    public static boolean create(Context context, ViewGroup parent, Field field, int index) {
        TDImage image = new TDImage(context, field);
        UIFactory.Helpers.addToRootView(image, parent, index);
        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return true;
    }

    public TDImage(Context context, Field field) {
        super(context);
        this.field = field;
        // The field keeps a reference back to its view.
        field.view = this;

        // With a wrap-content height, this lets the view take the image's aspect ratio at full
        // width.
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
        int resId = Misc.getImageResourceId(context, field.image);
        // Zero means no drawable goes by that name, and the view stays empty.
        if (resId != 0) {
            setImageResource(resId);
        }
        if (!field.color.isEmpty()) {
            setColorFilter(ColorUtils.colorForColorString(context, field.color));
        }

        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding is in dp, e.g. 8 at density 2.0 gives 16 px. topMargin is added as it is,
        // without the density factor.
        params.setMargins(
                Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(params);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {}

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public void onConfigurationChanged() {}
}
