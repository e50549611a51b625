/*
 * A vertical list field: an optional title label, followed by one ListItemView per entry in
 * field.options. The items are styled by field params (TDFieldOptionBold for bold text,
 * TDFieldOptionNumber for "1."-style markers instead of bullets) and by field.textColor. It holds
 * no value, so the value methods are empty. onConfigurationChanged walks the child views to
 * reapply fonts, item spacing and marker layout.
 */
package com.gardafen.members.sdk.views;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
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

/**
 * ListView represents a list of items in a field
 */
public final class ListView extends LinearLayout implements FieldValueHandler {
    //region Static Type variable
    public static String TYPE = "list";
    //endregion

    //region private member variables
    private LinearLayout.LayoutParams layoutParams;
    private Field field;
    /**
     * A raw list filled with each ListItemView in the constructor; onConfigurationChanged walks
     * the child views instead of this list.
     */
    private ArrayList listItems = new ArrayList();
    private FormTextLabelTextView titleTextField;
    //endregion

    //region constructor and create factory

    /**
     * Create and configure an instance and sets it as a subview of the root view
     *
     * @param act                        Activity
     * @param rootView                   rootView to inflate
     * @param field                      Field
     * @param insertPosition             Position
     * @param controllerActionListener   ControllerActionListener
     * @return boolean
     */
    public static boolean create(ActivityBase act, ViewGroup rootView,
                                 Field field, int insertPosition, IFieldControllerActions controllerActionListener) {
        // Create form field UI
        ListView formFieldUI = new ListView(act, field, controllerActionListener);

        UIFactory.Helpers.addToRootView(formFieldUI, rootView, insertPosition);

        // Apply layout params
        UIFactory.Helpers.applyFieldLayoutParams(act, field);

        // Always reports success.
        return true;
    }

    public ListView(ActivityBase act, Field field, IFieldControllerActions controllerActionListener) {
        super(act);

        this.field = field;
        // Links the model back to this view for helpers that receive only the Field.
        field.view = this;

        this.setOrientation(VERTICAL);

        // Create layout params
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Runs after field is assigned because the margins read field.padding.
        applyLayoutParams();

        // Add label
        if (!field.title.isEmpty()) {
            // The single-argument constructor gives a plain label without the links and listener
            // that items receive.
            titleTextField = new FormTextLabelTextView(act);
            this.addView(titleTextField);

            titleTextField.setText(field.title);
            if (!field.textColor.isEmpty()) {
                titleTextField.setTextColor(ColorUtils.colorForColorString(act, field.textColor));
            }
        }

        for (FieldOption option : field.options) {
            ListItemView item = new ListItemView(act, option, controllerActionListener);
            if (field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(item.listItemText, TDFonts.boldFont());
                // updateLayout runs after each font or marker change so the marker column is laid
                // out again.
                item.updateLayout();
            }

            if (field.params.contains("TDFieldOptionNumber")) {
                // indexOf is zero-based, so the third option gets index 3 and the marker "3.".
                int index = field.options.indexOf(option) + 1;
                String str = String.format("%d.", index);
                item.listItemIcon.setText(str);
                item.updateLayout();
            }

            if (!field.textColor.isEmpty()) {
                item.listItemIcon.setTextColor(ColorUtils.colorForColorString(act, field.textColor));
                item.listItemText.setTextColor(ColorUtils.colorForColorString(act, field.textColor));
            }

            this.addView(item);

            // After addView without explicit params, the parent gives the item LinearLayout
            // params, which makes this cast valid. This local shadows the layoutParams field.
            LinearLayout.LayoutParams layoutParams = (LayoutParams) item.getLayoutParams();
            // The spacing goes above every item, including the first, which separates it from the
            // title.
            layoutParams.topMargin = getResources().
                    getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);
            listItems.add(item);
        }
    }
    //endregion

    //region getters
    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public int getBottomMargin() {
        // Read from resources on every call, so it follows the current configuration.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_list_view_bottom_padding);
    }

    //endregion

    //region

    /**
     * ListView holds no value, so there is nothing to set
     *
     * @param value is ignored
     */
    @Override
    public void setFieldValue(Object value) {

    }
    //endregion

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        if (titleTextField != null) {
            // The title font is chosen by the Bold param on every configuration change.
            if (field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(titleTextField, TDFonts.boldFont());
            } else {
                TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
            }
        }
        // Walks the child views and skips the title, which is handled above.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ListItemView) {
                ListItemView item = (ListItemView) child;

                if (item.listItemText != null) {
                    if (field.params.contains("TDFieldOptionBold")) {
                        TDFont.setFont(item.listItemText, TDFonts.boldFont());
                    } else {
                        // Non-bold items let the label reapply its own configuration-dependent
                        // styling.
                        item.listItemText.onConfigurationChanged();
                    }
                    MarginLayoutParams layoutParams = (MarginLayoutParams) item
                            .getLayoutParams();
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen
                            .gardafen_list_item_view_bottom_padding);
                    // Re-setting the params makes the new top margin take effect in the next
                    // layout.
                    item.setLayoutParams(layoutParams);
                    // Recomputes the marker column and text offset from the current density.
                    item.updateLayout();
                }
            }
        }
    }

    private void applyLayoutParams() {
        Resources res = getResources();
        int marginPx = res.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Example: a 16 px resource margin, padding.left 5 and density 2 give a left margin of 26
        // px. Unlike IconButton there is no footer exception and no extra top margin.
        layoutParams.setMargins(
                marginPx + Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density),
                marginPx + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density));

        setLayoutParams(layoutParams);
    }
}
