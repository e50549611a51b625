/*
 * Lists the account's invoices, one row per invoice. getListData pulls the "invoices" array out of
 * the screen_data object. setDataRows turns recentDataArray into TableRowData rows. Each row is
 * titled by the first invoice item's description and subtitled by that item's created_at,
 * formatted in the screen's time zone or, when none is given, the device default.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountInvoicesListViewController extends ListViewController {
    public static final String NAME = "AccountInvoicesListViewController";

    @Override
    public void setDataRows() {
        final JSONArray aTableData = this.recentDataArray;
        // With no data the current rows are left untouched. With data, the rows are cleared and
        // rebuilt from scratch.
        if (aTableData == null) {
            return;
        }

        this.tableRows.clear();

        for (int i = 0; i < aTableData.length(); i++) {
            final JSONObject aDataRow = aTableData.optJSONObject(i);
            if (aDataRow == null) {
                continue;
            }

            final JSONArray aCharges = aDataRow.optJSONArray("invoice_items");
            // Entries that are not objects or have no items are skipped, so the row count can be
            // smaller than the array length.
            if (aCharges == null||aCharges.length()==0) {
                continue;
            }

            final JSONObject aCharge = aCharges.optJSONObject(0);
            if (aCharge == null) {
                continue;
            }

            final String aDescription = aCharge.optString("description");
            final String aDate = aCharge.optString("created_at");
            // A null time zone from getTimeZone falls back to the ID of a fresh
            // GregorianCalendar's default zone.
            String aTimeZone = getTimeZone();
            if (aTimeZone == null) {
                aTimeZone = new GregorianCalendar().getTimeZone().getID();
            }
            final String aFormattedDate = Misc.fullDateTimeFormatWithTimeZonePlus(aTimeZone, aDate);
            // The row carries the whole invoice object, not only the first item that supplied its
            // text.
            final TableRowData aTableRowData = new TableRowData(aDescription, aFormattedDate, aDataRow, this);
            this.tableRows.add(aTableRowData);
        }

    }

    @Override
    public JSONArray getListData() {
        // Returns null unless screen_data is present and is a JSONObject. An object without an
        // "invoices" array also yields null.
        if(this.screenData.data.containsKey("screen_data")) {
            final Object aScreenDataObj = this.screenData.data.get("screen_data");
            if (aScreenDataObj instanceof JSONObject)
                return ((JSONObject) aScreenDataObj).optJSONArray("invoices");
        }
        return null;
    }
    
    @Override
    public void onActivityPaused() {
    	super.onActivityPaused();
    	
    	// Any row spinners still running are stopped when the activity pauses.
    	stopActivityIndicatorViewForAllRows();
    }
}
