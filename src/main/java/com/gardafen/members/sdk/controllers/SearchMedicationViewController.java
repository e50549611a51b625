/*
 * Searches medications by the typed term on a background task, and when one is picked, opens the
 * add-medication screen prefilled with its name. Each response's term is compared with the latest
 * one and only a match is shown. The class and its task are open to subclasses.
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

public class SearchMedicationViewController extends SearchViewController {
    public static final String NAME = "SearchMedicationViewController";

    private String lastSearchTerm = "";
    /**
     * Holds the most recently started search task; earlier tasks keep running and are filtered out
     * by term when they finish.
     */
    AsyncTask<String, Void, Pair<String, JSONObject>> searchTask;


    @Override
    public String getTextForIndex(int index) {
        return filteredArray.get(index).optString("name");
    }

    @Override
    public void reloadData(String searchTerm) {
        super.reloadData(searchTerm);

        if(searchTerm.length() > 0) {
            lastSearchTerm = searchTerm;
            searchTask = new SearchMedicationTask().execute(new String[]{lastSearchTerm});
        } else {

            lastSearchTerm = "";
            searchField.stopLoading();
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        pushNextScreen();
    }

    protected void pushNextScreen() {
        // Stops if "AddMedication" is missing. Otherwise it stores the selection under
        // "screen_data", reuses this screen's delegate and copies the chosen name into
        // "medication_name" before pushing.
        Screen addScreen = ApiInstance.data.getScreenByName("AddMedication");
        if(addScreen == null) {
            return;
        }
        AddMedicationViewController addController = new AddMedicationViewController();
        addController.screenData = addScreen;
        addScreen.data.put("screen_data", selectionParams);

        addScreen.delegate = screenData.delegate;
        Field nameField = Field.getFieldByName(addScreen.fields, "medication_name");

        if( selectionParams != null && nameField != null) {
            nameField.text = selectionParams.optString("name");
        }

        navigationController.pushViewController(addController, true);
    }

    protected class SearchMedicationTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<String, JSONObject> doInBackground(String... params) {
            Thread.currentThread().setName("td__SearchMedicationTask");
            // Runs off the main thread; the first element of the returned pair is compared with
            // lastSearchTerm in onPostExecute.
            return ApiInstance.gardafenAPI.searchEHRItem(mainAct, params[0], "ehr/drug_search");
        }

        @Override
        protected void onPostExecute(Pair<String, JSONObject> object) {
            super.onPostExecute(object);


            if(object.first == null) {

                searchField.stopLoading();
                return;
            }

            // Replies for an older term are ignored and leave the loader running for the newer
            // request.
            if(object.first.equals(lastSearchTerm)) {
                searchField.stopLoading();
                try {
                    JSONArray responseArray = object.second.getJSONArray("data");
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
