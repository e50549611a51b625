/*
 * Shows a form field as a tappable cell: one label holds the uppercased title and an optional
 * subtitle, and a green dot on the right marks the item as active. The constructor works out the
 * active state from the field's options, builds the label, dot and borders, and installs an
 * accessibility delegate. Tapping the cell opens an options dialog with two radio buttons, whose
 * texts come from the option named "Y" and from the other options. A choice sets isActive, the
 * label's opacity, the dot and the options' selected flags, then passes the new option text to the
 * delegate.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSubtitleAccessibilityDelegate;

public final class FormCellWithSubtitle extends FormCellBase {
    public static String TYPE = "cellWithSubtitle";
    private ImageView greenDot;
    /**
     * Starts true and is cleared in the constructor only when an option whose value is "N" is
     * selected.
     */
    private boolean isActive = true;
    private final FormCellWithSubtitleAccessibilityDelegate accessibilityDelegate;

    /**
     * Adds the cell at the given index and applies field layout params only for a ConstraintLayout
     * root; the result is always true.
     */
    public static boolean create(MainActivity act, ViewGroup rootView, Field field, int index) {
        FormCellWithSubtitle cell = new FormCellWithSubtitle(act, field);
        UIFactory.Helpers.addToRootView(cell, rootView, index);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(act, field);
        }

        return true;
    }

    public FormCellWithSubtitle(MainActivity mainAct, Field field) {
        super(mainAct, field);
        for (FieldOption option : field.options) {
            if(option.value.equals("N") && option.selected) {
                // setActive runs here before accessibilityDelegate is assigned, which is why
                // setActive checks the delegate for null.
                this.setActive(false);
            }
        }
        // The title label must exist before updateTitleLabel runs, since that method returns early
        // while the label is null.
        this.setLayoutParams();
        this.addTitleLabel();
        this.updateTitleLabel();

        this.greenDot = new ImageView(mainAct);
        int dimension = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_dot_size);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(dimension, dimension);
        // A right margin equal to the dot size keeps the dot one dot-width in from the right edge.
        imageParams.rightMargin = dimension;
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.greenDot.setLayoutParams(imageParams);
        this.addView(this.greenDot);
        // Runs after the options loop so the dot matches the final active state.
        this.updateGreenDot();

        this.addTopBorder();
        this.addBottomBorder();

        this.setOnClickListener(view -> {
            // Taps do nothing while editing is disabled, so no dialog opens.
            if (!isEditStatusEnabled()) {
                return;
            }
            editStatus();
        });

        // The delegate receives the editable flag as it stands at construction; later changes
        // reach it through setActive.
        this.accessibilityDelegate = new FormCellWithSubtitleAccessibilityDelegate(this, this.titleLabel, isEditStatusEnabled());
        this.accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
    }

    private void setActive(boolean active) {
        this.isActive = active;

        if (accessibilityDelegate != null) {
            accessibilityDelegate.setShouldAnnounceActionDescription(isEditStatusEnabled());
        }
    }

    private boolean isEditStatusEnabled() {
        // Editing is allowed when active, or when the field is not marked as a medicine; an
        // inactive medicine (isActive false, params containing the medicine flag) gives false and
        // cannot be reopened from the cell.
        return isActive || !field.params.contains("TDFieldOptionIsMedicine");
    }

    private String getCurrentSelectedOption() {
        // Falls back to the localized "Unknown status" when no option is selected; if several are
        // selected, the last one's text wins.
        String currentOption = ApiInstance.activityHelper.getLocalizedString("Unknown status");
        for (FieldOption option : field.options) {
            if (option.selected) {
                currentOption = option.text;
            }
        }
        return currentOption;
    }

    private void updateGreenDot() {
        // The transparent resource hides the dot but keeps its space, so the label layout does not
        // shift.
        if(this.isActive && !this.field.title.isEmpty()) {
            this.greenDot.setImageResource(R.drawable.gardafen_circle_green);
        } else {
            this.greenDot.setImageResource(android.R.color.transparent);
        }
    }

    private void updateTitleLabel() {
        if (this.titleLabel == null) {
            return;
        }

        // Make the title uppercase, build a spannable string out of it
        SpannableStringBuilder build = new SpannableStringBuilder(this.field.title.toUpperCase());
        // Font for the title
        CustomTypefaceSpan font = new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface());
        build.setSpan(font, 0, build.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // If we have a subtitle, then process it
        if (!this.field.text.isEmpty()) {
            // Get the length of the current string
            int sublength = build.length();


            // Place the subtitle in a new line
            String newline = "\n" + this.field.text;

            // If the field title is empty, delete the \n
            if(sublength == 0) {
                // With an empty title the subtitle starts at index 0 with no leading break;
                // replace also removes any line breaks inside the subtitle text itself.
                newline = newline.replace("\n", "");
            }

            // Append subtitle
            build.append(newline);
            // Appended subtitle font
            CustomTypefaceSpan subfont = new CustomTypefaceSpan(TDFonts.formCellSubtitleFont().getTypeface());
            // The span covers only the appended part: title "ASPIRIN" (7) and text "2 mg" give
            // newline "\n2 mg" (5) and a span over 7 to 12.
            build.setSpan(subfont, sublength, sublength + newline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The cast needs the cell's layout params to be LinearLayout.LayoutParams, or it
            // throws ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getLayoutParams();
            //Convert to device pixels
            int defaultHeight = Math.round(40 * density);

            // A subtitle-only cell is fixed at 40 dp (80 px at density 2.0); a titled cell wraps
            // to fit both lines.
            if(this.field.title.isEmpty())
                params.height = defaultHeight;
            else
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The label is dimmed to half opacity when inactive or when there is no title, matching
        // the hidden dot.
        if (this.isActive && !this.field.title.isEmpty()) {
            titleLabel.setAlpha(1);
        } else {
            titleLabel.setAlpha(0.5f);
        }
        // Set fonts
        TDFont.setFont(this.titleLabel, TDFonts.formCellSubtitleFont());

        // Set the title
        this.titleLabel.setText(build);
    }



    private void editStatus() {
        // Cells without a title never open the dialog.
        if(this.field.title.isEmpty()) {
            return;
        }

        String optionYes = "";
        String optionNo = "";

        // The option named "Y" gives the yes text; any other name overwrites the no text, so the
        // last non-"Y" option wins.
        for (FieldOption option : this.field.options) {
            if (option.name.equals("Y")) {
                optionYes = option.text;
            } else {
                optionNo = option.text;
            }
        }

        // Both texts must be non-empty or no dialog is shown.
        if (optionYes.isEmpty() || optionNo.isEmpty())
            return;

        Dialog dial = this.mainAct.createOptionsDialog();
        dial.show();

        TextView diagTitle = dial.findViewById(R.id.dialog_title);
        String editTitle = editStatusTitle();
        diagTitle.setText(editTitle);

        TextView diagTitle2 = dial.findViewById(R.id.dialog_super_title);
        String editSuperTitle = editStatusSuperTitle();
        // A super title exists only for allergy or medicine fields; it is marked as a heading for
        // screen readers.
        if (diagTitle2 != null && editSuperTitle != null) {
            diagTitle2.setVisibility(View.VISIBLE);
            diagTitle2.setText(editSuperTitle);
            ViewCompat.setAccessibilityDelegate(diagTitle2, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setHeading(true);
                }
            });
        }

        TextView cancel = dial.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without changing any state.
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = dial.findViewById(R.id.dialog_radio_group);

        // The "No" choice is added first, in red text.
        RadioButton pastButton = Misc.createRadioButton(mainAct);
        pastButton.setText(optionNo);
        pastButton.setTextColor(getResources().getColor(R.color.radio_button_red));
        radioGroup.addView(pastButton);


        RadioButton activeButton = Misc.createRadioButton(mainAct);
        activeButton.setText(optionYes);
        activeButton.setTextColor(getResources().getColor(R.color.dialog_button_text));
        radioGroup.addView(activeButton);

        // With TalkBack, a choice takes effect only through the OK button, which becomes visible
        // once a radio is checked; without it, tapping a radio applies the choice at once.
        if (ApiInstance.isTalkbackEnabled()) {
            TextView diagOKButton = dial.findViewById(R.id.dialog_ok);

            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId != -1) {
                    diagOKButton.setVisibility(View.VISIBLE);
                } else {
                    diagOKButton.setVisibility(View.GONE);
                }
            });

            diagOKButton.setOnClickListener(v -> {
                // Any state other than the past button being checked, including no check, applies
                // the active choice.
                if (pastButton.isChecked()) {
                    pastButtonClicked();
                } else {
                    activeButtonClicked();
                }
                mainAct.dismissOptionsDialog();
            });
        } else {
            pastButton.setOnClickListener(v -> pastButtonClicked());
            activeButton.setOnClickListener(v -> activeButtonClicked());
        }

        // Pre-checking happens after the listeners are set: with TalkBack this fires the
        // checked-change listener and reveals OK, while the click listeners are not triggered, so
        // nothing is applied.
        if(this.isActive){
            activeButton.setChecked(true);
        } else {
            pastButton.setChecked(true);
        }
    }

    private void pastButtonClicked() {
        // setActive also refreshes the delegate's announce flag, because an inactive medicine is
        // no longer editable.
        setActive(false);
        updateTitleLabel();
        updateGreenDot();
        mainAct.dismissOptionsDialog();

        // Only options named "Y" and "N" change; the delegate then gets the text of the last
        // selected option.
        for (FieldOption option : this.field.options) {
            if (option.name.equals("Y")) {
                option.selected = false;
            }
            if (option.name.equals("N")) {
                option.selected = true;
            }
        }
        accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
    }

    private void activeButtonClicked() {
        isActive = true;
        updateTitleLabel();
        updateGreenDot();
        mainAct.dismissOptionsDialog();

        for (FieldOption option : this.field.options) {
            if (option.name.equals("Y")) {
                option.selected = true;
            }
            if (option.name.equals("N")) {
                option.selected = false;
            }
        }
        accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
    }

    /**
     * Get the super title of the edit status view
     * @return The text super title, or null if there is none
     */
    private String editStatusSuperTitle() {
        // Null means no super title, and editStatus then leaves that view as it is.
        String superTitle = null;

        if (this.field.params.contains("TDFieldOptionIsAllergy")) {
            superTitle = ApiInstance.activityHelper.getLocalizedString("Update Allergy");
        } else if (this.field.params.contains("TDFieldOptionIsMedicine")) {
            superTitle = ApiInstance.activityHelper.getLocalizedString("Update Medication");
        }
        return superTitle;
    }
    /**
     * Get the title of the edit status view
     */
    private String editStatusTitle() {
        String rtn = "";

        // Title "Peanut" with text "Hives" gives "Peanut\nReaction: Hives".
        if (this.field.params.contains("TDFieldOptionIsAllergy")) {
            String reaction = ApiInstance.activityHelper.getLocalizedString("Reaction");
            rtn = this.field.title + "\n" + reaction + ": " + this.field.text;
        } else {
            String quantity = ApiInstance.activityHelper.getLocalizedString("Quantity");
            String frequency = ApiInstance.activityHelper.getLocalizedString("Frequency");

            String txt = this.field.text;
            // "1 tablet, daily" gives quantity "1 tablet" and frequency "daily"; parts after the
            // second are ignored, and with fewer than two parts the title stays empty.
            String [] splt = txt.split(", ");
            if(splt.length > 1)
                rtn = this.field.title + "\n" + quantity + ": " + splt[0] + "\n" + frequency + ": " + splt[1];
        }

        return rtn;
    }

    @Override
    public Object getFieldValue() {
        // Treatment fields with an action report the action's data instead of an option value.
        if (this.field.params.contains("TDFieldOptionIsTreatment") && this.field.action != null) {
            return this.field.action.data;
        }

        // Returns the first selected option's value, or "Y" when none is selected.
        for (FieldOption option : this.field.options) {
            if (option.selected) {
                return option.value;
            }
        }

        return "Y";
    }

    /**
     * Incoming values are ignored; the state changes only through the dialog.
     */
    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void conditionalFieldAction() {

    }
}
