/*
 * Shows a single pharmacy on the map detail screen: it builds views for the screen's fields, then,
 * when the screen data carries a Pharmacy under "pharmacy_data", inflates one list-style row with
 * its name, address, distance and tags and puts it above those views. The row's labels and tag are
 * kept in fields so onConfigurationChanged can reapply fonts. That relies on setupScreenWithData
 * having run first and skips any label that was never set.
 */
package com.gardafen.members.sdk.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.Iterator;

public final class PharmacyMapDetailViewController extends BaseViewController {

    public static final String NAME = "PharmacyMapDetailViewController";
    /**
     * These labels are filled only when "pharmacy_data" is present and stay null otherwise.
     */
    private TextView nameLabel;
    private TextView subLabelTextView;
    private TextView rightLabel;
    public CallToActionButton selectButton;
    private TagLabel tagLabel;

    /**
     * Loads the map detail
     *
     * @param screenData Screen the user is moving to
     */
    @Override
    public void setupScreenWithData(Screen screenData) {
        this.screenData = screenData;

        // Create the view for each of the fields.
        Iterator<Field> fieldIterator = screenData.fields.iterator();
        while (fieldIterator.hasNext()) {

            Field field = fieldIterator.next();

            // Skip ignored fields.
            if (field.params.contains("TDFieldOptionIgnore")) continue;

            createViewForField(screenItemsContainer, null , field);
        }

        // Hook up the select button.
        View selectButtonView = fields.get("selectButton");
        // selectButton is set only when the view registered under "selectButton" is a
        // CallToActionButton; otherwise it keeps its previous value.
        if (selectButtonView != null && selectButtonView instanceof CallToActionButton) {
            this.selectButton = (CallToActionButton)selectButtonView;
        }

        // Insert pharmacy data.
        Object pharmacyDataObj = screenData.data.get("pharmacy_data");
        if (pharmacyDataObj != null) {
            // The value is cast directly, so "pharmacy_data" must hold a Pharmacy object, not
            // JSON.
            Pharmacy pharmacy = (Pharmacy)pharmacyDataObj;
            screenData.action = new Action();
            screenData.action.data = pharmacy.rawData;

            // Go fetch the row from the layout
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.gardafen_row_list_view_common, null);

            // Set the name
            nameLabel = (TextView)rowView.findViewById(R.id.common_row_name_label);
            if (nameLabel != null) {
                nameLabel.setText(pharmacy.storeName);
            }

            // Show the address.
            subLabelTextView = (TextView)rowView.findViewById(R.id.common_row_sub_label);
            if (subLabelTextView != null) {
                subLabelTextView.setText(pharmacy.addressString);
            }

            // Show the distance
            rightLabel = (TextView)rowView.findViewById(R.id.common_row_right_label);
            final String s_distance = pharmacy.distance;
            // Distance is shown only when it is a non-empty string other than the literal text
            // "null".
            if (rightLabel != null && !s_distance.isEmpty() && !s_distance.equals("null")) {
                rightLabel.setText(PharmacySearchViewController.getPharmacyDistanceString(s_distance));
            }

            // Hide the carrot.
            View carrotView = rowView.findViewById(R.id.common_row_carrot);
            if (carrotView != null) {
                // INVISIBLE hides the carrot but keeps its space in the row layout.
                carrotView.setVisibility(View.INVISIBLE);
            }

            // Show the 24 hour pharmacy tag if applicable.
            boolean is24hr = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean isMailOrder = pharmacy.rawData.optString("mail_order_flg").equals("Y");
            tagLabel = TableRow.handle24hr(rowView, is24hr, screenData.barColor, isMailOrder);

            // Index 0 puts the pharmacy row above every field view created earlier.
            screenItemsContainer.addView(rowView, 0);
        }

        // Pull the content up slightly with a negative top padding.
        screenItemsContainer.setPadding(
                0,
                -Math.round(5f * ApiInstance.density),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        );
    }

    @Override
    public void onConfigurationChanged() {
        // Parent handling runs first, and each label is null-checked because it is only assigned
        // when the screen had pharmacy data and the view id was found.
        super.onConfigurationChanged();

        if (nameLabel != null) {
            TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
        }
        if (subLabelTextView != null) {
            TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
        }
        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
        }
        if (tagLabel != null) {
            tagLabel.onConfigurationChanged();
        }
    }
}
