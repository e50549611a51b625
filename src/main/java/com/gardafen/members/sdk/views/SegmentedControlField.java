/*
 * A segmented control built from a Field's options: a horizontal row of equal-width text buttons,
 * one for each option, that reports the chosen option's value through FieldValueHandler. The
 * constructor links the view to its Field, sizes the row from the field's padding and the screen
 * density, and colors each button by the option's selected flag. Tapping a button recolors every
 * child by index, stores the matching option and notifies the selection listener. setFieldValue
 * and conditionalFieldAction are empty, so the value changes only through taps or the initial
 * selected flags.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class SegmentedControlField extends LinearLayout implements FieldValueHandler {

    public interface SelectionChangeListener{

        void onSelected();

    }

    public static String TYPE = "segmentControlField";

    private Field field;
    private Context context;
    private FieldOption selectedOption;
    private SelectionChangeListener listener;

    /**
     * Factory that builds the control and inserts it into the container at the given position.
     * Field layout params are applied only when the container is a ConstraintLayout. It always
     * returns true.
     */
    @SuppressWarnings("unused")
    public static boolean create(Context context, ViewGroup container, Field field, int position){

        SegmentedControlField segmentedControlField = new SegmentedControlField(context, field);

        UIFactory.Helpers.addToRootView(segmentedControlField, container, position);

        if (container instanceof ConstraintLayout){

            UIFactory.Helpers.applyFieldLayoutParams(context, field);

        }

        return true;

    }

    public SegmentedControlField(Context context, Field field) {

        super(context);

        this.field = field;
        this.context = context;

        // Back-reference from the field to this view; create's applyFieldLayoutParams receives
        // only the field, so it can reach this view only through this reference.
        field.view = this;

        float scale = getResources().getDisplayMetrics().density;
        // The top margin is 10 dp converted to pixels; for example, density 2.0 gives 20 px.
        field.topMargin = Math.round(10 * scale);

        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Footer fields span the full width with no side margins.
        if (field.isFooter()){

            horizontalMargin = 0;

        }

        // The weight sum equals the option count and each button has weight 1, so with three
        // options each button takes a third of the width; with no options the row is empty.
        setWeightSum(field.options.size());

        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(30 * scale));
        // The top margin adds the padding in dp to the 10 dp gap; for example, padding.top 5 at
        // density 2.0 gives 10 + 20 = 30 px.
        params.setMargins(horizontalMargin, Math.round(field.padding.top * scale) + field.topMargin, horizontalMargin, Math.round(field.padding.bottom * scale));

        setLayoutParams(params);

        for (int i = 0; i< field.options.size(); i++){

            FieldOption option = field.options.get(i);

            TextView button = new TextView(context);
            LayoutParams buttonParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            buttonParams.weight = 1;
            button.setLayoutParams(buttonParams);

            button.setGravity(Gravity.CENTER);
            setTextSize(button);

            button.setTextColor(Color.WHITE);

            button.setText(option.text);

            // The loop index is copied into a final local so that each click listener selects its
            // own segment.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectSegment(index);

                }
            });

            // If several options are flagged selected, each one is colored as selected, but
            // selectedOption ends up as the last of them.
            if (option.selected){

                selectedOption = option;

            }

            setBackgroundColor(button, option.selected);

            addView(button);

        }
    }

    private void setTextSize(TextView button) {

        TDFont.setFont(button, TDFonts.callToActionButtonFont());

    }

    /**
     * Unselected buttons use the secondary gray resource; the selected button uses the color
     * parsed from field.color, with a highlight variant derived from it.
     */
    private void setBackgroundColor(View button, boolean selected) {

        int color = getResources().getColor(R.color.secondaryGrayColor);

        if (selected){

            color = ColorUtils.colorForColorString(context, field.color);

        }

        ColorUtils.setButtonBackground(button, color, ColorUtils.getHighlightColor(color), false);

    }

    /**
     * Relies on child i being the button for option i, which holds because the constructor adds
     * the buttons in option order. An index outside the options list throws.
     */
    private void selectSegment(int segmentIndex) {

        for (int i = 0; i< getChildCount(); i++){

            setBackgroundColor(getChildAt(i), i == segmentIndex);

        }

        selectedOption = field.options.get(segmentIndex);

        if (listener != null){

            listener.onSelected();

        }

    }

    public void setOnSelectionChangeListener(SelectionChangeListener listener){

        this.listener = listener;

    }

    @Override
    public String getFieldValue() {

        // Null means no option was flagged at construction and none has been tapped.
        if (selectedOption == null){

            return null;

        }

        return selectedOption.value;
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }


    /**
     * Reapplies the call-to-action font to each TextView child after a configuration change.
     */
    @Override
    public void onConfigurationChanged() {

        for (int i = 0; i< getChildCount(); i++) {

            View view = getChildAt(i);

            if (view instanceof TextView) {

                setTextSize((TextView) view);

            }
        }
    }
}
