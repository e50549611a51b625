/*
 * Builds a vertical form field from a Field: an optional title, an optional divider, then one
 * checkbox button per field option, and it reads and writes the checked states as the field's
 * value. The constructor links the field to this container and each option to its button.
 * getFieldValue, setCheckOnForOptionName, setErrorStatus and didSelectCheckbox reach the buttons
 * through those option links, while isValid, allSelected and onConfigurationChanged walk the
 * optionFields map. The value's shape depends on field params: a list of checked option texts, a
 * nested agreement map, or a map of option name to Y/N or YES/NO.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormCheckboxContainer extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "formCheckboxContainer";
    /**
     * Maps each option name to its button, filled in setFieldOptions; a repeated option name keeps
     * only the later button here, while each option's own view link still points to its button.
     */
    public Map<String, CheckBoxFieldButton> optionFields;
    IFieldControllerActions controller;
    MainActivity activity;
    private FormTextLabelTextView labelView;
    private Field field;
    /**
     * Reassigned on every pass of the option loop, so after construction it holds the last
     * option's button, or null when the field has no options; the agreement forms of getFieldValue
     * and setFieldValue read this one button.
     */
    private CheckBoxFieldButton checkbox;

    public FormCheckboxContainer(MainActivity activity, Field f, IFieldControllerActions controller) {
        super(activity);

        this.optionFields = new HashMap<>();
        this.activity = activity;
        this.field = f;
        this.controller = controller;
        // The agreement branch of getFieldValue checks field.view to find this container, so the
        // link must be set before any value is read.
        this.field.view = this;

        this.setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title appears only when non-empty and not hidden by params; otherwise labelView
        // stays null, which onConfigurationChanged checks. setTextSize runs after labelView exists
        // because it styles that view.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            labelView = new FormTextLabelTextView(activity);
            labelView.setText(field.title);
            setTextSize();
            labelView.setTextColor(ColorUtils.colorForColorString(activity, "darkGray"));
            addView(labelView);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_title_bottom_margin);
            labelView.setLayoutParams(labelParams);
        }

        // When dividers also separate items, this top divider takes their vertical margin so the
        // spacing matches; otherwise it takes the bottom margin.
        if (field.params.contains("TDFieldOptionHasBottomDivider")) {
            int margin;
            if (field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
                margin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
            } else {
                margin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_bottom_margin);
            }
            addView(createDivider(margin));
        }

        // Options are added after the title and divider so they sit below them in the vertical
        // layout.
        setFieldOptions();

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Returns whatever the helper reports for adding the view at insertAt; layout params are
     * applied even if that result is false.
     */
    public static boolean create(MainActivity activity, ViewGroup parentView, Field field, int insertAt, IFieldControllerActions controller) {
        FormCheckboxContainer view = new FormCheckboxContainer(activity, field, controller);
        boolean result = UIFactory.Helpers.addFieldWithParams(activity, parentView, insertAt, view, field);
        UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        return result;
    }

    CheckBoxFieldButton createOptionView(FieldOption option) {
        return new CheckBoxFieldButton(this, this.activity, this.controller, option, CheckBoxFieldButton.Mode.MODE_CHECKBOX);
    }

    void setFieldOptions() {

        for (FieldOption o : this.field.options) {
            this.checkbox = createOptionView(o);
            addView(this.checkbox);
            o.view = this.checkbox;

            optionFields.put(o.name, this.checkbox);

            this.checkbox.setLabels();

            // Dividers follow every option, including the last, when the option's field asks for
            // them between items.
            setFiledOptionItemSeparator(o);
        }
    }

    protected void setFiledOptionItemSeparator(FieldOption fieldOption) {
        if (fieldOption.field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
            addView(createDivider(margin));
        }
    }

    private void setTextSize() {
        TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
    }

    /**
     * Example: options "a" checked and "b" unchecked give {a=Y, b=N}, or {a=YES, b=NO} with
     * ReturnFullBool. The two earlier branches return other shapes and take precedence in the
     * order shown.
     */
    public Object getFieldValue() {
        Map<String, Object> map = new HashMap<>();

        // Collects option.text, not option.name, for each checked option; options whose view is
        // not a checkbox button are skipped.
        if (field.params.contains("TDFieldOptionReturnArray")) {
            List<String> list = new ArrayList<>();

            for (FieldOption option : field.options) {
                if (option.view instanceof CheckBoxFieldButton) {
                    if (((CheckBoxFieldButton) option.view).isChecked()) {
                        list.add(option.text);
                    }
                }
            }

            return list;
        }

        // Example: an agreement_id of 12 with the last button checked returns
        // {fieldName={agreement_id="12", accepted=true}}; the id is turned into a string by
        // concatenation.
        if (this.field.params.contains("TDFieldOptionIsAgreement")
                && this.field.view instanceof FormCheckboxContainer && this.field.action != null && this.field.action.data != null) {
            Map<String, Object> m2 = new HashMap();

            m2.put("agreement_id", "" + field.action.data.optInt("agreement_id"));
            m2.put("accepted", ((FormCheckboxContainer) this.field.view).checkbox.isChecked());

            Map<String, Object> m3 = new HashMap();

            m3.put(this.field.name, m2);

            return m3;
        }

        for (FieldOption option : field.options) {
            String checkValue = this.field.params.contains("TDFieldOptionReturnFullBool") ? "NO" : "N";

            if (((CheckBoxFieldButton) option.view).isChecked()) {
                checkValue = this.field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y";
            }

            map.put(option.name, checkValue);
        }

        return map;
    }

    @Override
    public void setFieldValue(Object fieldValue) {
        // Only a HashMap is read; any other value changes nothing. A string value checks its
        // option only when it equals the marker the current params use, so "YES" without
        // ReturnFullBool unchecks it. A nested map checks only when its "accepted" entry is a
        // Boolean true.
        if (fieldValue instanceof HashMap<?, ?>) {
            HashMap<?, ?> fieldValues = (HashMap<?, ?>)fieldValue;

            for (Object key : fieldValues.keySet()) {
                if (key instanceof String) {
                    boolean optionChecked = false;

                    String name = (String)key;
                    Object optionValue = fieldValues.get(name);

                    if (optionValue instanceof String) {
                        String match = field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y";
                        optionChecked = optionValue.equals(match);
                    } else if (optionValue instanceof HashMap<?, ?>) {
                        Object accepted = ((HashMap<?, ?>)optionValue).get("accepted");

                        if (accepted instanceof Boolean) {
                            optionChecked = (Boolean)accepted;
                        }
                    }

                    // A nested map keyed by the field name sets the agreement checkbox; other keys
                    // that match no option name change nothing.
                    if (optionValue instanceof HashMap<?, ?> && name.equals(field.name) && checkbox != null) {
                        checkbox.setChecked(optionChecked);
                    } else {
                        setCheckOnForOptionName(optionChecked, name);
                    }
                }
            }
        }
    }

    public void conditionalFieldAction() {}

    /**
     * Marks only the option buttons whose own isValid fails.
     */
    public void setErrorStatus() {

        for (FieldOption f : this.field.options) {
            CheckBoxFieldButton v = (CheckBoxFieldButton)f.view;

            if (!v.isValid()) {
                v.setErrorStatus();
            }
        }
    }

    /**
     * Every option with a matching name is set, so repeated names all change together; no match
     * changes nothing.
     */
    public void setCheckOnForOptionName(boolean isChecked, String optionName) {
        for (FieldOption f : field.options) {
            if (f.name.equals(optionName)) {
                if (f.view instanceof CheckBoxFieldButton) {
                    ((CheckBoxFieldButton)f.view).setChecked(isChecked);
                }
            }
        }
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_bottom_padding);
    }

    public Field getField() {
        return field;
    }

    public CheckBoxFieldButton getCheckbox() {
        return checkbox;
    }

    /**
     * True as soon as one button is checked; false when none is checked or there are no options.
     */
    public boolean isValid() {
        for (String option : this.optionFields.keySet()) {
            CheckBoxFieldButton cb = this.optionFields.get(option);

            if (cb.isChecked()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when every button passes its own isValid, and also true when there are no options.
     */
    public boolean allSelected() {
        for (String option : this.optionFields.keySet()) {
            CheckBoxFieldButton cb = this.optionFields.get(option);

            if (!cb.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Restyles the title only when it was created, then lets each button restyle itself.
     */
    public void onConfigurationChanged() {
        if (this.labelView != null) {
            setTextSize();
        }

        for (String option : this.optionFields.keySet()) {
            CheckBoxFieldButton cb = this.optionFields.get(option);
            cb.onConfigurationChanged();
        }
    }

    /**
     * Layout params are reapplied on every attach, not only when create first adds the view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UIFactory.Helpers.applyFieldLayoutParams(this.activity, this.field);
    }

    /**
     * Any selection clears the error state on every option button that shows one, not only on the
     * sender.
     */
    public void didSelectCheckbox(CheckBoxFieldButton senderButton) {

        for (FieldOption f : field.options) {
            if (f.view instanceof CheckBoxFieldButton) {
                CheckBoxFieldButton cb = (CheckBoxFieldButton)f.view;

                if (cb.isErrorShowing()) {
                    cb.dismissErrorStatus();
                }
            }
        }
    }

    /**
     * Builds a full-width line of separator height with the given bottom margin, kept out of
     * accessibility and focus so screen readers and keyboard navigation skip it.
     */
    private View createDivider(int bottomMargin) {
        View divider = new View(activity);
        int height = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.bottomMargin = bottomMargin;
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        divider.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.setFocusable(false);

        return divider;
    }
}
