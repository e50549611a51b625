/*
 * Searches allergies by the typed term on a background task, and when a result is picked, opens
 * the add-allergy screen prefilled with it. Each response carries a term that is compared with the
 * latest one, and only a match replaces the list, so replies arriving out of order cannot
 * overwrite newer results.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchAllergyViewController extends SearchViewController {
    public static final String NAME = "SearchAllergyViewController";

    private String lastSearchTerm = "";

    @Override
    public void reloadData(String searchTerm) {
        super.reloadData(searchTerm);

        if(searchTerm.length() > 0) {
            lastSearchTerm = searchTerm;
            new SearchAllergyTask().execute(new String[]{lastSearchTerm});
        } else {
            lastSearchTerm = "";
            searchField.stopLoading();
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTextForIndex(int index) {
        return filteredArray.get(index).optString("name");
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        pushNextScreen();
    }

    private void pushNextScreen() {
        // Does nothing if no "AddAllergy" screen is defined. The chosen name fills
        // "allergy_reactantName", the whole selection is stored under "screen_data", and this
        // screen's delegate is passed on.
        Screen addScreen = ApiInstance.data.getScreenByName("AddAllergy");
        if(addScreen == null) {
            return;
        }
        AddAllergyViewController addController = new AddAllergyViewController();
        addController.screenData = addScreen;

        Field nameField = Field.getFieldByName(addScreen.fields, "allergy_reactantName");

        if( selectionParams != null && nameField != null) {
            nameField.text = selectionParams.optString("name");
        }

        addScreen.data.put("screen_data", selectionParams);


        addScreen.delegate = screenData.delegate;
        navigationController.pushViewController(addController, true);
    }

    private class SearchAllergyTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<String, JSONObject> doInBackground(String... params) {
            Thread.currentThread().setName("td__SearchAllergyTask");
            return ApiInstance.gardafenAPI.searchEHRItem(mainAct, params[0], "/ehr/allergy_search_v2");
        }

        @Override
        protected void onPostExecute(Pair<String, JSONObject> object) {
            super.onPostExecute(object);

            // A null term in the result stops the loader and leaves the list as it is.
            if(object.first == null) {
                searchField.stopLoading();
                return;
            }

            // Example: typing "pe" then "pen" starts two tasks. If the "pe" reply lands last, it
            // differs from lastSearchTerm and is dropped without stopping the loader; the "pen"
            // reply stops it.
            if(object.first.equals(lastSearchTerm)) {
                searchField.stopLoading();
                try {
                    JSONArray responseArray = object.second.getJSONArray("medical_allergies");
                    filteredArray.clear();

                    for(int i = 0; i < responseArray.length(); i++) {
                        filteredArray.add(responseArray.getJSONObject(i));
                    }
                    searchResultsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    searchField.stopLoading();
                    filteredArray.clear();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
