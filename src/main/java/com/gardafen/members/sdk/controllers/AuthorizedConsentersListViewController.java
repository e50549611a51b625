/*
 * Lists authorized consenters from screen_data.authorized_consenters, one row per object with the
 * full name as title and the home phone as detail. The footer offers "Add an authorized consenter"
 * only when the AccountAuthorizedConsenterNew screen exists. Tapping the footer opens
 * AuthorizedConsenterNewViewController modally with that screen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthorizedConsentersListViewController extends ListViewController {
    public static final String NAME = "AuthorizedConsentersListViewController";

    @Override
    public void setDataRows() {
        // When getListData found no array, the existing rows are left untouched rather than
        // cleared.
        if(this.recentDataArray == null) return;

        this.tableRows.clear();

        for(int i = 0; i < this.recentDataArray.length(); i++){
            JSONObject authorizedConsenterObject = this.recentDataArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if(authorizedConsenterObject == null) continue;

            // optString yields "" for missing parts, so a missing last name leaves a trailing
            // space.
            String name = authorizedConsenterObject.optString("first_nm") + " " + authorizedConsenterObject.optString("last_nm");
            String phoneNumber = authorizedConsenterObject.optString("home_phone");
            TableRowData tableRowData = new TableRowData(name, phoneNumber, authorizedConsenterObject, this);
            this.tableRows.add(tableRowData);
        }
    }

    @Override
    public JSONArray getListData(){
        JSONArray data = null;

        // Only a JSONObject under screen_data counts; anything else returns null.
        if(screenData.data.containsKey("screen_data")){
            Object object = screenData.data.get("screen_data");
            if(object instanceof JSONObject) {
                data = ((JSONObject) object).optJSONArray("authorized_consenters");
            }
        }

        return data;
    }

    @Override
    public String footerAddText() {
        // An empty string is returned when the add screen is not configured.
        String footerText = "";

        Screen authorizedConsenterNewScreen = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");
        if (authorizedConsenterNewScreen != null) {
            footerText = ApiInstance.activityHelper.getLocalizedString("Add an authorized consenter");
        }

        return footerText;
    }

    @Override
    public void onFooterButtonTapped(){
        // The same screen name is looked up as in footerAddText.
        Screen authorizedConsenterNewScreen = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");

        AuthorizedConsenterNewViewController controller = new AuthorizedConsenterNewViewController();
        controller.screenData = authorizedConsenterNewScreen;
        navigationController.showModalScreen(controller, null);
    }

}
