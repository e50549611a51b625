/*
 * A form cell whose check button reveals a growing list of text rows, which is read back as one
 * pipe-separated string. Checking the cell adds the first row, and unchecking removes every row.
 * An "Add new" label appends rows, and each row gets a "Remove" label once there are two or more.
 * Rows are stacked by hand: each row's top margin is the sum of the measured heights of the rows
 * above it plus padding, so every add and remove must keep those margins and `addedFields` in
 * step. With the family-history option, each row is paired with a relationship dropdown, and each
 * entry is stored as "value/relationship".
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckMultipleAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

@SuppressLint({ "ViewConstructor" })
public final class FormCellWithCheckMultiple extends FormCellWithCheck {
    // Letter spacing shared by the row labels, the relationship labels and the remove buttons.
    final static float SUB_LABEL_LETTER_SPACING = 0.01f;
    public static String TYPE = "cellWithCheckMultiple";

    // Right margin for the add button; resolved once in the constructor from a dimension resource.
    private int horizontalMargin = 0;

    // Separator drawn under the add button; it is shown only while rows exist and only when the
    // field has the "TDFieldOptionIsLast" param.
    private View lastViewBorder;

    private FormTextLabel addButton;
    // Rows in display order; index 0 is the top row. The top-margin arithmetic and the
    // remove-button rules both read this list, so it must match the rows actually attached as
    // children.
    private List<FormTextFieldContainer> addedFields = new ArrayList<>();
    private int innerSideMargin = 0;

    // Passed to each response row; relationship dropdowns get null instead.
    private BaseViewController controller;

    public FormCellWithCheckMultiple(MainActivity activity, BaseViewController controller, Field _field) {
        super(activity, _field);

        this.controller = controller;

        horizontalMargin = activity.pixDimen(R.dimen.gardafen_general_horizontal_margin);

        innerSideMargin = activity.pixDimen(R.dimen.gardafen_cell_inner_side_margin);

        String title = ApiInstance.activityHelper.getLocalizedString("Add new");

        // The add button is itself a text-label field, and clicking it runs `addResponseField`.
        // Its accessibility label joins the button title and the cell title, for example "Add new
        // Allergies".
        Field addNewFieldData = new Field();
        addNewFieldData.params.add("TDFieldOptionBold");
        addNewFieldData.params.add("TDFieldOptionAdjustIcon");
        addNewFieldData.name = "addNewResponse";
        addNewFieldData.title = title;
        addNewFieldData.accessibilityLabel = createAccessibilityText(title, _field.title);
        addNewFieldData.type = "text";
        addNewFieldData.color = "green";
        addNewFieldData.image = "icn-add-white";
        addNewFieldData.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field _field) {
                addResponseField();
            }
        };
        addButton = new FormTextLabel(activity, addNewFieldData);

        // Hidden until at least one row exists; `handleAddNewButton` shows it and places it below
        // the last row.
        addButton.setVisibility(GONE);
        addView(addButton);
        // Must run after `addButton` is attached, because it gives the button the id that the
        // border's BELOW rule uses.
        addLastViewBorder();
        // Builds rows from the stored pipe-separated text; the text is then cleared, so later
        // values come only from the rows through `getFieldValue`.
        setUpResponseFields(_field.text);
        _field.text = "";

        updateTitleLabel();
        // The cell is exposed as one accessibility node: the check button and title are hidden
        // from accessibility and given to the delegate, which describes them for the whole cell.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        checkButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this,new FormCellWithCheckMultipleAccessibilityDelegate(this,titleLabel, checkButton));
    }

    // Builds the cell and attaches it at `_childIndex`. Layout params are applied only when the
    // parent is a ConstraintLayout. Always returns true.
    public static boolean create(
            MainActivity _mainAct, ViewGroup _viewGroup, Field _field, int _childIndex,
            BaseViewController _viewCtrl
    ) {
        FormCellWithCheckMultiple fc = new FormCellWithCheckMultiple(_mainAct, _viewCtrl, _field);
        UIFactory.Helpers.addToRootView(fc, _viewGroup, _childIndex);

        if (_viewGroup instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(_mainAct, _field);
        }

        return true;
    }

    // Creates the separator below the add button. It starts INVISIBLE rather than GONE, so its
    // space is kept.
    private void addLastViewBorder() {
        // Set ID so that the border can be placed below the add button
        addButton.setId(R.id.cell_multi_add_button_key);

        lastViewBorder = new View(mainAct);

        RelativeLayout.LayoutParams lpLastViewBorder = new RelativeLayout.LayoutParams(
                                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                    getResources().getDimensionPixelOffset(
                                                                                            R.dimen.gardafen_general_separator));
        lpLastViewBorder.addRule(RelativeLayout.BELOW, addButton.getId());
        lastViewBorder.setLayoutParams(lpLastViewBorder);

        lastViewBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        lastViewBorder.setVisibility(INVISIBLE);

        addView(lastViewBorder);
    }

    // Appends an empty row, focuses it and opens the keyboard. If any existing row or relationship
    // field fails validation, nothing is added and the failing fields are marked with errors by
    // `isValid`.
    private void addResponseField() {
        boolean invalid_fields_exists = !isValid();

        // Stop here! Don't add a new field when an invalid one is present.
        if (invalid_fields_exists) {
            return;
        }

        // Show remove buttons when adding a second field
        if (addedFields.size() == 1) {
            removeButtonForField(addedFields.get(0));
        }

        // The current row count is the new row's position, which is used to number the
        // relationship field for accessibility.
        FormTextFieldContainer newField = addResponseFieldWithValue("", addedFields.size());
        // Focus the added field and open the keyboard
        newField.editTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(newField.editTextView, InputMethodManager.SHOW_IMPLICIT);

        // Moves the add button below the new last row.
        handleAddNewButton();
    }

    // Shows the remove button for a row, creating it on the first call. The button is stored in
    // the row's tag under `cell_multi_remove_button_key`, so later calls only make it visible
    // again. A new button sits right-aligned in a RelativeLayout placed as the row's first child.
    // The row's label is moved into the same container, so the label and the button share one line
    // above the input.
    private void removeButtonForField(FormTextFieldContainer _inputField) {
        if (_inputField.getTag(R.id.cell_multi_remove_button_key) != null) {
            ((View) _inputField.getTag(R.id.cell_multi_remove_button_key)).setVisibility(VISIBLE);
        } else {
            String title = ApiInstance.activityHelper.getLocalizedString("Remove");

            Field removeField = new Field();
            removeField.params.add("TDFieldOptionBold");
            removeField.params.add("TDFieldOptionAdjustIcon");
            removeField.name = "remove_field";
            removeField.title = title;
            // Uses the row's text at creation time. For example, "Remove" with the text "Peanuts"
            // gives "Remove Peanuts".
            removeField.accessibilityLabel = createAccessibilityText(title, _inputField.text);
            removeField.type = "text";
            removeField.color = "red";
            removeField.image = "icn-close-white";
            removeField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field _field) {
                    removeResponseField(_inputField);
                }
            };

            FormTextLabel removeButton = new FormTextLabel(mainAct, removeField);
            TDFont.setFont(removeButton.label, TDFonts.boldFontLocked());
            removeButton.label.setLetterSpacing(SUB_LABEL_LETTER_SPACING);

            RelativeLayout removeButtonContainer = new RelativeLayout(mainAct);
            removeButtonContainer.setId(R.id.gardafen_cell_multiple_relative_layout);
            removeButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            removeButton.setLayoutParams(lp);
            removeButtonContainer.addView(removeButton);

            _inputField.addView(removeButtonContainer, 0);
            _inputField.setTag(R.id.cell_multi_remove_button_key, removeButton);

            // Screen readers reach the remove button after the row it belongs to.
            AccessibilityUtils.onInitializeAccessibilityNodeInfo(removeButton, (v, info) -> {
                info.setTraversalAfter(_inputField);

                return Unit.INSTANCE;
            });

            // Move the label view into the new container view next to the remove button
            if (_inputField.labelView != null) {
                _inputField.removeView(_inputField.labelView);
                removeButtonContainer.addView(_inputField.labelView);
            }
        }
    }

    // Detaches a row and its relationship field and drops it from `addedFields`. Rows below it are
    // moved up by its height. Once only one row remains, that row's remove button is hidden.
    private void removeResponseField(FormTextFieldContainer _inputField) {
        // Hide keyboard before removing a view that may have focus
        Misc.hideSoftKeyboard(mainAct);

        int index = indexOfChild(_inputField);

        // This prevents trying to remove a view that is not owned by the root view.
        if (index != -1) {
            // True when the row is the last child of the cell; only then can the margin shift be
            // skipped.
            boolean is_last_field = getChildCount() - index == 1;

            // Move all the fields below _inputField up. Only apply margins when _inputField is not last in the list.
            if (!is_last_field) {
                for (int i = index + 1; i < getChildCount(); i++) {
                    View view = getChildAt(i);

                    if (view != addButton && view != lastViewBorder) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        // Calculate the correct space that should be between fields without the removing field
                        int height = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding) + _inputField.getMeasuredHeight();

                        lp.topMargin = lp.topMargin - height;
                    }
                }
            }

            removeView(_inputField);
            removeFamilyField(_inputField);

            // Set focus to add button so that the user stays inside the cell
            addButton.requestFocus();
        }

        // Runs even when the row was not a child, so the list cannot keep a row that was detached
        // elsewhere.
        if (addedFields.contains(_inputField)) {
            addedFields.remove(_inputField);
        }

        // If there is only one field left, remove the remove button
        if (addedFields.size() == 1) {
            FormTextLabel removeButton = (FormTextLabel) addedFields.get(0).getTag(R.id.cell_multi_remove_button_key);
            if (removeButton != null) {
                removeButton.setVisibility(GONE);
            }
        }
    }

    // Detaches the relationship dropdown tagged on a row, if there is one and it is still a child
    // of this cell.
    private void removeFamilyField(final FormTextFieldContainer _inputField) {
        Object fam_rel_field_in_tag = _inputField.getTag(R.id.cell_multi_family_field_key);
        if (fam_rel_field_in_tag != null) {
            if (fam_rel_field_in_tag instanceof FormTextFieldContainer) {
                FormTextFieldContainer famField = (FormTextFieldContainer) fam_rel_field_in_tag;
                if (indexOfChild(famField) != -1) {
                    removeView(famField);
                }
            }
        }
    }

    // Checks every row and every paired relationship field without stopping at the first failure,
    // so each invalid field gets its error state in one pass. With no rows, the result is true.
    public boolean isValid() {
        boolean checkBoxIsSelected = checkButton.isSelected();
        boolean is_valid = true;
        for (FormTextFieldContainer _inputField : addedFields) {
            if (!_inputField.isValid()) {
                _inputField.setErrorStatus();
                is_valid = false;
            }

            Object famField = _inputField.getTag(R.id.cell_multi_family_field_key);

            if (famField != null) {
                if (famField instanceof FormTextFieldContainer) {
                    FormTextFieldContainer ifc = (FormTextFieldContainer) famField;
                    if (!ifc.isValid()) {
                        ifc.setErrorStatus();
                        is_valid = false;
                    }
                }
            }
        } // for

        return is_valid;
    }

    // Turns stored text into rows and marks the cell as checked. Empty text leaves the cell
    // unchecked with no rows. For example, "a|b" gives two rows, "a" and "b"; the regex escapes
    // the pipe because "|" alone means alternation.
    private void setUpResponseFields(String responseValue) {
        if (responseValue.isEmpty()) {
            return;
        }

        checkButton.setSelected(true);
        checkButton.setImageResource(R.drawable.icn_ok);

        String[] responseFieldValues = responseValue.split("\\|");

        for (int valueIndex = 0; valueIndex < responseFieldValues.length; valueIndex++) {
            String inputValue = responseFieldValues[valueIndex];
            addResponseFieldWithValue(inputValue, valueIndex);
        }

        handleAddNewButton();

        // Rows added here get remove buttons from `addResponseFieldWithValue` once a second row
        // exists; the first row is handled again here for the case of several stored values.
        if (addedFields.size() > 1) {
            removeButtonForField(addedFields.get(0));
        }
    }

    // Shows or hides the add button and the separator to match the row count. When rows exist, the
    // newest row gets the id `cell_multi_row_last`, and the add button's BELOW rule anchors to it,
    // right-aligned with bottom padding.
    private void handleAddNewButton() {
        if (this.addedFields.size() == 0) {
            addButton.setVisibility(GONE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(INVISIBLE);
            }
            return;
        } else {
            addButton.setVisibility(VISIBLE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(VISIBLE);
            }
        }

        // `addedFields` is non-empty here because the empty case returned above.
        View lastField = addedFields.get(addedFields.size() - 1);
        lastField.setId(R.id.cell_multi_row_last);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addButton.getLayoutParams();

        lp.rightMargin = horizontalMargin;

        lp.bottomMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);

        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, lastField.getId());
    }

    /**
     * This method adds a new field to the current list of added fields from a value.
     *
     * @param value    initial value of the field
     * @param position index of the field in the list
     */
    private FormTextFieldContainer addResponseFieldWithValue(String value, int position) {
        // With the family-history option, a stored entry "x/y" becomes row value "x" and
        // relationship "y". An entry without "/" becomes an empty row value with that text as the
        // relationship. This matches the "value/relationship" order written by `getFieldValue`.
        String familyRelationshipValue = "";

        // Handle Family History relationship + field (e.g. mom/cancer) by breaking up "value"
        if (field.params.contains("TDFieldOptionIsFamilyHistory") && !value.isEmpty()) {
            String[] valueSplit = value.split("\\/");

            if (valueSplit.length == 2) {
                value = valueSplit[0];
                familyRelationshipValue = valueSplit[1];
            } else if (valueSplit.length == 1) {
                value = "";
                familyRelationshipValue = valueSplit[0];
            }
        }

        FormTextFieldContainer inputField = new FormTextFieldContainer(mainAct, controller, value, field.placeholder);
        setRegularFontLocked(inputField.labelView);
        inputField.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        inputField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            // The row takes two thirds of the width, and the relationship dropdown next to it
            // takes one third.
            inputField.field.params.add("TDFieldOptionTwoThirdsSize");
        }

        // A second row gives the first one its remove button too; the first row is measured again
        // so that this row's top margin counts the button.
        if (addedFields.size() == 1) {
            removeButtonForField(addedFields.get(0));
            addedFields.get(0).measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Initialize this field's top margin. Use the text field bottom padding dimension as the first margin to
        // account for the add button. Follow up using all added field heights below.
        int inputFieldTopMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);

        // For example, with 24px padding and existing rows measured at 100px and 80px, the new
        // row's top margin is 24 + (100 + 24) + (80 + 24) = 252px.
        if (addedFields.size() > 0) {
            for (View dynamicInputField : addedFields) {
                inputFieldTopMargin += dynamicInputField.getMeasuredHeight() + mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
            }
        }

        // Add the new field before the add button
        addView(inputField, indexOfChild(addButton));

        // Inserted directly before its row, so it stays next to that row when later children are
        // shifted or removed.
        FormTextFieldContainer familyRelationshipInputField = null;

        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            familyRelationshipInputField = familyTextFieldWithValue(familyRelationshipValue, position);
            familyRelationshipInputField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            addView(familyRelationshipInputField, indexOfChild(inputField));
            RelativeLayout.LayoutParams famFieldParams = (RelativeLayout.LayoutParams) familyRelationshipInputField.getLayoutParams();
            // Shares the row's top margin and sits at the left, while the row is right-aligned, so
            // the two appear side by side.
            famFieldParams.topMargin = inputFieldTopMargin;
            famFieldParams.leftMargin = innerSideMargin;

            if (bottomBorder != null) {
                famFieldParams.addRule(BELOW, bottomBorder.getId());
            }
            // The tag links the row to its dropdown for validation, removal and `getFieldValue`.
            inputField.setTag(R.id.cell_multi_family_field_key, familyRelationshipInputField);
        }

        RelativeLayout.LayoutParams inputFieldParams = (RelativeLayout.LayoutParams) inputField.getLayoutParams();
        inputFieldParams.topMargin = inputFieldTopMargin;
        inputFieldParams.rightMargin = innerSideMargin;
        if (bottomBorder != null) {
            inputFieldParams.addRule(BELOW, bottomBorder.getId());
        }
        if (familyRelationshipInputField != null) {
            inputFieldParams.addRule(ALIGN_PARENT_RIGHT);
        }

        // Show remove buttons when adding a new field to the place where the add button currently is placed
        if (addedFields.size() != 0) {
            removeButtonForField(inputField);
        }

        // Call measure to find the view's height, so that the "addedFields" entry
        // does not have a 0 height before the layout pass.
        inputField.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The keyboard's action key shows Done instead of moving to the next field.
        inputField.editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Added to the list last, so the margin loop above does not count the new row itself.
        addedFields.add(inputField);

        return inputField;
    }

    // Joins the two parts with one space; a null value prints as "null".
    private String createAccessibilityText(String title, String value) {
        return String.format("%s %s", title, value);
    }

    // Used for row labels and relationship labels: a fixed regular font, shared letter spacing and
    // a single line.
    static void setRegularFontLocked(TextView _textView) {
        TDFont.setFont(_textView, TDFonts.regularFontLocked());
        _textView.setLetterSpacing(FormCellWithCheckMultiple.SUB_LABEL_LETTER_SPACING);
        // Keep the text to a single line
        _textView.setLines(1);
    }

    // Builds a relationship dropdown whose options come from the parent field's options. Each
    // option shows the localized text and keeps the unlocalized text as its value. The local
    // `field` shadows the member, so `this.field` below means the parent field.
    private FormTextFieldContainer familyTextFieldWithValue(String value, int position) {
        Field field = new Field();
        field.name = "additionalRelationship";
        field.type = "formTextField";
        field.title = ApiInstance.activityHelper.getLocalizedString("Relationship");
        field.params.add("TDFieldOptionThirdSize");

        // Localization
        for (int i = 0; i < this.field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = ApiInstance.activityHelper.getLocalizedString(this.field.options.get(i).text);
            option.value = this.field.options.get(i).text;
            field.options.add(option);
        }

        FormTextFieldContainer familyTextField = new FormTextFieldContainer(mainAct, null, field);
        setRegularFontLocked(familyTextField.labelView);
        familyTextField.labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        //Formatting adjustments
        if (familyTextField.downArrow != null && familyTextField.statusContainer != null && familyTextField.dropDown != null
                && familyTextField.errorView != null) {
            FrameLayout.LayoutParams downArrowLayoutParams = (FrameLayout.LayoutParams) familyTextField.downArrow.getLayoutParams();
            int leftMarginToRemove = downArrowLayoutParams.leftMargin;
            downArrowLayoutParams.leftMargin = 0;

            FrameLayout.LayoutParams errorLayoutParams = (FrameLayout.LayoutParams) familyTextField.errorView.getLayoutParams();
            errorLayoutParams.leftMargin -= leftMarginToRemove;

            LinearLayout.LayoutParams statusContainerLayoutParams = (LinearLayout.LayoutParams) familyTextField.statusContainer.getLayoutParams();
            statusContainerLayoutParams.width -= leftMarginToRemove;

            familyTextField.dropDown.setPadding(0, 0, 0, 0);
        }


        // Set field's initial value.
        for (int i = 0; i < this.field.options.size(); i++) {
            if (this.field.options.get(i).text.equals(value)) {
                familyTextField.setDropdownSelection(i);
                break;
            }
        }

        AccessibilityDelegateCompat accessibilityDelegate = ViewCompat.getAccessibilityDelegate(familyTextField);
        // Number the additional relationship fields after the first by their position
        if (accessibilityDelegate instanceof FormTextFieldContainerAccessibilityDelegate && position > 0) {
            ((FormTextFieldContainerAccessibilityDelegate) accessibilityDelegate).setAdditionalDescription(String.valueOf(position + 1));
        }

        return familyTextField;
    }

    /**
     * OVERRIDE: Clicking on the checkmark shows/hides contents.
     **/
    @Override
    protected void toggleButtonSelection() {
        // The parent updates the checkmark first, and then the rows are shown or cleared to match.
        super.toggleButtonSelection();

        if (addedFields.size() == 0) {
            addResponseField();
        } else {
            removeAllResponseFields();
        }
    }

    /**
     * OVERRIDE: Shows contents when there are none, otherwise removes them and clears the checkmark.
     **/
    @Override
    protected void toggleButtonSelectionWithOptions() {
        if (addedFields.size() == 0) {
            toggleButtonSelection();
        } else {
            removeAllResponseFields();
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
        }
    }

    // Removes all user fields.
    private void removeAllResponseFields() {
        // The keyboard is hidden before removing rows that may hold focus.
        Misc.hideSoftKeyboard(mainAct);

        for (FormTextFieldContainer _formFieldContainer : addedFields) {
            removeFamilyField(_formFieldContainer);
            if (indexOfChild(_formFieldContainer) != -1) {
                removeView(_formFieldContainer);
            }
        }
        // The list is cleared after the loop so the loop can read it. The separator's visibility
        // is not changed here.
        addedFields.clear();

        addButton.setVisibility(GONE);
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        // Before the parent builds its map, marks which options are selected. When unchecked,
        // every option with empty text is selected. When checked, only the first option with
        // non-empty text is selected, and the loop stops there.
        for (FieldOption fo : field.options) {
            fo.selected = false;
        }
        // Only mark the empty field as active, if the checkbox is not checked
        for (FieldOption fo : field.options) {
            if (fo.text.isEmpty()) {
                if (!checkButton.isSelected()) {
                    fo.selected = true;
                }
            } else if (checkButton.isSelected()) {
                fo.selected = true;
                break;
            }
        } // for

        HashMap<String, Object> field_value = super.getFieldValue();

        // For example, rows "a" and "b" with relationship values "R1" and "R2" give "a/R1|b/R2".
        // Without the family-history option they give "a|b", and with no rows the value is empty.
        String pluralizedValue = "";
        for (int i = 0; i < addedFields.size(); i++) {
                                        FormTextFieldContainer listField = addedFields.get(i);

                                        if (i != 0) {
                                                        pluralizedValue += "|"; // Append separator if not the first field
                                        }

                                        String family_rel_field_value = "";

                                        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                                                        Object fam_rel_field_in_tag = listField.getTag(R.id.cell_multi_family_field_key);
                                                        if (fam_rel_field_in_tag != null) {
                                                                        if (fam_rel_field_in_tag instanceof FormTextFieldContainer) {
                                                                                        FormTextFieldContainer rel = (FormTextFieldContainer) fam_rel_field_in_tag;
                                                                                        family_rel_field_value = "/" + rel.getFieldValue();
                                                                        }
                                                        }
                                        }

                                        pluralizedValue += listField.getFieldValue() + family_rel_field_value;
        }
        // The key is the field name with "_ids" replaced by "s", so "condition_ids" becomes
        // "conditions"; names without "_ids" are kept as they are.
        field_value.put(field.name.replace("_ids", "s"), pluralizedValue);

        return field_value;
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Passes the change on to every direct child that implements FieldValueHandler, which
        // includes the rows and relationship fields when they do.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            if (childView instanceof FieldValueHandler) {
                ((FieldValueHandler) childView).onConfigurationChanged();
            }
        }
    }
}
