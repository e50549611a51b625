/*
 * The order list drives everything: it starts as a copy of the field's options, move and
 * setFieldValue rearrange it, and each change rebuilds all rows from it through buildRows.
 * getFieldValue reads the same list, so the value matches the numbering shown. The view makes
 * itself field.view when built, and create adds it to the parent through the UI factory helpers.
 * Locked or view-only fields get no move buttons, so only setFieldValue can reorder them.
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
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A list the member puts in order: the field title, then one row per option with buttons that
 * move the row up or down. The field value is the list of option values in the order shown.
 */
public final class FormSortedList extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "formSortedList";

    private final Field field;
    private final LinearLayout rowsContainer;
    /**
     * Options in display order; holds the field's FieldOption objects, while field.options itself
     * is never reordered here.
     */
    private final List<FieldOption> order = new ArrayList<>();

    /**
     * Returns whatever addFieldWithParams reports; under a ConstraintLayout parent the field's
     * layout params are applied afterwards.
     */
    public static boolean create(Context context, ViewGroup parent, Field field, int index, BaseViewController controller) {
        FormSortedList view = new FormSortedList(context, field);
        boolean result = UIFactory.Helpers.addFieldWithParams(context, parent, index, view, field);
        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return result;
    }

    public FormSortedList(Context context, Field field) {
        super(context);
        this.field = field;
        field.view = this;
        setOrientation(LinearLayout.VERTICAL);

        // Field padding is in dp and is scaled by density, e.g. 8 at density 2.5 gives 20 px, then
        // added to the shared horizontal margin.
        float density = getResources().getDisplayMetrics().density;
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                horizontalMargin + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                horizontalMargin + Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(params);

        // The title shows only when it is non-empty and the field's params do not hide it.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            FormTextLabelTextView labelView = new FormTextLabelTextView(context);
            labelView.setText(field.title);
            labelView.setTextColor(ColorUtils.colorForColorString(context, "darkGray"));
            addView(labelView);
        }

        rowsContainer = new LinearLayout(context);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        addView(rowsContainer);

        // Copied so that reordering leaves field.options untouched.
        order.addAll(field.options);
        buildRows();
    }

    private void buildRows() {
        // All rows are discarded and rebuilt on every change, so the numbers and the enabled state
        // of each button follow the new order.
        rowsContainer.removeAllViews();
        Context context = getContext();
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_height);
        boolean locked = field.params.contains("TDFieldOptionLocked") || field.params.contains("TDFieldOptionViewOnly");
        for (int i = 0; i < order.size(); i++) {
            // Captured by the click lambdas; it stays correct because the rows are rebuilt after
            // every move.
            final int position = i;
            FieldOption option = order.get(i);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(getResources().getColor(R.color.text_field_background));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            rowParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
            row.setLayoutParams(rowParams);

            TextView text = new TextView(context);
            // Numbering starts at 1: the first row reads "1. " followed by the option text.
            text.setText((position + 1) + ". " + option.text);
            text.setTextColor(Color.BLACK);
            int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
            text.setPadding(padding, 0, padding, 0);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (!locked) {
                // The first row's up button and the last row's down button are disabled, so a
                // click never passes an index outside the list to move.
                row.addView(createMoveButton(context, "\u25B2", position > 0, v -> move(position, position - 1), rowHeight));
                row.addView(createMoveButton(context, "\u25BC", position < order.size() - 1, v -> move(position, position + 1), rowHeight));
            }
            rowsContainer.addView(row);
        }
    }

    /**
     * A square as tall as the row; the arrow is plain text, and its colour shows whether it is
     * enabled.
     */
    private TextView createMoveButton(Context context, String arrow, boolean enabled, View.OnClickListener listener, int size) {
        TextView button = new TextView(context);
        button.setText(arrow);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(enabled ? Color.DKGRAY : Color.LTGRAY);
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * Remove, then insert at the target; the buttons always pass neighbouring indexes, so this
     * swaps two rows, e.g. moving 2 to 1 in [A, B, C] gives [A, C, B].
     */
    private void move(int from, int to) {
        FieldOption option = order.remove(from);
        order.add(to, option);
        buildRows();
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        // A new list on each call, holding option values rather than their display texts.
        List<String> values = new ArrayList<>();
        for (FieldOption option : order) {
            values.add(option.value);
        }
        return values;
    }

    /**
     * Puts the options in the order of the given list of values; values that match no option are
     * skipped and options not in the list keep their place after the listed ones.
     */
    @Override
    public void setFieldValue(Object value) {
        // Anything but a List, including null, leaves the order as it is.
        if (!(value instanceof List)) {
            return;
        }
        List<FieldOption> sorted = new ArrayList<>();
        for (Object v : (List<?>) value) {
            // Each listed value picks the options with that value not placed yet, so repeated
            // values add nothing twice; e.g. options [a, b, c] with value [c, x, a] give [c, a,
            // b].
            for (FieldOption option : order) {
                if (option.value.equals(v) && !sorted.contains(option)) {
                    sorted.add(option);
                }
            }
        }
        // Unlisted options follow in their current relative order.
        for (FieldOption option : order) {
            if (!sorted.contains(option)) {
                sorted.add(option);
            }
        }
        order.clear();
        order.addAll(sorted);
        buildRows();
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
    }

    /**
     * Neither hook does anything for this field.
     */
    @Override
    public void conditionalFieldAction() {}

    @Override
    public void onConfigurationChanged() {}
}
