/*
 * Shows a list of providers built from JSON rows, turning each entry's "cell_data" into a
 * ProviderTableRowData and opening a provider profile modal when a row is chosen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProviderListViewController extends ListViewController {
    public static final String NAME = "ProviderListViewController";

    @Override
    public void openDetailView(JSONObject rowDataObject) {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ConsultationBhProviderProfile";

        action.data = rowDataObject;
        handleAction(action, null);
    }
    
    @Override
    public boolean hasHeaderSeparator() {
        return false;
    }

    @Override
    public void setDataRows() {
        if (recentDataArray == null) {
            return;
        }
        List<JSONObject> enabledObjArray = new ArrayList<>();
        List<JSONObject> disabledObjArray = new ArrayList<>();
        tableRows.clear();

        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject curObj = recentDataArray.optJSONObject(i);

            if (curObj == null) {
                continue;
            }

            JSONObject cellData = curObj.optJSONObject("cell_data");

            if (cellData == null) {
                continue;
            }

            ProviderTableRowData rowData = new ProviderTableRowData(
                    cellData.optString("title"), cellData.optString("subtitle"), curObj, this);

            rowData.locationSubtitle = cellData.optString("location_subtitle");
            rowData.availableNow = cellData.optString("available_now", null);

            rowData.bhAcceptsVideo = cellData.optBoolean("accepts_video");
            rowData.bhCanPrescribe = cellData.optBoolean("can_prescribe");
            rowData.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist");
            rowData.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false);
            rowData.profileImage = cellData.optString("profile_image");

            rowData.graySubtitle = cellData.optString("gray_subtitle");
            rowData.vpcpLabel = cellData.optString("vpcp_label");
            rowData.vpcpTooltip = cellData.optString("vpcp_tooltip");

            tableRows.add(rowData);
        }
    }
}
