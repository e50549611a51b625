package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.SectionTableRowData;

import org.json.JSONObject;

/**
 * A ListViewController subclass that displays data arranged into sections with headers.
 */
public final class SectionedListViewController extends ListViewController {

    /**
     * The name by which this Screen can be referenced in the screens JSON document.
     */
    public final static String NAME = "SectionedListViewController";


    /**
     * Generate all rows from data contained in the receiver's recentDataArray
     */
    @Override
    public void setDataRows() {
        // With no data yet, existing rows are kept rather than cleared.
        if (recentDataArray == null) {
            return;
        }

        tableRows.clear();

        for (int i = 0; i < recentDataArray.length(); i++) {
            // Entries that aren't JSON objects are skipped, so the row count can be smaller than
            // the array length.
            JSONObject jo = recentDataArray.optJSONObject(i);
            if (jo != null) {
                SectionTableRowData srow = new SectionTableRowData(
                        jo.optString("section_title"),
                        jo.optString("section_subtitle"),
                        jo,
                        this
                );
                tableRows.add(srow);
            }
        }
    }

}
