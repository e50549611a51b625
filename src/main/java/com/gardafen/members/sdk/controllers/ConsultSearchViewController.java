/*
 * Runs a searchable option field whose list always starts with a localized "Current Location" row,
 * and can fill the field from the device's position. When the field is empty on start, or the user
 * picks row 0, the location handler is asked for the last location. onLocationReceived then
 * reverse-geocodes it on a background thread. The match against the field's search_data options
 * runs on the main thread and shows the matched option followed by a faded "current location"
 * suffix. reloadData rebuilds filteredArray from search_data for each query, and buildURLRequest
 * strips the suffix again before the value is sent. clearCurrentLocationInputAction is the shared
 * fallback that empties the field when permission, geocoding or matching gives up.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsultSearchViewController extends SearchViewController {

    public static final String NAME = "ConsultSearchViewController";

    /**
     * Fallback posted or run whenever the location path gives up. It drops extra "Current
     * Location" rows after index 0, empties the text, stops the spinner and hides the close button
     * so the field returns to a plain empty input.
     */
    private Runnable clearCurrentLocationInputAction = () -> {
        Logger.TDLogI(this, " running clearCurrentLocationInputAction ");

        // Index 0 holds the pinned "Current Location" row, so the scan starts at 1 and never
        // removes it.
        if (filteredArray.size() > 1) {
            for (int i = 1; i < filteredArray.size(); ++i) {
                if (filteredArray.get(i).optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    filteredArray.remove(i);
                }
            }
        }

        setSearchFieldTextValue("");
        searchField.stopLoading();
        searchField.getCloseButton().setVisibility(View.GONE);
    };

    /**
     * Handed to getLastLocation together with the clear action; it shows the spinner and hides the
     * close button so the field can't be cleared while a lookup is pending.
     */
    private Runnable searchFieldStartLoading = () -> {
        searchField.startLoading();
        searchField.getCloseButton().setVisibility(View.GONE);
    };

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);
        addLocationIconToFieldContainer(searchField);
    }

    /**
     * Views that are not FormTextFieldContainer are ignored. The size argument is 11.5 scaled by
     * ApiInstance.density and rounded, e.g. 23 at density 2.0 and 17 at density 1.5 (17.25 rounds
     * down).
     */
    private void addLocationIconToFieldContainer(View v) {
        if (!(v instanceof FormTextFieldContainer)) {
            return;
        }

        ((FormTextFieldContainer) v).setLeftIconDrawable(com.gardafen.members.sdk.R.drawable.icn_location,
                Math.round(11.5F * ApiInstance.density), 0);
    }

    /**
     * For every field flagged TDFieldOptionSearch, removes " " plus the localized
     * "current_location" suffix from that field's string param in urlRequest.params, so a geocoded
     * display such as "Ohio current location" is sent as "Ohio". Non-string params are left as
     * they are.
     */
    @Override
    public URLRequest buildURLRequest() {

        URLRequest req = super.buildURLRequest();

        for (String fieldName : fields.keySet()) {

            View v = fields.get(fieldName);

            if (v instanceof FormTextFieldContainer) {
                FormTextFieldContainer field = (FormTextFieldContainer) v;

                if (field.field.params.contains("TDFieldOptionSearch")) {

                    Object param = urlRequest.params.get(field.field.name);
                    if (param instanceof String) {
                        urlRequest.params.put(
                                field.field.name,
                                ((String) param).replace(
                                        " " + ApiInstance.activityHelper.getLocalizedString("current_location"), ""
                                )
                        );
                    }
                }
            }
        }

        return req;
    }

    /**
     * With a field given and the search field empty or still showing "Current Location", only that
     * field's completion check runs and its error, if any, is shown; the action does not proceed.
     * Otherwise the typed text must equal some option's text before super.handleAction runs, and a
     * JSONException during that check counts as invalid.
     */
    @Override
    public void handleAction(Action action, Field field) {

        if (field != null &&
                (searchField.getFieldValue() == null
                || searchField.getFieldValue().isEmpty()
                || searchField.getFieldValue().equals(ApiInstance.activityHelper.getLocalizedString("Current Location")))) {

			/*
			Validate field completion and show the error, if any
			 */

            String error = validateFieldCompletion(field);

            if (error != null) {
                mainAct.showError(error);
            }

        } else {

			/*
			First validate field, if invalid, show error.
			If valid, call super.handleAction.
			 */

            boolean optionIsValid;

            try {
                optionIsValid = validateOptionIsReal(searchField);
            } catch (JSONException e) {
                optionIsValid = false;
            }

            if (optionIsValid) {
                super.handleAction(action, field);
            } else {
                // The search field's title is formatted into the "%s field is invalid" template.
                String err = ApiInstance.activityHelper.getLocalizedString("%s field is invalid", searchField.getField().title);
                mainAct.showError(err);
            }
        }
    }

    /**
     * Walks the search field's search_data and returns true at the first option whose "text"
     * equals field.text ignoring case, e.g. "ohio" matches an option with text "Ohio". getString
     * throws JSONException for an option without "text", which handleAction treats as invalid.
     */
    private boolean validateOptionIsReal(FormTextFieldContainer field) throws JSONException {

        JSONArray search_data = getFieldSearchData(searchField);

        String value = field.text;
        boolean optionExists = false;

        for (int i = 0; i < search_data.length(); ++i) {

            JSONObject option = search_data.getJSONObject(i);

            if (option.getString("text").equalsIgnoreCase(value)) {

                optionExists = true;
                break;
            }
        }

        return optionExists;
    }

    /**
     * Builds a row whose text and value are both the localized "Current Location" and inserts it
     * at index 0, shifting the existing items down by one. An exception from put is swallowed, so
     * the row is still inserted.
     */
    public void insertCurrentLocationInFrontOfArray(ArrayList<JSONObject> itemArray) {

        JSONObject currentLocationItem = new JSONObject();
        try {
            currentLocationItem.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationItem.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
        } catch (Exception ignored) {
        }

        itemArray.add(0, currentLocationItem);
    }

    /**
     * Returns the field's "search_data" entry read through Misc.fieldDataObject, or null for a
     * null field or when that entry is not a JSONArray, so callers must check for null.
     */
    private JSONArray getFieldSearchData(FormTextFieldContainer field) {

        if (field == null) {
            return null;
        }

        Object data = Misc.fieldDataObject(field.getField(), "search_data");

        if (data instanceof  JSONArray) {
            return (JSONArray) data;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds filteredArray from scratch for each search term: clears it, copies every
     * search_data entry into a list, filters that list, notifies the adapter and only then calls
     * super. Missing search_data leaves only the pinned "Current Location" row.
     */
    @Override
    public void reloadData(String str) {

        filteredArray.clear();

        ArrayList<JSONObject> searchResultsJsons = new ArrayList<>();

        JSONArray search_data = getFieldSearchData(searchField);
        if (search_data != null) {
            for (int i = 0; i < search_data.length(); ++i) {
                searchResultsJsons.add(search_data.optJSONObject(i));
            }
        }

        filterSearchResultsWithTerm(str, searchResultsJsons);
        searchResultsAdapter.notifyDataSetChanged();

        super.reloadData(str);
    }

    /**
     * Pins a "Current Location" row at index 0, then appends each option whose text contains the
     * filter text, both lowercased with the English locale. For example, typing "new" keeps "New
     * York" and "New Jersey" and drops "Ohio".
     */
    private void filterSearchResultsWithTerm(String text, ArrayList<JSONObject> objects) {

        String currentLocation = " " + ApiInstance.activityHelper.getLocalizedString("current_location");

        // a geocoded input carries the "current location" suffix, so remove that phrase
        // so the remaining text can be filtered
        text = text.replace(currentLocation, "");

        // An empty filter is contained in every text, so while the keyboard is closed, or the text
        // is exactly "Current Location", every option is shown.
        String filterText = "";
        if (!text.equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))
                && activity.keyboardOpen) {
            // only filter after text has been entered, not before which would be in the case of the "Current Location" text
            // also, only filter while the keyboard is open
            filterText = text;
        }

        JSONObject currentLocationObj = new JSONObject();
        try {
            currentLocationObj.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationObj.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            filteredArray.add(0, currentLocationObj);
        } catch (Exception ignored) {
        }

        for (JSONObject obj : objects) {
            if (obj.optString("text").toLowerCase(Locale.ENGLISH)
                    .contains(filterText.toLowerCase(Locale.ENGLISH))) {
                filteredArray.add(obj);
            }
        }

        // Removes rows after index 0 whose text equals the localized "Current Location", such as
        // an entry that came from search_data, so they don't repeat the pinned row.
        if (filteredArray.size() > 1) {
            for (int i = 1; i < filteredArray.size(); ++i) {
                if (filteredArray.get(i).optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    filteredArray.remove(i);
                }
            }
        }
    }

    /**
     * Rows are read straight from filteredArray, so index 0 always yields the pinned "Current
     * Location" text.
     */
    @Override
    public String getTextForIndex(int i) {
        return filteredArray.get(i).optString("text");
    }

    /**
     * A field that already has a value is left alone. An empty one gets "Current Location" as its
     * text once the location handler reports the app ready, and then the last location is
     * requested with the clear and start-loading callbacks.
     */
    @Override
    public void onStart() {

        super.onStart();

        /*
        If the search field has no value yet,
        fill it with the current location
         */

        final boolean searchFieldValueExists = searchField.getFieldValue() != null && !searchField.getFieldValue().isEmpty();


        Logger.TDLogI(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);


        if (!searchFieldValueExists) {

            mainAct.locationHandler.isAppReadyToUseLocation(() -> {

                setSearchFieldTextValue(ApiInstance.activityHelper.getLocalizedString("Current Location"));

                mainAct.locationHandler.getLastLocation(this, clearCurrentLocationInputAction, searchFieldStartLoading);
            }, null);
        }
    }

    /**
     * Search fields among newly inserted drop-down fields get the same location icon. The call is
     * posted to the main handler, so it runs after the current work on that thread.
     */
    @Override
    public void onDropDownFieldsInserted(List<Field> fields) {
        super.onDropDownFieldsInserted(fields);

        for (Field f : fields) {
            if (f.params.contains("TDFieldOptionSearch") && f.view instanceof FormTextFieldContainer) {
                mainAct.getHandler().post(() -> addLocationIconToFieldContainer(f.view));
            }
        }
    }

    /**
     * Row 0 is the pinned "Current Location" entry, so choosing it starts the permission and
     * location checks instead of storing a value. Any other row stores {field name: option value}
     * as selectionParams and shows the option text. For example, choosing
     * {"text":"Ohio","value":"OH"} on a field named "state" sets selectionParams to
     * {"state":"OH"}. Either way, editing ends and the results view is hidden.
     */
    @Override
    public void onRowSelected(int i) {

        /*
        if "current location" option is selected, must get
        location permission first
         */

        if (i == 0) {
            mainAct.locationHandler.performLocationChecks(clearCurrentLocationInputAction, this);

        } else {

            HashMap<String, String> selectedOption = new HashMap<>();
            selectedOption.put(searchField.getField().name, filteredArray.get(i).optString("value"));

            selectionParams = new JSONObject(selectedOption);
            setSearchFieldTextValue(filteredArray.get(i).optString("text"));
        }

        stopEditing();
        hideResultsView();
    }

    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " location permission granted");

        // Resumes the same last-location request that onStart makes, now that permission exists.
        mainAct.locationHandler.getLastLocation(this, clearCurrentLocationInputAction, searchFieldStartLoading);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();

        Logger.TDLogE(this, " location permissions DENIED");

        // Denial clears the "Current Location" placeholder so the field doesn't keep showing it.
        clearCurrentLocationInputAction.run();
    }

    @Override
    public void onLocationReceived(final Location loc) {
        super.onLocationReceived(loc);

        Logger.TDLogI(this, " onLocationReceived: " + loc);


        // Keeps the spinner on and the close button hidden while geocoding runs; the geocoding
        // step ends with either stopLoadingOnly or the clear action.
        searchField.startLoading();
        searchField.getCloseButton().setVisibility(View.GONE);

        runCurrentLocationGeocoder(loc);
    }

    /**
     * Reverse-geocodes on a named background thread with ApiInstance.userInteractionEnabled set to
     * false. The no-geocoder, empty-result and IOException branches set it back to true and post
     * the clear action to the main handler. The success path resets it at the end of its posted
     * main-thread work.
     */
    private void runCurrentLocationGeocoder(final Location loc) {

        searchField.leftIcon.setAdjustViewBounds(false);

        // the geocoder lookup blocks, so run it in a thread

        Thread geoThread = new Thread(new Runnable() {
            @Override
            public void run() {

                ApiInstance.userInteractionEnabled = false;

                // Geocoding goes ahead only if the field is still empty or still shows the
                // "Current Location" text; otherwise the clear branch below runs.
                if (shouldRunGeocoder()) {

                    final Geocoder geo = new Geocoder(mainAct);

                    if (Geocoder.isPresent()) {
                        Logger.TDLogI(this, " Geocoder is present");

                        try {

                            // Asks for at most 10 addresses near the coordinates; an IOException
                            // from the lookup goes to the catch below.
                            final List<Address> addresses = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 10);

                            Logger.TDLogI(this, " Geocoder returned " + addresses + " addresses");

                            JSONArray optionsArray = getFieldSearchData(searchField);

                            if (addresses == null || addresses.size() == 0
                                    || optionsArray == null) {
                                // nothing to match, so release the input and clear the location text
                                ApiInstance.userInteractionEnabled = true;
                                mainAct.getHandler().post(clearCurrentLocationInputAction);
                                return;
                            }

                            // only the first address is matched against the field options
                            final String foundState = addresses.get(0).getAdminArea();
                            Logger.TDLogI(this, " Geocoder, resolved state: " + foundState);

                            // Matching and view updates run on the main thread. The optionsArray and
                            // addresses used here are final captures from the background thread.
                            mainAct.getHandler().post(() -> {

                                // Empty strings mean "no match"; the isEmpty check further down
                                // then skips every field update.
                                String foundOptionValue = "";

                                String foundOptionText = "";

                                // if the search field is the country field, match by country code
                                if (searchField.getField().name.equals("country_cd")) {

                                    String foundCountry = addresses.get(0).getCountryName();

                                    String foundCountryCode = addresses.get(0).getCountryCode();

                                    Logger.TDLogI(this, " Geocoder, resolved country: " + foundCountry);

                                    // Takes the first option whose value equals the geocoder's
                                    // country code, ignoring case. Options with an empty value are
                                    // skipped, and a null country code can never match.
                                    for (int i = 0; i < optionsArray.length(); ++i) {
                                        JSONObject optionObj = optionsArray.optJSONObject(i);
                                        if (optionObj == null) {
                                            continue;
                                        }

                                        String optionText = optionObj.optString("text"); // country
                                        String value = optionObj.optString("value"); // country_cd

                                        if (foundCountryCode == null || value.isEmpty()) {
                                            continue;
                                        }

                                        // "US" from the geocoder also matches a "USA" option value
                                        if (foundCountryCode.equalsIgnoreCase(value)
                                                || (foundCountryCode.equalsIgnoreCase("US") && value.equalsIgnoreCase("USA"))) {

                                            Logger.TDLogI(this, " Geocoder, found matching country: " + optionText + " - " + value);
                                            foundOptionText = optionText;
                                            foundOptionValue = value;
                                            break;
                                        }
                                    }
                                } else if (searchField.getField().name.equals("state")
                                     || searchField.getField().name.equals("province")) {

                                    // State and province fields match on the option's display
                                    // text, not its value. For example, an admin area of "Ontario"
                                    // matches an option with text "ontario", but not one whose
                                    // only "Ontario"-like part is the value "ON".
                                    for (int i = 0; i < optionsArray.length(); ++i) {
                                        JSONObject optionObj = optionsArray.optJSONObject(i);
                                        if (optionObj == null) {
                                            continue;
                                        }

                                        String optionText = optionObj.optString("text"); // state
                                        String value = optionObj.optString("value"); // state_cd/province_cd

                                        if (foundState != null && !optionText.isEmpty()) {

                                            if (foundState.equalsIgnoreCase(optionText)) {

                                                Logger.TDLogI(this, " Geocoder, found matching state/province: " + optionText + " - " + value);
                                                foundOptionText = optionText;
                                                foundOptionValue = value;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // check if there are other fields with 'state' name and format it accordingly
                                // this field can be the USA state or Canadian province, for example
                                if (!foundOptionText.isEmpty()) {

                                    // The old value is compared before the text is replaced, so
                                    // observeFieldsWithConditionals runs only when the geocoded
                                    // option differs from what the field already held.
                                    boolean sameFieldValue = searchField.getFieldValue().equals(foundOptionValue);

                                    formatCurrentLocationTextInField(searchField, foundOptionText);

                                    if (!sameFieldValue) {
                                        // inform field change for immediate action param update and future
                                        // conditional field detection
                                        observeFieldsWithConditionals(screenData);
                                    }

                                    // fill out state/province drop down field to match selected country
                                    if (searchField.getField().name.equals("country_cd")) {

                                        // After a country match, the first entry in fields whose
                                        // key contains "state" and whose view is a
                                        // FormTextFieldContainer is picked, in the map's iteration
                                        // order. It receives the geocoded state name if that name
                                        // appears among its options.
                                        FormTextFieldContainer stateProvinceField = null;

                                        for (String key : fields.keySet()) {

                                            if (key.contains("state")) {

                                                View v = fields.get(key);

                                                if (v instanceof FormTextFieldContainer) {
                                                    stateProvinceField = (FormTextFieldContainer) v;
                                                    break;
                                                }
                                            }
                                        }

                                        if (stateProvinceField != null) {

                                            JSONArray states = getFieldSearchData(stateProvinceField);

                                            if (states != null) {

                                                for (int i = 0; i < states.length(); ++i) {
                                                    JSONObject stateObj = states.optJSONObject(i);
                                                    if (stateObj == null) {
                                                        continue;
                                                    }

                                                    String state = stateObj.optString("text"); // state

                                                    if (foundState != null && !state.isEmpty()) {

                                                        if (foundState.equalsIgnoreCase(state)) {

                                                            Logger.TDLogI(this, " Geocoder, found matching state/province for state field: " + foundOptionText + " - " + foundOptionValue);
                                                            // Shows foundState as the geocoder spelled it, not
                                                            // the option's own text, with the same faded suffix.
                                                            formatCurrentLocationTextInField(stateProvinceField, foundState);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Runs whether or not a match was found; unlike the fallback, this
                                // path keeps whatever text is now in the field.
                                searchField.getCloseButton().setVisibility(View.GONE);
                                searchField.stopLoadingOnly();

                                ApiInstance.userInteractionEnabled = true;
                            });

                        } catch (IOException e) {
                            Logger.TDLogE(this, " CurrentLocationGeocoder error: " + e.getMessage());

                            ApiInstance.userInteractionEnabled = true;

                            mainAct.getHandler().post(clearCurrentLocationInputAction);
                        }
                    } else {
                        // no geocoder available on this device
                        ApiInstance.userInteractionEnabled = true;
                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                    }
                } else {

                    ApiInstance.userInteractionEnabled = true;
                    mainAct.getHandler().post(clearCurrentLocationInputAction);
                }
            }
        }, "td__ConsultSearchViewController_runCurrentLocationGeocoder");

        geoThread.start();
    }

    /**
     * Builds "<location> <localized current_location>" with the location in bold body font and the
     * suffix in light italics. For "Ohio" and a suffix of "current location", bold covers [0,4)
     * and the faded span covers [4,21). The search field is set through setSearchFieldTextValue,
     * and any other field gets the decorated text directly.
     */
    private void formatCurrentLocationTextInField(FormTextFieldContainer field, String location) {

        SpannableStringBuilder builder = new SpannableStringBuilder(location);

        int length = builder.length();
        builder.append(" ");
        builder.append(ApiInstance.activityHelper.getLocalizedString("current_location"));

        Typeface bold = TDFonts.fieldBodyFont().inBold().getTypeface();
        builder.setSpan(new CustomTypefaceSpan(bold), 0, length, 0);

        Typeface fade = TDFonts.fieldBodyFont().inLight().inItalics().getTypeface();
        builder.setSpan(
                new CustomTypefaceSpan(fade), length, builder.length(), 0);

        if (field == searchField) {
            setSearchFieldTextValue(builder);
        } else {
            field.setDecoratedText(builder);
        }
    }

    /**
     * Lowercases the visible text and the "Current Location" label with the default locale.
     * Returns true if field.text is empty or the visible text contains the label: a field still
     * showing "Current Location" passes, while a typed "Ohio" does not.
     */
    private boolean shouldRunGeocoder() {

        String searchFieldViewValue = searchField.editTextView.getText().toString().toLowerCase();
        String currentLocationString = ApiInstance.activityHelper.getLocalizedString("Current Location").toLowerCase();

        return searchField.text.isEmpty() || searchFieldViewValue.contains(currentLocationString);
    }

    /**
     * For a search field, a saved string value is shown as the text of the first option whose
     * non-empty value equals it exactly. A non-string saved value, missing search_data or no match
     * leaves the view unchanged. Non-search fields use the default handling.
     */
    @Override
    public void applySavedValueToFieldView(Field field) {

        if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormTextFieldContainer) {

            FormTextFieldContainer search = (FormTextFieldContainer) field.view;
            Object savedVal = savedFieldValueForFieldName(field.name, screenData.name);

            JSONArray searchData = getFieldSearchData(search);

            if (savedVal instanceof String && searchData != null) {

                for (int i = 0; i < searchData.length(); ++i) {
                    JSONObject obj = searchData.optJSONObject(i);

                    if (obj == null) {
                        continue;
                    }

                    String value = obj.optString("value");

                    if (!value.isEmpty() && value.equals(savedVal)) {
                        if (search == searchField) {
                            setSearchFieldTextValue(obj.optString("text"));
                        } else {
                            search.setDecoratedText(new SpannableStringBuilder(obj.optString("text")));
                        }
                        break;
                    }
                }
            }

        } else {
            super.applySavedValueToFieldView(field);
        }
    }
}
