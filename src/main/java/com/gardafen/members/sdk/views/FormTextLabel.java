/*
 * A tappable form label: a horizontal row with the field's title text and, when the field names an
 * image, an icon on the left or right. Field params choose how the text is rendered (markdown,
 * HTML or plain), the font, the RelativeLayout placement for single-line or same-line labels, and
 * the icon spacing. Taps go to the field's clickActionListener. While the label is pressed the
 * text takes a highlight color and the icon dims, and both are restored on release. As a value
 * handler it reports field.text with dollar signs removed and ignores values set on it.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

public final class FormTextLabel extends LinearLayout implements FieldValueHandler {
    public ImageView image;
    public FormTextLabelTextView label;
    private Field field;
    /**
     * Black unless the field has a text color. Both the highlight color and the restored color
     * after a press come from this value.
     */
    private int labelColor = Color.BLACK;

    private enum IconPosition {
        LEFT,
        RIGHT
    }

    public FormTextLabel(Context context, Field field) {
        super(context);
        this.field = field;
        this.field.view = this;
        if (
                this.field.params.contains("TDFieldOptionSingleLine") ||
                this.field.params.contains("TDFieldOptionSameLine")
        ) {
            // These RelativeLayout params, with optional right alignment, only take effect when
            // the parent is a RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (field.params.contains("TDFieldOptionRight")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            this.setLayoutParams(params);
        }

        label = new FormTextLabelTextView(context, field);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);

        label.setLayoutParams(params);

        if (field.params.contains("TDFieldOptionMarkdown")) {
            Misc.setTextWithMarkdown(context, label, field.title);
        } else if(field.params.contains("TDFieldOptionHTML")) {
            label.setText(Html.fromHtml(field.title));
        }else {
            label.setText(field.title);
        }

        setTextSize();

        // An empty textColor keeps the black default.
        if (!field.textColor.isEmpty()) {
            labelColor = ColorUtils.colorForColorString(context, field.textColor);
            label.setTextColor(labelColor);
        }
        label.setDefaultKerning();

        // In this horizontal row the order of addView sets the icon's side. The icon comes first
        // for TDFieldOptionIconLeft, and any other image goes after the label.
        if (!field.image.isEmpty() && field.params.contains("TDFieldOptionIconLeft")) {
            addIconView(IconPosition.LEFT);
            addView(label);
        } else if (!field.image.isEmpty()) {
            addView(label);
            addIconView(IconPosition.RIGHT);
        } else {
            addView(label);
        }

        // The listener is read at click time, so a clickActionListener set after construction
        // still gets clicks.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            }
        });

        this.field.view = this;

        // Only footer labels without an icon get the extra padding above and below.
        if (field.isFooter() && field.image.isEmpty()) {
            int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
            setPadding(0, margin, 0, margin);
        }

        setFocusable(FieldUtils.isFocusable(field));
        // Blocking descendants makes the whole row take focus instead of the inner text view.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        ActionableLabelAccessibilityDelegate accessibilityDelegate =
                new ActionableLabelAccessibilityDelegate(this, field, label);
        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
    }

    private void addIconView(IconPosition iconPosition){
        // If no image view comes back, no icon is added and image stays null, which
        // setPressedState checks for.
        image = FormFields.getImageViewForResourceName(getContext(), field.image);
        if (image != null) {
            image.setColorFilter(ColorUtils.colorForColorString(getContext(), field.color));
            // The view's existing params are changed in place and addView keeps them, so the
            // margins and gravity set here apply.
            LayoutParams imageParams = (LayoutParams)image.getLayoutParams();
            int iconPadding;
            // TDFieldOptionLabelFax takes priority over TDFieldOptionAdjustIcon, and only
            // AdjustIcon also shifts the icon down by one density unit.
            if(field.params.contains("TDFieldOptionLabelFax")){
                iconPadding = getResources().getDimensionPixelSize(R.dimen.spacing_22);
            }else if(field.params.contains("TDFieldOptionAdjustIcon")){
                iconPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding);
                imageParams.topMargin = Math.round(1f * getResources().getDisplayMetrics().density);
            }else{
                iconPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_normal_padding);
            }
            setIconHorizontalMargin(iconPosition, imageParams, iconPadding);
            imageParams.gravity = Gravity.CENTER_VERTICAL;
            addView(image);
        }
    }

    /**
     * The margin goes on the side facing the text: the right side for a left icon and the left
     * side for a right icon.
     */
    private void setIconHorizontalMargin(IconPosition iconPosition,LayoutParams imageParams, int iconPadding) {
        switch (iconPosition){
            case LEFT:
                imageParams.rightMargin = iconPadding;
                break;
            case RIGHT:
                imageParams.leftMargin = iconPadding;
                break;
            default:
                break;
        }
    }

    @Override
    public String getFieldValue() {
        // An empty text gives null. Otherwise every "$" is removed, so "$12.50" becomes "12.50".
        if(field.text.isEmpty()){
            return null;
        }else{
            return field.text.replace("$", "");
        }
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    /**
     * Without a click listener the default touch handling applies. Otherwise every event is
     * consumed: DOWN and MOVE show the pressed look, any other action clears it, and only UP with
     * shouldCallOnClick fires the click. For example, CANCEL clears the pressed look without
     * clicking.
     */
    public boolean onTouchEvent(MotionEvent event, boolean shouldCallOnClick) {
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        if (
                event.getAction() == MotionEvent.ACTION_UP &&
                        shouldCallOnClick
        ) {
            this.callOnClick();
        }

        return true;
    }

    // Applies the header font for header options, otherwise the label's default sizing.
    private void setTextSize() {
        // Both header options use the header font. The full header also gets a negative top
        // padding of 6 density units to pull the text up, which is -18px at density 3.
        TDFont font = TDFonts.fieldHeaderFont();
        if (field.params.contains("TDFieldOptionFontHeader")) {
            TDFont.setFont(label, font);
            label.setPadding(0, -Math.round(6 * getResources().getDisplayMetrics().density), 0, 0);
        } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
            TDFont.setFont(label, font);
        } else {
            // Without a header option, the text view's own configuration handling sets its size.
            label.onConfigurationChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ordinary touches always fire the click on release.
        return onTouchEvent(event, true);
    }

    private void setPressedState(boolean isPressed) {
        if (isPressed) {
            if (image != null) {
                image.setAlpha(0.45f);
            }
            // The highlight comes from labelColor, so a custom text color gets a matching pressed
            // color.
            label.setTextColor(ColorUtils.getHighlightColor(labelColor));
        } else {
            if (image != null) {
                image.setAlpha(1f);
            }
            label.setTextColor(labelColor);
        }
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }
}
