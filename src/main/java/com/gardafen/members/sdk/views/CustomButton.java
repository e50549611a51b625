/*
 * A clickable field row made of an optional tinted icon and an optional bold title, sized and
 * aligned from the field's option params. The static create method builds the row, adds it to the
 * parent and, for ConstraintLayout parents, applies the field's layout params. A tap goes to the
 * field's clickActionListener. The row holds no value, so the FieldValueHandler value methods do
 * nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

public final class CustomButton extends LinearLayout implements FieldValueHandler{

    /**
     * Public, static and not final, so this value can be reassigned.
     */
    public static String TYPE = "button";

    private Field field;
    private FormTextLabelTextView labelView;

    /**
     * Returns whatever UIFactory.Helpers.addFieldWithParams reports about adding the button to the
     * parent.
     */
    public static boolean create(MainActivity mainActivity, ViewGroup fatherContainer, Field f, int index){
        CustomButton customButton = new CustomButton(mainActivity,f);
        boolean isAdded = UIFactory.Helpers.addFieldWithParams(mainActivity,fatherContainer,index,customButton,f);
        if (fatherContainer instanceof ConstraintLayout){
            UIFactory.Helpers.applyFieldLayoutParams(mainActivity,f);
        }
        return isAdded;
    }

    /**
     * Reads field.clickActionListener at tap time, so a listener set after construction is still
     * used; with none set, taps do nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (field.clickActionListener != null){
                field.clickActionListener.onFieldClicked(field);
            }
        }
    };

    public CustomButton(Activity activity, Field field){
        super(activity);
        this.field = field;
        // Stores a back reference so code holding the field can reach this view.
        field.view = this;

        int leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        if (field.isFooter()) {
            leftMargin = 0;
        }

        // The calendar button is not set up below API 17
        if ( field.name != null && field.name.equals("calendarButton") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            // Returning here leaves the row without layout params, children, click listener or
            // accessibility delegate.
            return;
        }

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        float weight = 0.0f;

        // Each size option sets width 0 with a weight so the row shares width with its siblings,
        // and drops the side margins. With several options, the last in the list wins;
        // TDFieldOptionHalfSize gives weight 0.5.
        for(String param:field.params){
            if(param.equals("TDFieldOptionHalfSize")){
                width = 0;
                weight = 1.0f/2.0f;
                leftMargin = 0;
                rightMargin = 0;
            }
            else if(param.equals("TDFieldOptionTwoThirdsSize")){
                width = 0;
                weight = 2.0f/3.0f;
                leftMargin = 0;
                rightMargin = 0;
            }
            else if(param.equals("TDFieldOptionThirdSize")){
                width = 0;
                weight = 1.0f/3.0f;
                leftMargin = 0;
                rightMargin = 0;
            }
        }


        float scale = getResources().getDisplayMetrics().density;
        LayoutParams params = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = weight;
        // Only the first of center, right and left found in this order is applied.
        if(field.params.contains("TDFieldOptionCenter"))
            params.gravity = Gravity.CENTER_HORIZONTAL;
        else if(field.params.contains("TDFieldOptionRight")){
            params.gravity = Gravity.RIGHT;
        }
        else if(field.params.contains("TDFieldOptionLeft")){
            params.gravity = Gravity.LEFT;
        }
        // Padding is in dp and converted with the display density. padding.left 8 at density 2.0
        // adds 16 px to leftMargin.
        params.setMargins(leftMargin + Math.round(field.padding.left  * scale), field.topMargin + Math.round(field.padding.top * scale), rightMargin + Math.round(field.padding.right * scale), Math.round(field.padding.bottom * scale));
        setLayoutParams(params);
        if(!field.image.isEmpty()) {
            final ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // format image string
            String imageName = field.image.toLowerCase().replace("-", "_");
            // "Icon-Arrow" becomes "icon_arrow". If no drawable has that name, the id is 0 and the
            // image stays empty.
            int imageResourceId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
            if(imageResourceId != 0)
                imageView.setImageResource(imageResourceId);

            if(!field.color.isEmpty()){
                int color = ColorUtils.colorForColorString(activity,field.color);
                imageView.setColorFilter(color);
            }
            else {
                imageView.setColorFilter(Color.BLACK);
            }

            // The icon is hidden from accessibility; the title set as content description carries
            // the meaning.
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(imageView);
        }
        if(!field.title.isEmpty()){
            labelView = new FormTextLabelTextView(activity,field);
            labelView.setText(field.title);
            labelView.setDefaultKerning();
            addView(labelView);
            LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 10 dp gap separates the title from the icon.
            labelParams.leftMargin= Math.round(10F * scale);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            labelView.setLayoutParams(labelParams);
        }
        setTextSize();

        setOnClickListener(clickListener);

        setFocusable(true);
        // Blocking descendants makes the whole row one focus stop.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if(!field.title.isEmpty()) {
            setContentDescription(field.title);
        }
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate(this, field, labelView));
    }
    private void setTextSize(){
        if(labelView != null) {
            TDFont.setFont(labelView, TDFonts.fieldBodyFont().inBold());
        }
    }
    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public void onConfigurationChanged() {
        this.setTextSize();
    }

    /**
     * The button holds no value, so setting is ignored and getFieldValue returns null.
     */
    @Override
    public void setFieldValue(Object object) {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
