/*
 * Drives an employer search list from what the user types. Each call to reloadData drops the
 * earlier selection. At three or more characters it runs a company lookup in the background, and
 * the objects in the response's "tags" array become the rows. Each row shows its "tag_name".
 * handleAction stops the user from moving on until a row has been chosen again.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployerSearchViewController extends SearchViewController
{
    public static final String NAME = "EmployerSearchViewController";

    @Override
    public void reloadData(String filteredText)
    {
        super.reloadData(filteredText);
        // Typing makes any earlier pick invalid, so handleAction will refuse to continue until a
        // row is selected again.
        selectionParams = null;

        // For example, "ab" empties the list with no request, while "abc" starts a lookup. Each
        // keystroke at three or more characters starts its own task.
        if (filteredText.length() >= 3)
        {
            LookupCompanyTask task = new LookupCompanyTask();
            task.execute(filteredText);
        }
        else
        {
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTextForIndex(int index)
    {
        try
        {
            // optString gives "" for a missing key, and the catch turns an out-of-range index into
            // "" as well.
            return filteredArray.get(index).optString("tag_name");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public void handleAction(Action action, Field field)
    {
        // There are two blocking cases. One is a url action fired from a field with no selection.
        // The other is, on the ActivationLookup screen, an action whose value contains
        // registrations_search_results while nothing is selected.
        if ((field != null && action.type.equals("url") && selectionParams == null) ||
                (screenData.name.equals("ActivationLookup") && selectionParams == null && action.value.contains("registrations_search_results")))
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("A valid company name must be selected"));
        else
        {
            super.handleAction(action, field);
        }
    }

    private class LookupCompanyTask extends AsyncTask<String, Void, Pair<Boolean, JSONObject>>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<Boolean, JSONObject> doInBackground(String... params)
        {
            // The worker is named so it can be told apart in thread dumps.
            Thread.currentThread().setName("td__LookupCompanyTask");
            return ApiInstance.gardafenAPI.lookupCompanyByTag(mainAct, params[0]);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, JSONObject> result)
        {
            super.onPostExecute(result);
            searchField.stopLoading();

            // The current text is checked again because the user may have cut it below three
            // characters while the request ran. In that case the stale results are dropped.
            if (result.first && searchField.editTextView.getText().length() >= 3)
            {
                try
                {
                    final JSONArray tags = result.second.getJSONArray("tags");
                    filteredArray.clear();

                    for (int i =0; i < tags.length(); i++)
                        filteredArray.add(tags.getJSONObject(i));

                    searchResultsAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    // A response without a usable "tags" array empties the list instead of keeping
                    // old rows.
                    filteredArray.clear();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
