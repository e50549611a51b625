/*
 * The view stacks an optional title, a grey line, the EditText and a second grey line; only the
 * two lines show error state. setErrorStatus colours them with the error yellow, and the text
 * watcher turns them grey again on any text change, including one made through setFieldValue.
 * isValid and errorExplanation both read the current text and the field params, and take the
 * boolean and message halves of what validateRegex returns. The view makes itself field.view when
 * built, and create adds it to the parent through the UI factory helpers.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.extensions.ValidationExtensionsKt;

/**
 * A multi-line text input field: the field title above a box of several lines that starts with
 * the field's text. The typed text is the field value. It is valid when it is not empty (or the
 * field is optional and empty) and, with TDFieldOptionRegexValidation, when it passes the field's
 * regular expressions. setErrorStatus draws the box's lines in the error colour until the next
 * edit.
 */
public final class FormTextViewContainer extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "formTextView";

    /**
     * The box starts four lines tall and grows as the text gets longer.
     */
    private static final int MIN_LINES = 4;

    private final Field field;
    private final EditText editText;
    private final View topLine;
    private final View bottomLine;

    /**
     * The result comes from addFieldWithParams; a ConstraintLayout parent also gets the field's
     * layout params applied.
     */
    public static boolean create(Context context, ViewGroup parent, Field field, int index) {
        FormTextViewContainer view = new FormTextViewContainer(context, field);
        boolean result = UIFactory.Helpers.addFieldWithParams(context, parent, index, view, field);
        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return result;
    }

    public FormTextViewContainer(Context context, Field field) {
        super(context);
        this.field = field;
        field.view = this;
        setOrientation(LinearLayout.VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Only the bottom margin includes the form's vertical field spacing, e.g. with a bottom
        // padding of 4 dp at density 2 it is that spacing plus 8 px.
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                horizontalMargin + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                horizontalMargin + Math.round(field.padding.right * density),
                bottomMargin + Math.round(field.padding.bottom * density));
        setLayoutParams(params);

        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            FormTextLabelTextView labelView = new FormTextLabelTextView(context);
            labelView.setText(field.title);
            labelView.setTextColor(ColorUtils.colorForColorString(context, "darkGray"));
            // Padding below the title separates it from the top line.
            labelView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_padding));
            addView(labelView);
        }

        topLine = createLine(context);
        addView(topLine);

        editText = new EditText(context);
        // Multi-line input that capitalises each sentence, with text anchored top-left so short
        // text does not sit in the middle of the tall box.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(false);
        editText.setMinLines(MIN_LINES);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setBackgroundColor(getResources().getColor(R.color.text_field_background));
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
        editText.setPadding(padding, padding, padding, padding);
        // The watcher is added only after this, so the starting text does not count as an edit.
        editText.setText(field.text);
        if (field.placeholder != null) {
            editText.setHint(field.placeholder);
        }
        // Locked or view-only fields disable input, but their text stays visible and is still the
        // field value.
        if (field.params.contains("TDFieldOptionLocked") || field.params.contains("TDFieldOptionViewOnly")) {
            editText.setEnabled(false);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, even one that leaves the text invalid, returns the lines to grey.
                clearErrorStatus();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomLine = createLine(context);
        addView(bottomLine);
    }

    private View createLine(Context context) {
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator)));
        line.setBackgroundColor(Color.LTGRAY);
        // The lines are decoration, so screen readers skip them.
        line.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return line;
    }

    private String getText() {
        return editText.getText().toString();
    }

    public boolean isValid() {
        String text = getText();
        // Empty text is valid only for optional fields, and the regular expressions are not run on
        // it.
        if (text.isEmpty()) {
            return field.params.contains("TDFieldOptionIsOptional");
        }
        if (field.params.contains("TDFieldOptionRegexValidation")) {
            return ValidationExtensionsKt.validateRegex(field, text).first;
        }
        return true;
    }

    /**
     * The message of the failing regular expression, or null when there is none to give.
     */
    public String errorExplanation() {
        // Null when the text is valid or the field has no regex validation; an empty required
        // field with regex validation still gets validateRegex's message for the empty text.
        if (!isValid() && field.params.contains("TDFieldOptionRegexValidation")) {
            return ValidationExtensionsKt.validateRegex(field, getText()).second;
        }
        return null;
    }

    public void setErrorStatus() {
        int color = ColorUtils.errorYellowColor(getContext());
        topLine.setBackgroundColor(color);
        bottomLine.setBackgroundColor(color);
    }

    private void clearErrorStatus() {
        topLine.setBackgroundColor(Color.LTGRAY);
        bottomLine.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public String getFieldValue() {
        // The text exactly as typed, without trimming.
        return getText();
    }

    @Override
    public void setFieldValue(Object value) {
        // Non-String values, including null, are ignored; a String replaces the text and, through
        // the watcher, clears the error colour.
        if (value instanceof String) {
            editText.setText((String) value);
        }
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public void onConfigurationChanged() {}
}
