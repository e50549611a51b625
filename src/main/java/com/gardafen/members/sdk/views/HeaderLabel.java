/*
 * A heading line placed among form field views. It shows black text in the field header font, uses
 * the general horizontal margin on both sides, and tells accessibility services that it is a
 * heading. It meets the FieldValueHandler contract with empty or null answers because it holds no
 * value and no Field. getBottomMargin and onConfigurationChanged do real work: the second
 * reapplies the font and margins so that resource-based sizes are read again after a configuration
 * change.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * HeaderLabel is a TextView that acts as a header for a section of fields in form
 */
public final class HeaderLabel extends TextView implements FieldValueHandler {
    /**
     * Created once in init and reused by applyLayoutParams, so later calls only update the margins
     * on the same object.
     */
    private LinearLayout.LayoutParams layoutParams;

    public HeaderLabel(Context context) {
        super(context);

        init();
    }

    private void init() {
        setTextColor(Color.BLACK);
        setTextSize();

        // Create layout params
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        applyLayoutParams();

        ViewCompat.setAccessibilityDelegate(this,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Marking the node as a heading lets screen readers jump between section
                        // headers.
                        info.setHeading(true);
                    }
                });
    }

    private void applyLayoutParams() {
        Resources res = getResources();

        int marginPx = res.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Only the horizontal margins come from resources; the top and bottom margins are always
        // zero here.
        layoutParams.setMargins(marginPx,0,marginPx,0);

        setLayoutParams(layoutParams);
    }

    private void setTextSize() {
        // Despite the method name, this applies the whole header font (face and size), not only a
        // size.
        TDFont.setFont(this, TDFonts.fieldHeaderFont());
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void conditionalFieldAction() {
    }

    @Override
    public int getBottomMargin() {
        // Read from resources on every call, so the value follows the current configuration.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_header_bottom_padding);
    }

    @Override
    public Field getField() {
        return null;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
        applyLayoutParams();
    }
}
