package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;

/**
 * Spacing and icons shared by the form field views.
 */
public final class FormFields {

    private FormFields() {
    }

    /**
     * The top margin of a field appended to the parent: the space between fields, or 0 for the
     * first field.
     */
    public static int getFieldTopMargin(ViewGroup parent) {
        return getFieldTopMargin(parent, -1);
    }

    /**
     * The top margin of a field placed at the given position of the parent (-1 appends): the
     * space between fields, or 0 when no view stands before it.
     */
    public static int getFieldTopMargin(ViewGroup parent, int position) {
        int viewsBefore = position < 0 ? parent.getChildCount() : Math.min(position, parent.getChildCount());
        if (viewsBefore == 0) {
            return 0;
        }
        return parent.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
    }

    /**
     * An image view showing the drawable of that name, with LinearLayout parameters, or null when
     * no drawable has the name.
     */
    public static ImageView getImageViewForResourceName(Context context, String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return null;
        }
        int resourceId = Misc.getImageResourceId(context, resourceName);
        if (resourceId == 0) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resourceId);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return imageView;
    }

    /**
     * The icon of a bar field, centred on the bar, or null when the field's image names no
     * drawable.
     */
    public static ImageView getBarImageViewForResourceName(Context context, Field field) {
        ImageView imageView = getImageViewForResourceName(context, field.image);
        if (imageView != null) {
            ((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        }
        return imageView;
    }
}
