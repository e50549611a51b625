/*
 * Renders a checkbox-style row with the title on the left, a square check button on the right, a
 * vertical separator, and top and bottom borders. It has two modes. In the plain mode a tap
 * toggles between the option named "Y" and the rest. In the family-history or includes-options
 * mode a tap opens a radio dialog, and the chosen option's text is shown under the title. State is
 * held in three places that are kept in step: field.text, each option's selected flag, and the
 * check button's selected state. getFieldValue reads the selected flags, and setFieldValue
 * rebuilds all three from a stored value. Clicks on the whole cell are forwarded to the check
 * button, and the cell is the only node accessibility services see.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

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
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FormCellWithCheck extends FormCellBase {


	/**
	 * Type identifier string for this cell kind.
	 */
	public static String TYPE = "cellWithCheck";
	private View checkButtonBorder;
    private boolean isFamilyHistory;
    private boolean hasOptions = false;


    /**
     * Layout params from the field are applied only when the parent is a ConstraintLayout; the
     * method reports true in every case.
     */
    public static boolean create(MainActivity act, ViewGroup rootView, Field _field, int index) {
        FormCellWithCheck formCell = new FormCellWithCheck(act, _field);
        UIFactory.Helpers.addToRootView(formCell, rootView, index);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(act, _field);
        }
        return true; // success
    }

	public FormCellWithCheck(MainActivity act, Field _field) {
		super(act, _field);

		// Family-history mode picks a relationship in a dialog, and the title gains a
		// "Relationship:" line.
		if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
		    isFamilyHistory = true;
        }

		// Includes-options mode also uses the dialog, but shows the raw option text under the
		// title.
		if (field.params.contains("TDFieldOptionIncludesOptions")) {
		    hasOptions = true;
        }

        // Margins are set before any child is added and may rewrite field.topMargin.
        setLayoutParams();

		// checkmark field is created first so can be used as anchor
        checkButton = new CheckButtonImageView(act);
        // The id is assigned before addTitleLabel so the label's LEFT_OF rule can reference it.
        checkButton.setId(R.id.cell_check_button);

		// title
		addTitleLabel();
		// With an empty title the label keeps no text, and in option modes the label gets no click
		// listener.
		if (!field.title.isEmpty()) {
			updateTitleLabel();
            if (isFamilyHistory || hasOptions) {
                // A listener makes the label consume its own taps, so in option modes tapping the
                // title does nothing instead of reaching the cell's forwarding listener.
                titleLabel.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // no-op
                            }
                        });
            }
		}
        // The button is a square with the cell's height on each side, stretched to the title's top
        // and bottom by the alignment rules below.
        int d = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height);
        LayoutParams params = new RelativeLayout.LayoutParams(d, d);
        checkButton.setBackgroundResource(R.drawable.gardafen_bg_text_field);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (titleLabel != null) {
            params.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
            // Content description is skipped under automated testing and is refreshed again after
            // the options dialog closes.
            if (!ApiInstance.isAutomatedTesting) {
                checkButton.setContentDescription(titleLabel.getText());
            }
        }
        checkButton.setLayoutParams(params);
        checkButton.setColorFilter(Color.BLACK);
        checkButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(checkButton);

        // vertical border to left of checkmark icon
        checkButtonBorder = new View(act);
        // One separator wide and one cell height tall, placed on the button's left edge.
        RelativeLayout.LayoutParams params2 = new LayoutParams(getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator),
                act.pixDimen(R.dimen.gardafen_cell_height));
        params2.addRule(RelativeLayout.ALIGN_LEFT, checkButton.getId());
        if (titleLabel != null) {
            params2.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params2.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
        }
        checkButtonBorder.setLayoutParams(params2);
        checkButtonBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(checkButtonBorder);

        // borders
        addTopBorder();
		addBottomBorder();

		//populate and set the states
        for (FieldOption option : _field.options) {
			//activate check if selected
			if (option.text.equals(_field.text)) {
                // The initial check appears only when the option whose text matches field.text is
                // named "Y"; otherwise the button starts unchecked with no image.
                if (option.name.equals("Y")) {
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                }
			}
		}

    // Option modes route taps to the dialog flow, and the plain mode toggles directly.
    if (isFamilyHistory || hasOptions) {
        checkButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButtonSelectionWithOptions();
                }
            });
    } else {
        checkButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButtonSelection();
                }
            });
    }

        // The button and label are hidden from accessibility so the cell is announced as one node,
        // with the delegate below supplying its state.
        checkButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        checkButton.setLabelFor(getId());
        checkButton.setFocusable(false);
        titleLabel.setFocusable(false);
        // Clicks anywhere on the cell run the check button's listener, so both modes work from a
        // whole-row tap.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkButton.callOnClick();
            }
        });

        ViewCompat.setAccessibilityDelegate(this, new FormCellWithCheckAccessibilityDelegate(this, titleLabel, checkButton));
	}


    protected void showOptions() {
        Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        String dialog_title = "";
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        if (isFamilyHistory) {
            // The family-history dialog title inserts the field title into a localized question.
            dialog_title = ApiInstance.activityHelper.getLocalizedString("Who has %s history in your family?", field.title);
            titleView.setText(dialog_title);
        } else if (hasOptions && field.placeholder != null && !field.placeholder.isEmpty()) {
            dialog_title = field.placeholder;
            // "%@" in the placeholder is replaced by the lowercased title; for example, "Pick your
            // %@" with title "Diabetes" becomes "Pick your diabetes".
            if (field.placeholder.contains("%@")) {
                dialog_title = dialog_title.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
            }
            titleView.setText(dialog_title);
        }


        TextView cancelView = dialog.findViewById(R.id.dialog_cancel);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
        for (final FieldOption fo : field.options) {

            // skip options without text
            if (fo.text.equals("")) continue;

            // Options with empty text are skipped above because that option stands for the
            // unchecked state that toggleButtonSelectionWithOptions selects.
            final RadioButton radioButton = Misc.createRadioButton(mainAct);
            radioButton.setText(ApiInstance.activityHelper.getLocalizedString(fo.text));
            radioButton.setTextColor(getResources().getColor(R.color.dialog_button_text));

            radioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pick stores the option's text in field.text, refreshes the title, checks
                    // the button, and leaves only this option selected before closing the dialog.
                    field.text = fo.text;
                    updateTitleLabel();
                    // set checked to true manually
                    radioButton.setChecked(true);
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);

                    for (FieldOption option : field.options) {
                        option.selected = false;
                    }
                    fo.selected = true;
                    mainAct.dismissOptionsDialog();
                }
            });
            radioGroup.addView(radioButton);

            // auto check the radio button
            if (fo.selected) {
                // Pre-checks the radio button of the option that is currently selected.
                radioButton.setChecked(true);
            }
        }

        // After the dialog closes with TalkBack on, the button's description is refreshed to the
        // new title text and focus events are sent so the change is read out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                    checkButton.setContentDescription(titleLabel.getText());
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * Checking happens only when a radio option is picked, so cancelling the dialog leaves the
     * cell unchecked. Unchecking clears field.text and selects every empty-text option, which
     * getFieldValue then reports.
     */
    protected void toggleButtonSelectionWithOptions() {
        if (!checkButton.isSelected()) {
            showOptions();
        } else {
            field.text = "";
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
            for (FieldOption option : field.options) {
                if (option.text.equals("")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }
            updateTitleLabel();
        }

    }

    protected void updateTitleLabel() {
        if (titleLabel == null) {
            return;
        }

        // The uppercased title gets the body typeface, and an optional second line is appended in
        // the light variant.
        SpannableStringBuilder builder = new SpannableStringBuilder(field.title.toUpperCase());
        builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // For example, title "Diabetes" with text "Mother" renders as "DIABETES" followed by a
        // line "Relationship: Mother", with both parts localized.
        if (!field.text.isEmpty() && isFamilyHistory) {
            int start = builder.length();
            String extra = "\n" + ApiInstance.activityHelper.getLocalizedString("Relationship") + ": " + ApiInstance.activityHelper.getLocalizedString(field.text);
            builder.append(extra);
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), start, start + extra.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!field.text.isEmpty() && hasOptions) {
            int start = builder.length();
            String extra = "\n" + field.text;
            builder.append(extra);
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), start, start + extra.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The label's base font becomes the subtitle font, while the spans above set the typeface
        // for each range.
        TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
        titleLabel.setText(builder);
    }

	protected void toggleButtonSelection() {

		// Checking selects the "Y" option and clears all others; unchecking does the reverse, so
		// every non-"Y" option becomes selected.
		if (! checkButton.isSelected()) {

			checkButton.setImageResource(R.drawable.icn_ok);
			checkButton.setSelected(true);

			for (FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = true;
				} else {
					option.selected = false;
				}
			}
            // The spoken announcement mirrors the new state using the localized "%s checked" or
            // "%s not checked" text.
            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s checked", field.title));
		}

		else {

			checkButton.setImageResource(android.R.color.transparent);
			checkButton.setSelected(false);

			for (FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = false;
				} else {
					option.selected = true;
				}
			}
            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s not checked", field.title));
		}
	}


    @Override
    public HashMap<String,Object> getFieldValue() {
        // Only the first selected option in list order is reported, because of the break below;
        // with none selected the map is empty.
        HashMap map = new HashMap<String,Object>();
        for (FieldOption fo : field.options) {
            if (fo.selected) {
                // For example, "condition_ids" becomes "conditions"; a name without "_ids" keeps
                // the same key, so the later put overwrites the field.name entry.
                String optionsKey = field.name.replace("_ids", "s");
                map.put(field.name, fo.value);
                // A bracketed value is split at its first comma into a two-element list; for
                // example, "[3,7]" gives ["3","7"], and "[1,2,3]" gives ["1","2,3"].
                if (fo.value.contains("[")) {
                    ArrayList arr = new ArrayList<>();
                    arr.add(fo.value.substring(1, fo.value.indexOf(",")));
                    arr.add(fo.value.substring(fo.value.indexOf(",") + 1, fo.value.length() - 1));
                    map.put(field.name, arr);
                }
                // Includes-options mode reports the value under the second key, while the other
                // modes report the option's display text there.
                if (field.params.contains("TDFieldOptionIncludesOptions")) {
                    map.put(optionsKey, fo.value);
                    if (fo.value.contains("[")) {
                        ArrayList arr = new ArrayList<>();
                        arr.add(fo.value.substring(1, fo.value.indexOf(",")));
                        arr.add(fo.value.substring(fo.value.indexOf(",") + 1, fo.value.length() - 1));
                        map.put(optionsKey, arr);
                    }
                } else {
                    map.put(optionsKey, fo.text);
                }
                break;
            }
        }

        return map;
    }

    @Override
    public void setFieldValue(Object data) {
        // Only a map entry under field.name is used; a missing value or a type other than a String
        // or ArrayList leaves the cell unchanged.
        if (!(data instanceof HashMap)) return;
        HashMap hmap = (HashMap)data;
        Object val = hmap.get(field.name);
        if (val == null) return;
        // A list is joined back into the bracketed form so it can equal an option value; for
        // example, ["3","7"] becomes "[3,7]", and non-String elements are dropped.
        if (val instanceof ArrayList) {
            ArrayList arr = (ArrayList)val;
            val = "[";
            for (int i = 0; i < arr.size(); i++) {
                Object o = arr.get(i);
                if (o instanceof String) {
                    val += (String)o;
                    if (i != arr.size() - 1) {
                        val += ",";
                    }
                }
            }

            val += "]";
        } else if (!(val instanceof String)) {
            return;
        }
        // The first option whose value matches wins; if none matches, nothing changes.
        for (FieldOption fo : field.options) {
            if (fo.value.equals(val)) {

                // set option text
                field.text = fo.text;

                // The title is rebuilt only in the modes that show the selected text under it.
                if (field.params.contains("TDFieldOptionIncludesOptions")  || field.params.contains("TDFieldOptionIsFamilyHistory")) {

                    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                        updateTitleLabel();
                    } else if (field.params.contains("TDFieldOptionIncludesOptions")) {
                        updateTitleLabel();
                     }
                }

                // The checked state follows field.text, and in plain mode it follows whether the
                // matched option is the "Y" option.
                boolean _selected = (isFamilyHistory || hasOptions) ? field.text.length() > 0 : fo.name.equals("Y");
                checkButton.setSelected(_selected);
                if (_selected) {
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                } else {
                    checkButton.setImageResource(android.R.color.transparent);
                    checkButton.setSelected(false);
                }
                // Selection is rebuilt from text, so every option whose text equals field.text is
                // marked, not only the matched one.
                for (FieldOption option : field.options) {
                    option.selected = field.text.equals(option.text);
                }
                break;
            }
        }
    }

    @Override
    public void conditionalFieldAction() {
	}

    @Override
    protected void setHighlighted(boolean isHighlighted) {
        super.setHighlighted(isHighlighted);
        int color = getBorderColor(isHighlighted);
        checkButtonBorder.setBackgroundColor(color);
    }
}
