/*
 * Row data that adds three public fields to the base row: a header title, a list of selected
 * filter strings and a row view. Its String right label reaches the base constructor taking a
 * CharSequence, which wraps it as the sublabel.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FilterTableRowData extends TableRowData {

    public String headerTitle;
    public ArrayList<String> selectedFilter;
    public FilterRowView filterRowView;

    public FilterTableRowData(String leftLabel, String rightLabel, JSONObject rawData, BaseViewController parentController) {
        super(leftLabel, rightLabel, rawData, parentController);
    }

}
