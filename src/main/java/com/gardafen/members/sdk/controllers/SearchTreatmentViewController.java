package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SearchMedicationViewController} subclass for searching for a treatment
 *
 */
public class SearchTreatmentViewController extends SearchMedicationViewController {
    /**
     * The name of this view controller.
     */
    public static final String NAME = "SearchTreatmentViewController";

    /**
     * A dictionary containing values to prepopulate
     */
    public HashMap<String,String> populateDict;

    /**
     * Perform the minimum configuration necessary to get the screen hooked up and ready
     * to present with data, even if the data hasn't come down yet.
     * @param screen The screen data
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        // A non-empty populateDict means an existing treatment is being edited, so the title
        // reflects editing rather than adding.
        if (populateDict != null && populateDict.size() > 0) {
            screen.title = ApiInstance.activityHelper.getLocalizedString("Edit treatment");
        } else {
            screen.title = ApiInstance.activityHelper.getLocalizedString("Add new treatment");
        }

        // Titles are set before the superclass setup so the base screen configuration picks up the
        // chosen title.
        super.setupScreenWithData(screen);

        Field f = Field.getFieldByName(screen.footerFields, "nextButton");
        if (f != null) {
            f.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    pushNextScreen();
                }
            });
        }

        if (searchField != null) {
            // Check for an Enter key release on the keyboard
            searchField.editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Enter only dismisses the keyboard, and only when the screen has a next
                    // action; other keys fall through to default handling.
                    if ((i == KeyEvent.KEYCODE_ENTER)
                            && (keyEvent.getAction() == KeyEvent.ACTION_UP)
                            && (screenData.action != null)) {
                        Misc.hideSoftKeyboard(mainAct);
                        return true;
                    }
                    return false;
                }
            });
        }

        // When editing, the next screen is loaded just to learn the name of its first field, which
        // is the key holding the prefilled treatment text.
        if (populateDict != null && populateDict.size() > 0) {
            AddTreatmentViewController nextVC = null;
            try {
                JSONObject obj = (JSONObject) JSON.toJSON(populateDict);
                nextVC = (AddTreatmentViewController)
                        Screen.loadScreenByIdentifier(activity, screenData.action.value, buildURLRequest(), urlResponse, obj);
            } catch (JSONException e) {
                e.printStackTrace();
                // If the dictionary can't be converted to JSON, the screen is loaded without
                // prefill data so the field name can still be read.
                nextVC = (AddTreatmentViewController)
                        Screen.loadScreenByIdentifier(activity, screenData.action.value, buildURLRequest(), urlResponse, null);
            }
            if (nextVC != null) {
                // Assumes the loaded screen has at least one field; an empty field list would
                // throw here.
                Field treatmentField = nextVC.screenData.fields.get(0);
                searchField.setTextValue(populateDict.get(treatmentField.name));
            }
        }
    }

    /**
     * Request an unconditional reload of the data
     */
    @Override
    public void reloadData(String searchTerm) {
        // A pending or running search is cancelled first so its results can't land after the
        // reload and overwrite fresh data.
        if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING)) {
            searchTask.cancel(true);
            searchField.stopLoading();
        }
        super.reloadData(searchTerm);
    }

    /**
     * Return the array of results that should appear in the list at a given index.
     *
     * @param index The index into the given list whose string is to be returned
     * @return The search results text
     */
    @Override
    public String getTextForIndex(int index) {
        String retval = "";
        try {
            // A result without a "name" key yields an empty string instead of failing the list.
            retval = filteredArray.get(index).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retval;
    }

    // pragma mark - custom actions

    public void pushNextScreen() {
        Field nextBtn = Field.getFieldByName(screenData.footerFields, "nextButton");
        String missingField = validateFieldCompletion(nextBtn);
        // we don't have a full field to display the error, but still use this logic
        if (missingField != null) {
            return;
        }

        JSONObject dict = selectionParams;
        Screen screen = ApiInstance.data.getScreenByIdentifier(screenData.action.value);
        if (screen == null) {
            // something went wrong
            return;
        }

        // The first field of the next screen is taken to be the treatment field and receives the
        // typed search text.
        Field treatmentField = screen.fields.get(0);
        if (treatmentField != null) {
            treatmentField.text = searchField.getFieldValue();
        }

        AddTreatmentViewController nextVC = new AddTreatmentViewController();
        if (populateDict != null && populateDict.size() > 0) {
            // This is the same map, not a copy, so the edited treatment name is also written back
            // into this controller's populateDict.
            if (treatmentField != null) {
                populateDict.put(treatmentField.name, treatmentField.text);
            }
            nextVC.populateDict = populateDict;
        }

        nextVC.screenData = screen;
        try {
            nextVC.medicationDict = com.gardafen.members.sdk.utils.JSON.toMap(dict);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The modal delegate is passed along so the pushed screen can dismiss the same modal flow.
        nextVC.screenData.modalDelegate = screenData.modalDelegate;

        navigationController.pushViewController(nextVC, true);
    }
}
