/*
 * Shows a list of providers built from JSON rows, turning each entry's "cell_data" into a
 * ProviderTableRowData and opening a provider profile modal when a row is chosen. The filter modal
 * it presents hands back the chosen filters, with which the list asks for its rows again.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.utils.ModalDelegateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderListViewController extends ListViewController implements ModalDelegateAction {
    public static final String NAME = "ProviderListViewController";

    @Override
    public void openDetailView(JSONObject rowDataObject) {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ConsultationBhProviderProfile";

        action.data = rowDataObject;
        handleAction(action, null);
    }
    
    /**
     * The filter modal's result, null on reset: the filter screen keeps it for its next opening,
     * and the list asks for its rows again as a refresh does, with the filters in its request.
     */
    @Override
    public void onModalDismissed(BaseViewController context, HashMap eventData) {
        Object filterData = context.screenData.data.get(Screen.SCREEN_DATA_KEY);
        if (filterData instanceof JSONObject) {
            try {
                ((JSONObject) filterData).put(FilterViewController.SELECTED_FILTERS_KEY, eventData == null ? null : new JSONObject(eventData));
            } catch (JSONException ignored) { }
        }
        if (urlRequest == null) urlRequest = new URLRequest();
        if (eventData == null) urlRequest.params.remove(FilterViewController.SELECTED_FILTERS_KEY);
        else urlRequest.params.put(FilterViewController.SELECTED_FILTERS_KEY, eventData);
        refreshWasPulled(false);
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
