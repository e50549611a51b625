/*
 * A vertical form field that wraps a TDSlider, with an optional title label above it, and passes
 * score, value and validity calls on to the slider. create builds a slider and inserts it into the
 * root view at a given position. For a ConstraintLayout root it also applies the field's layout
 * params. A string value is turned into slider progress from the matching option's index, spread
 * evenly over the slider's maximum. A layout listener reruns onConfigurationChanged whenever the
 * measured size changes, which refreshes the font, the margins and the slider, and onDraw has the
 * slider paint its labels on this view's canvas.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormSlider extends LinearLayout implements FieldScoreHandler, FieldValueHandler {

    public static String TYPE = "slider";

    /**
     * These hold the last measured size seen by the layout listener. Both start at 0, so the first
     * layout with a nonzero size triggers onConfigurationChanged.
     */
    private int width;
    private int height;

    private Field field;
    private TDSlider sliderView;
    private FormTextLabel labelView;

    /**
     * Always returns true.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int position) {
        FormSlider slider = new FormSlider(context, field);

        UIFactory.Helpers.addToRootView(slider, rootView, position);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        slider.invalidate();
        return true;
    }

    public FormSlider(Context context, Field field) {
        super(context);
        this.field = field;
        this.field.view = this;
        setOrientation(VERTICAL);
        setLayoutParams();

        sliderView = new TDSlider(context, field);
        // The content description is only set when the automated-testing flag is on.
        if (ApiInstance.isAutomatedTesting) {
            sliderView.setContentDescription("_Slider_" + field.name);
        }
        this.field.view = this;
        addView(sliderView);
        setTitle();

        // LinearLayout skips onDraw by default; without this call the slider labels painted in
        // onDraw would never appear.
        setWillNotDraw(false);

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
                onConfigurationChanged();
                // The new size is recorded after the refresh, so later layouts at the same size do
                // not run it again.
                width = getMeasuredWidth();
                height = getMeasuredHeight();
            }
        });
    }

    private void setTitle() {
        String title = field.title;

        // The title label is only added when the field has a title.
        if (title == null || title.isEmpty()) {
            return;
        }

        labelView = new FormTextLabel(getContext(), field);
        labelView.setFocusable(false);
        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        labelView.label.setTextColor(Color.BLACK);
        setTextSize();
        // Index 0 places the title above the slider in this vertical layout.
        addView(labelView, 0);
        field.view = this;
    }

    private void setTextSize() {
        if (labelView != null && labelView.label != null) {
            TDFont.setFont(labelView.label, TDFonts.boldFont());
        }
    }

    public void animateSliderToProgress(int progress) {
        sliderView.animateToSteppedProgress(progress);
    }

    protected void setLayoutParams() {
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer fields drop the general side margin but keep their own padding.
        if (field.isFooter()) {
            horizontalMargin = 0;
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Padding values are scaled by ApiInstance.density, and the bottom margin gets an extra 5
        // units. For example, with a 32px side margin, padding.left 8 and density 2.0, the left
        // margin is 32 + 16 = 48px, and with padding.bottom 0 the bottom margin is 0 + 10 = 10px.
        params.setMargins(
            horizontalMargin + Math.round(field.padding.left * ApiInstance.density),
            field.topMargin + Math.round(field.padding.top * ApiInstance.density),
            horizontalMargin + Math.round(field.padding.right * ApiInstance.density),
            Math.round(field.padding.bottom * ApiInstance.density) + Math.round(5 * ApiInstance.density)
        );
        setLayoutParams(params);
    }

    @Override
    public int getFieldScore() {
        return sliderView.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return sliderView.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        // Non-String values are ignored.
        if (value instanceof String) {
            this.setCheckOnForOptionValue((String)value);
        }
    }

    public void setCheckOnForOptionValue(String value) {
        // At least two options are needed, because the position formula divides by size - 1, which
        // would be zero for a single option.
        if (this.field.options.size() < 2) {
            return;
        }

        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption option = this.field.options.get(i);
            if (option.value.equals(value)) {
                // The option's index becomes a fraction of the range. For example, with 5 options
                // and a max of 100, a match at index 2 gives round(2 / 4 * 100) = 50.
                int sliderPosition = Math.round((float)this.field.options.indexOf(option) / (float)(this.field.options.size() - 1) * (float)sliderView.getMax());
                sliderView.valueInitialized = true;
                sliderView.setProgress(sliderPosition);
                // A set value wins over a preselected option, which the first draw would apply.
                for (FieldOption preselected : this.field.options) preselected.selected = false;
                return;
            }
        }

        // did not find matching field option for the passed in value.
    }

    @Override
    public void conditionalFieldAction() {

    }

    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener onSeekBarProgressChangeListener) {
        this.sliderView.setOnSeekBarProgressChangeListener(onSeekBarProgressChangeListener);
    }

    @Override
    public int getBottomMargin() {
        // Reads the bottom margin from this view's LinearLayout params, which setLayoutParams
        // fills in, including the extra 5 units.
        return ((LayoutParams)getLayoutParams()).bottomMargin;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(sliderView != null) {
            // The slider's top is passed so the labels line up with the slider's position inside
            // this view.
            sliderView.drawSeekbarLabels(field, canvas,sliderView.getTop());
        }

    }

    public boolean isValid() {
        return this.sliderView.isValid();
    }

    public void setErrorStatus() {
        this.sliderView.setErrorStatus();
        // The invalidate makes the slider redraw at once with its error appearance.
        this.sliderView.invalidate();
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
        // Inside a ConstraintLayout the margins come from applyFieldLayoutParams, so the
        // LinearLayout margins are not reapplied.
        if (!(getParent() instanceof ConstraintLayout)) {
            setLayoutParams();
        }
        if (sliderView != null) {
            sliderView.onConfigurationChanged();
        }
    }
}
