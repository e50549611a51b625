package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container of RowData used by expandable sections
 * <p>
 * This data keeps track of the title, the expanded state, and the
 * data for the section's rows.
 */
public final class SectionTableRowData extends TableRowData {

    /** Data item representing the leftLabel at the top of expandable sections */
    public String headerTitle = "";

    /** Array of RowData objects */
    public ArrayList<TableRowData> rowData;

    /**
     * Builds a child row for each entry in "rows"; the header title is the left label.
     */
    public SectionTableRowData(String leftLabel, String rightLabel,
                               JSONObject rawData, BaseViewController parentController) {
        super(leftLabel, rightLabel, rawData, parentController);
        headerTitle = leftLabel;
        expanded = rawData.optBoolean("expanded", false);

        rowData = new ArrayList<TableRowData>();
        try {
            // A missing "rows" array or a row without "cell_data" stops the loop, so the rows read
            // before it are kept.
            JSONArray rows = rawData.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject rowDatum = rows.getJSONObject(i);
                String row_leftLabel = "";
                String row_rightLabel = "";

                JSONObject cellData = rowDatum.getJSONObject("cell_data");
                row_leftLabel = cellData.optString("title", "");
                row_rightLabel = cellData.optString("subtitle", "");

                TableRowData newRow = new TableRowData(row_leftLabel, row_rightLabel, rowDatum, parentController);
                // Child rows are drawn by the section itself, not as separate rows.
                newRow.doNotAddView = true;
                addRow(newRow);
            }
        } catch (JSONException e) {
            // Malformed row data is ignored
        }
    }

    /**
     * Adds the row unless it is already present
     *
     * @param newRow row to add
     * @return true if added, false otherwise
     */
    private boolean addRow(TableRowData newRow) {
        // Duplicates are found with equals, which this class does not override, so the same
        // content in two objects is added twice.
        boolean add = !rowData.contains(newRow);
        if (add) {
            rowData.add(newRow);
        }

        return add;
    }

}
