/*
 * Shows a form field as a row with its title on the left and a restyled Switch on the right, whose
 * state is stored in the options named "Y" and "N". The constructor builds the label and switch,
 * restyles the switch through reflection on its private fields, forwards cell clicks to the
 * switch, and then sets the checked state from field.text. Each checked-state change runs one
 * internal listener, whether it comes from touch, setChecked or setFieldValue. That listener
 * updates the options and field.text, announces the state and calls the optional external
 * listener. getFieldValue and setFieldValue translate between option values and the switch state.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSwitchAccessibilityDelegate;

public final class FormCellWithSwitch extends FormCellBase {
    public static String TYPE = "cellWithSwitch";
    private Switch aSwitch;
    /**
     * Optional external listener, called after the internal bookkeeping; it may be null.
     */
    private CompoundButton.OnCheckedChangeListener listener;

    /**
     * Adds the cell at the given index and applies field layout params only for a ConstraintLayout
     * root; the result is always true.
     */
    public static boolean create(MainActivity act, ViewGroup rootView, Field field, int index) {
        FormCellWithSwitch cell = new FormCellWithSwitch(act, field);
        UIFactory.Helpers.addToRootView(cell, rootView, index);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(act, field);
        }

        return true;
    }

    public FormCellWithSwitch(MainActivity mainAct, Field field) {
        super(mainAct, field);

        this.setLayoutParams(); // Layout
        this.addTitleLabel(); // Label containing cell title
        // Cells with an empty title keep an empty label that is not set as labelFor.
        if (!field.title.isEmpty()) {
            this.updateTitleLabel(); // Set label's font and title
            // Outside automated testing this labelFor is replaced further down by the switch's id.
            this.setLabelFor(this.titleLabel.getId()); // Sets the titleLabel as the labelFor of the cell, so this is announced by screen readers
        }

        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.aSwitch = new Switch(mainAct);
        this.aSwitch.setId(R.id.cell_check_switch);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.aSwitch.setLayoutParams(params);
        this.aSwitch.setTextOff(""); // Removing the text that normally appears on the switch
        this.aSwitch.setTextOn("");
        // Right padding is 12 dp, for example 36 px at density 3.
        this.aSwitch.setPadding(0, 0, Math.round(12 * this.density), 0); // Padding on the right
        this.aSwitch.setTextColor(Color.WHITE); // Styling the switch
        TDFont.setFont(this.aSwitch, TDFonts.fieldBodyFont());

        // Below Android P, lifting the finger snaps the switch to the side its private thumb
        // position (0 to 1) is nearer, so 0.4 means unchecked. Returning false lets the Switch
        // still handle the touch, and a missing field leaves the state to the Switch.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.aSwitch.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // User interaction is blocked app-wide while the snap settles and is
                        // restored 200 ms later on the activity's handler.
                        ApiInstance.userInteractionEnabled = false;
                        java.lang.reflect.Field thumbPosition;
                        try {
                            thumbPosition = aSwitch.getClass().getDeclaredField("mThumbPosition");
                            thumbPosition.setAccessible(true);
                            float val = thumbPosition.getFloat(aSwitch);
                            if (val < 0.5f) {
                                aSwitch.setChecked(false);
                            } else {
                                aSwitch.setChecked(true);
                            }

                        } catch (NoSuchFieldException e) {
                        } catch (IllegalAccessException e) {
                        }
                        mainAct.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ApiInstance.userInteractionEnabled = true;
                            }
                        }, 200);
                    }
                    return false;
                }

            });
        }

        // Replaces the private thumb and track drawables and the minimum width; if any field is
        // missing, the steps after it are skipped and the switch keeps its default look for those
        // parts.
        try {
            java.lang.reflect.Field toggleDrawable = this.aSwitch.getClass().getDeclaredField("mThumbDrawable");
            toggleDrawable.setAccessible(true);
            String color = "green"; // default color
            // The screen's bar color chooses the thumb: "primary" tints the white drawable with
            // the color resolved from that name, and unknown names fall back to green.
            if (this.field.screen != null && this.field.screen.barColor != null && !this.field.screen.barColor.isEmpty()) { // adaptive colors
                color = this.field.screen.barColor;
            }
            switch (color) {
                case "primary":
                    Drawable d = getResources().getDrawable(R.drawable.td_toggle_switch_white);
                    d.setColorFilter(ColorUtils.colorForColorString(mainAct, color), PorterDuff.Mode.SRC_ATOP);
                    toggleDrawable.set(this.aSwitch, d);
                    break;
                case "purple":
                    toggleDrawable.set(this.aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_purple));
                    break;
                case "lightBlue":
                    toggleDrawable.set(this.aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_light_blue));
                    break;
                default:
                    toggleDrawable.set(this.aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_green));
                    break;
            }

            java.lang.reflect.Field trackDrawable = this.aSwitch.getClass().getDeclaredField("mTrackDrawable");
            trackDrawable.setAccessible(true);
            trackDrawable.set(this.aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_track));

            // Minimum width of the switch
            java.lang.reflect.Field minWidth = this.aSwitch.getClass().getDeclaredField("mSwitchMinWidth");
            minWidth.setAccessible(true);
            // Stored as a raw 30 px, not scaled by density.
            minWidth.set(this.aSwitch, 30);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        //Apply scaling here
        this.aSwitch.setScaleX(1.2f);
        this.aSwitch.setScaleY(1.2f);

        //Set the switch to not be focusable
        this.aSwitch.setFocusable(false);
        this.titleLabel.setFocusable(false);


        this.addView(this.aSwitch);


        // Outside automated testing the switch is hidden from accessibility and a cell click
        // toggles it; in automated testing the cell has no click listener, so the switch must be
        // used directly.
        if(!ApiInstance.isAutomatedTesting) {
            //Make it such that if the user touches "anywhere" below the label, the switch is toggled
            this.aSwitch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.setLabelFor(this.aSwitch.getId());

            // A click on the cell is forwarded to the switch
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    aSwitch.performClick();
                }
            });
        }
        this.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // Checked gives "Y": the option named "Y" becomes selected, all others are
                // deselected, and field.text holds the name, not the value.
                String firstLetter = isChecked ? "Y" : "N";
                for (FieldOption op : field.options) {
                    // Only the option named for the current state, "Y" or "N", is marked
                    // selected.
                    op.selected = op.name.equals(firstLetter);
                }

                field.text = firstLetter;
                // Screen readers hear the localized "selected" or "not selected" after each
                // change.
                String status = isChecked ? ApiInstance.activityHelper.getLocalizedString("selected") : ApiInstance.activityHelper.getLocalizedString("not selected");
                announceForAccessibility(status);
                if (listener != null)
                    listener.onCheckedChanged(b, isChecked);
            }
        });

        // The switch is checked only if an option named "Y" has a value equal to field.text, and
        // it stays unchecked otherwise. Because the listener is already set, this runs the
        // bookkeeping, which sets field.text to "Y".
        for (FieldOption opt : this.field.options) {
            if (opt.value.equals(this.field.text) && opt.name.equals("Y")) {
                this.aSwitch.setChecked(true);
                break;
            }
        }


        //Make the label use all the remaining space leftward.
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)this.titleLabel.getLayoutParams();
        // The label stretches from the left edge to the switch, which is why the switch id is set
        // before the layout params.
        labelParams.addRule(RelativeLayout.LEFT_OF, this.aSwitch.getId());
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addTopBorder();
        this.addBottomBorder();

        ViewCompat.setAccessibilityDelegate(this, new FormCellWithSwitchAccessibilityDelegate(this, titleLabel, aSwitch));
    }

    /**
     * Hides the separator lines above and below the cell, for a cell shown inside a panel that
     * draws its own frame.
     */
    public void removeBorders() {
        // Relies on the borders added in the constructor.
        this.topBorder.setVisibility(View.GONE);
        this.bottomBorder.setVisibility(View.GONE);
    }

    public void setChecked(boolean checked) {
        this.aSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return this.aSwitch.isChecked();
    }

    /**
     * Replaces any earlier listener; only one external listener is kept.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkListener) {
        this.listener = checkListener;
    }

    public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return this.listener;
    }

    /**
     * Sets the field title on the title label with the body font
     */
    private void updateTitleLabel() {
        if (this.titleLabel == null) {
            return;
        }

        SpannableStringBuilder build = new SpannableStringBuilder(this.field.title);
        CustomTypefaceSpan font = new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface());
        build.setSpan(font, 0, build.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.titleLabel.setText(build);
    }

    public boolean isOn() {
        return this.aSwitch.isChecked();
    }

    @Override
    public String getFieldValue() {
        // Returns the value of the option named for the current state, or "" if no such option
        // exists.
        String selected = this.isOn() ? "Y" : "N";

        for (FieldOption option : this.field.options) {
            if (option.name.equals(selected)) {
                return option.value;
            }
        }

        return "";
    }

    @Override
    public void setFieldValue(Object value) {
        // Non-strings and unknown values leave the switch untouched. A match checks the switch
        // only for an option named "Y", which fires the internal listener when the state changes;
        // for example, value "1" on the "Y" option leaves the switch checked and field.text set to
        // "Y".
        if (!(value instanceof String)) {
            return;
        }

        for (FieldOption option : this.field.options) {
            if (option.value.equals(value)) {
                boolean selected = option.name.equals("Y");
                this.aSwitch.setChecked(selected);
                option.selected = selected;
                this.field.text = option.name;
                break;
            }
        }
    }

    /**
     * Intentionally has no conditional behavior for this cell.
     */
    @Override
    public void conditionalFieldAction() {

    }
}
