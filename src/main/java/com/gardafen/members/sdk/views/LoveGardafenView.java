package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * LoveGardafenView
 * <p>
 * Shows "People", a heart image and the display brand in one row.
 */
public final class LoveGardafenView extends LinearLayout implements FieldValueHandler {
    //region Static Field type
    public static String TYPE = "loveGardafen";
    //endregion

    //region private member variables
    protected Field field;
    private TextView gardafenLabel;
    private TextView peopleLabel;
    //endregion

    //region constructor and create factory

    /**
     * Create and configure an instance and sets it as a subview of the root view
     *
     * @param context        Activity
     * @param rootView       rootView to inflate
     * @param field          Field
     * @param insertPosition Position
     * @return boolean
     */
    public static boolean create(Context context, ViewGroup rootView,
                                 Field field, int insertPosition) {

        // Create form field UI
        LoveGardafenView formFieldUI = new LoveGardafenView(context, field);

        UIFactory.Helpers.addToRootView(formFieldUI, rootView, insertPosition);

        // Apply layout params
        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return true;
    }

    public LoveGardafenView(Context context, Field field) {
        super(context);
        this.field = field;
        field.view = this;

        // Pixel scale used to turn the dp margins below into px.
        final float scale = getResources().getDisplayMetrics().density;

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(params);
        this.setOrientation(HORIZONTAL);
        // Bottom gravity lines up the text baselines and the heart image in the row.
        setGravity(Gravity.BOTTOM);

        // Label - People
        peopleLabel = new TextView(context);
        peopleLabel.setTextColor(Color.BLACK);
        peopleLabel.setText(ApiInstance.activityHelper.getLocalizedString("People"));

        // Set letter spacing for API >= 21 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            peopleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }

        addView(peopleLabel);

        setLabelFor(peopleLabel.getId());

        // Image - Heart

        ImageView heartImage = new ImageView(context);
        LayoutParams imageParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        imageParams.leftMargin = Math.round(15 * scale);
        imageParams.rightMargin = Math.round(11 * scale);
        // An extra 8.5 dp at the bottom lifts the heart within the bottom-aligned row.
        imageParams.bottomMargin = Math.round(8.5f * scale);  // Adjusting bottom margin

        heartImage.setLayoutParams(imageParams);
        heartImage.setScaleType(ImageView.ScaleType.CENTER);
        heartImage.setImageResource(R.drawable.icn_heart);
        addView(heartImage);

        setLabelFor(heartImage.getId());

        // Label - Brand
        gardafenLabel = new TextView(context);
        gardafenLabel.setTextColor(Color.BLACK);
        gardafenLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + "!");

        // Set letter spacing for API >= 21 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gardafenLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }

        addView(gardafenLabel);
        setLabelFor(gardafenLabel.getId());

        setTextSize();

        // The row is exposed as one accessibility node, read through the content description set
        // just below.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // The whole row is read as a single phrase through its content description
        setContentDescription(ApiInstance.activityHelper.getLocalizedString("People Love %s!",
                ApiInstance.activityHelper.getDisplayBrand()));

    }
    //endregion

    //region

    /**
     * Font related the layout changes
     */
    private void setTextSize() {
        // Set fonts for gardafenLabel and peopleLabel
        TDFont.setFont(gardafenLabel, TDFonts.fieldHeaderFont());
        TDFont.setFont(peopleLabel, TDFonts.fieldHeaderFont());
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    /**
     * Only the fonts are refreshed; the margins were set once in dp and stay as they are.
     */
    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }
    //endregion
}
