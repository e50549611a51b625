/*
 * Runs a pharmacy search screen. The user picks a search mode in a drop-down (recent pharmacies,
 * current location, zip code or city/state), and the controller builds the matching parameter map.
 * SearchPharmaciesTask then posts it to the pharmacy search endpoint off the UI thread and turns
 * the hits into table rows and a map screen. The shared state is searchType, set on drop-down
 * selection and read by handleInput, doSearch and the task, plus the pharmacies and
 * recentPharmacies lists, from which preparePharmaciesList rebuilds tableRows. Picking a row goes
 * through validateFieldCompletion, which checks the state, then addParamsToUrlRequest, and finally
 * the action completion callbacks.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PharmacySearchViewController extends ListViewController {

    public static final String NAME = "PharmacySearchViewController";
    /**
     * This one label is used both by SEARCH_TYPE.fromString and by dropDownItemSelected, so the
     * enum mapping and the branch choice compare against the same text.
     */
    private static final String CURRENT_LOCATION = "Current Location";

    /**
     * Search types, mapped from the labels of the search-by drop down.
     */
    private enum SEARCH_TYPE {
        NO_SELECTION,
        RECENT,
        CURRENT_LOCATION,
        ZIPCODE,
        CITYSTATE;

        /**
         * Matches the drop-down label exactly and with case. Any other text, including an empty
         * string, gives NO_SELECTION, and a null input would throw from the string switch.
         */
        public static SEARCH_TYPE fromString(String inputString){

            switch(inputString){
                case PharmacySearchViewController.CURRENT_LOCATION:
                    return SEARCH_TYPE.CURRENT_LOCATION;
                case "Zip Code":
                    return SEARCH_TYPE.ZIPCODE;
                case "City/State":
                    return SEARCH_TYPE.CITYSTATE;
                case "Recent Pharmacies":
                    return SEARCH_TYPE.RECENT;
                default:
                    return SEARCH_TYPE.NO_SELECTION;
            }
        }
    }

    /**
     * Latest search results. When non-empty they win over recentPharmacies in
     * preparePharmaciesList. Filled when the background task finishes, read on the UI thread.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Filled by setDataRows from recentDataArray and emptied whenever a search returns results. It
     * is shown only while pharmacies is empty.
     */
    public ArrayList<Pharmacy> recentPharmacies = new ArrayList<>();

    /**
     * Copied from the request's "state" param in onStart. It is sent as the Address for location
     * and zip searches and is the default state for city searches.
     */
    private String currentState = "";
    /**
     * Set by searchByCity just before the task starts, because getSearchParamsByCity reads it from
     * here rather than from the field.
     */
    private String selectedCity = "";
    /**
     * Stays false until the first search task finishes, and until then updateTableFooter keeps the
     * footer hidden.
     */
    private boolean didSearch;
    /**
     * Written on drop-down selection and also read from the background thread inside
     * SearchPharmaciesTask.doInBackground.
     */
    private SEARCH_TYPE searchType = SEARCH_TYPE.NO_SELECTION;
    /**
     * Captured in setupScreenWithData. When the screen has no "searchBy" field it stays null, so
     * dropDownItemSelected ignores every drop-down and isRecentData falls back to whether recent
     * data exists.
     */
    private FormTextFieldContainer searchByContainer;

    public PharmacySearchViewController(){
        super();
    }

    /**
     * Order matters here. The request's state must be written into the conditional fields before
     * super.setupScreenWithData builds views from them, and field views only exist after that
     * call, so searchByContainer can be captured only afterwards.
     */
    @Override
    public void setupScreenWithData(Screen screen) {
    	
    	//Set the State param on the conditional fields before setting up the view.
    	for (Conditional conditional : screen.conditionals) {
    		for(Field field : conditional.fields) {
    			// Only fields named "state" are touched, and only when the request carries a
    			// state. All other conditional fields keep their text.
    			if (field.name.equals("state") && urlRequest.params.containsKey("state")) {
        			field.text = urlRequest.params.get("state").toString();
        		}
    		}
		}
    	
        super.setupScreenWithData(screen);
        
        Field searchByField = Field.getFieldByName(screen.fields, "searchBy");
        if (searchByField != null && searchByField.view != null && searchByField.view instanceof FormTextFieldContainer) {
            this.searchByContainer = (FormTextFieldContainer) searchByField.view;
        }

        // Each time the table reports a row impression, a tracking event is sent through
        // activityHelper if one exists. The tag argument is not used.
        rootScrollView.setTableRowImpressionsListener(tag -> {
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackEvent("Branded Pharmacy", "PharmacySearch", "cvs");
            }
        });
    }

    /**
     * Counts the list that is currently on screen and compares it with the rows already shown. For
     * example, in recent mode with 12 recent pharmacies and numberOfRows at 10, the result is
     * true. If the recent list is empty, the search results are counted instead, and with both
     * empty the count is 0, so the result is false.
     */
    @Override
    public boolean hasMoreResults() {
        int numberOfResults = 0;
        if (isRecentData() && recentPharmacies.size() != 0) {
            numberOfResults = recentPharmacies.size();
        } else if (pharmacies.size() != 0) {
            numberOfResults = pharmacies.size();
        }
        return numberOfResults > numberOfRows;
    }

    /**
     * After the base params, adds the pharmacy's identifiers and a "pharmacy_view" text. That text
     * is the store name, a one- or two-line address and the formatted phone, joined by newlines.
     */
    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);

        //If the selected row contains erx_vendor_id and erx_vendor_code,
        //then use erx_vendor_id and erx_vendor_code to identify the selected pharmacy.
        //otherwise use pharmacy_id.

        if(selectedData.containsKey("erx_vendor_id") && selectedData.containsKey("erx_vendor_code")) {
            urlRequest.params.put("erx_vendor_id", selectedData.get("erx_vendor_id"));
            urlRequest.params.put("erx_vendor_code", selectedData.get("erx_vendor_code"));
        }else{
            urlRequest.params.put("pharmacy_id", selectedData.get("pharmacy_id"));
        }
        String storeName = "";
        String pPhone = "";
        String formattedPhone = "";
        String pAddressLine1 = "";
        String pAddresLine2 = "";
        String pCity = "";
        String pState = "";
        String pZipCode = "";
        String pharmacyView;
        // The instanceof checks skip values that are missing or not strings, so those parts stay
        // empty instead of being printed as text.
        if (selectedData.get("StoreName") instanceof String) {
            storeName = selectedData.get("StoreName").toString();
        }
        if (selectedData.get("PrimaryPhone") instanceof String) {
            pPhone = selectedData.get("PrimaryPhone").toString();
        }

        // The phone is formatted only when it is exactly 10 characters: "1234567890" becomes
        // "(123) 456-7890". Any other length leaves formattedPhone empty, so the last line of the
        // view is blank.
        if (pPhone.length() == 10) {
            formattedPhone = "("
                    + pPhone.substring(0, 3)
                    + ") "
                    + pPhone.substring(3, 6)
                    + "-"
                    + pPhone.substring(6,
                    pPhone.length());
        }

        if (selectedData.get("Address|AddressLine1") instanceof String) {
            pAddressLine1 = selectedData.get("Address|AddressLine1").toString();
        }

        if (selectedData.get("Address|AddressLine2") instanceof String) {
            pAddresLine2 = selectedData.get("Address|AddressLine2").toString();
        }

        if (selectedData.get("Address|City") instanceof String) {
            pCity = selectedData.get("Address|City").toString();
        }

        if (selectedData.get("Address|State") instanceof String) {
            pState = selectedData.get("Address|State").toString();
        }

        if (selectedData.get("Address|ZipCode") instanceof String) {
            pZipCode = selectedData.get("Address|ZipCode").toString();
        }

        // Each address part is added only when it is non-empty. The city takes a trailing comma,
        // while state and zip take a leading space, giving lines like "Town, ST 12345".
        pharmacyView = "";
        if (!pAddressLine1.isEmpty()) {
            pharmacyView += pAddressLine1 + "\n";
        }
        if (!pAddresLine2.isEmpty()) {
            pharmacyView += pAddresLine2 + "\n";
        }
        if (!pCity.isEmpty()) {
            pharmacyView += pCity + ",";
        }
        if (!pState.isEmpty()) {
            pharmacyView += " " + pState;
        }
        if (!pZipCode.isEmpty()) {
            // A nine-character zip is cut to its first five characters, so "123456789" becomes
            // "12345". Other lengths, such as a ten-character hyphenated form, are kept as they
            // are.
            if (pZipCode.length() == 9) {
                pZipCode = pZipCode.substring(0, 5);
            }
            pharmacyView += " " + pZipCode;
        }
        pharmacyView = storeName
                + "\n"
                + pharmacyView
                + "\n"
                + formattedPhone;

        urlRequest.params.put("pharmacy_view",pharmacyView);
    }

    /**
     * Reads the "pharmacies" array under screen_data, flattens each object through
     * PharmacyDetailViewController.flattenPharmacyInfo and converts the result back to JSON. It
     * returns null when screen_data is missing or not an object, and an empty array when
     * "pharmacies" is absent.
     */
    @Override
    public JSONArray getListData() {
        if (screenData.data.containsKey("screen_data")) {
            Object obj = this.screenData.data.get("screen_data");
            if (obj instanceof JSONObject) {
                JSONArray array = ((JSONObject) obj).optJSONArray("pharmacies");
                JSONArray outStack = new JSONArray();
                if(array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            HashMap<String, Object> hm = PharmacyDetailViewController
                                    .flattenPharmacyInfo(jsonObject);
                            // An entry whose conversion throws is left out and the loop carries
                            // on, so the output can be shorter than the input.
                            try {
                                outStack.put(JSON.toJSON(hm));
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                return outStack;
            }
        }
        return null;
    }

    /**
     * Rebuilds recentPharmacies from recentDataArray and then the rows. Because
     * preparePharmaciesList prefers search results, the rows show recent pharmacies only while
     * pharmacies is empty.
     */
    @Override
    public void setDataRows() {
        setPharmaciesList(recentDataArray, recentPharmacies);
        preparePharmaciesList();
    }

    /**
     * The target list is cleared first, so a null array leaves it empty. Entries that are not JSON
     * objects are skipped.
     */
    public static void setPharmaciesList(JSONArray jsonArray, ArrayList<Pharmacy> pharmaciesList) {
        pharmaciesList.clear();

        if(jsonArray == null) return;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                Pharmacy pharmacy = createPharmacyFromJson(jsonObject);
                pharmaciesList.add(pharmacy);
            }
        }
    }

    /**
     * Replaces tableRows completely but does not refresh the table view itself. resetRecent calls
     * reloadTable after it for that reason.
     */
    public void preparePharmaciesList() {
        ArrayList<Pharmacy> toUse = recentPharmacies;
        if(!pharmacies.isEmpty()){
            toUse = pharmacies;
        }
        tableRows.clear();
        // Show the latest search results if there are any,
        // otherwise the recent pharmacies.
        for (Pharmacy pharmacy : toUse) {
            TableRowData tableRowData = new TableRowData(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
            // A distance given as the literal text "null" is treated the same as a missing one, so
            // no right label is shown.
            if (!pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null")) {
                tableRowData.rightLabel = getPharmacyDistanceString(pharmacy.distance);
            }

            // A row is branded only when the isBranded text equals one fixed value. A missing key
            // gives an empty string and so false.
            tableRowData.isBranded = !pharmacy.isBranded.isEmpty() && pharmacy.isBranded.equals("cvs");
            // The flags count as set only for the exact text "Y". A missing key reads as an empty
            // string and gives false.
            tableRowData.is24hr = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
            tableRowData.isMailOrder = pharmacy.rawData.optString("mail_order_flg").equals("Y");

            //Set accessibility label for the pharmacy row
            tableRowData.applyAccessibilityLabel(pharmacy);

            tableRows.add(tableRowData);
        }
    }

    /**
     * Appends the miles unit without rounding, so "2.3" becomes "2.3 mi".
     */
    public static String getPharmacyDistanceString(String pharmacyDistance) {
        return pharmacyDistance + " mi";
    }

    /**
     * The footer is hidden before any search and in recent mode. INVISIBLE, unlike GONE, keeps its
     * layout space.
     */
    @Override
    public void updateTableFooter() {
        if (!didSearch || searchType == SEARCH_TYPE.RECENT)
            tableFooterView.setVisibility(View.INVISIBLE);
        else {
            tableFooterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties all three lists and hides the given field's left icon before clearing the table, so
     * nothing from the previous mode is left on screen.
     */
    private void resetResults(FormTextFieldContainer formTextFieldContainer){
        recentPharmacies.clear();
        pharmacies.clear();
        tableRows.clear();

        formTextFieldContainer.leftIcon.setVisibility(View.GONE);
        clearTable();
    }

    /**
     * Reacts only to the search-by drop-down. It never starts a search; that happens later through
     * handleInput or the "pushMapScreen:" selector.
     */
    @Override
    public void dropDownItemSelected(FormTextFieldContainer formTextFieldContainer, String identifier, int position) {
        if(searchByContainer != null && formTextFieldContainer == searchByContainer) {
            // Paging restarts whenever the mode changes.
            maxRows = DEFAULT_MAX_ROWS;

            //set the enum based on the label selected in the drop down
            searchType = SEARCH_TYPE.fromString(searchByContainer.getFieldValue());

            // During a navigation animation, maxRows and searchType are still updated, so a later
            // search uses the new mode. The table, the icons and the footer are left unchanged.
            if (navigationController.isAnimating)
                return;

            clearTable();

            // Each branch only prepares the view: icons for the location, zip and city modes, an
            // immediate reload for recent, and a full reset for an empty selection.
            if(searchByContainer.getFieldValue().equals(CURRENT_LOCATION)){
                onCurrentLocationSelected(formTextFieldContainer);
            }else if (searchByContainer.getFieldValue().equals("Zip Code")) {
                onZipCodeSelected(formTextFieldContainer);
            } else if (searchByContainer.getFieldValue().equals("City/State")) {
                onCitySelected(formTextFieldContainer);
            }else if (searchByContainer.getFieldValue().equals("Recent Pharmacies")){
                resetRecent();
            } else if (searchByContainer.getFieldValue().isEmpty()){
                resetResults(formTextFieldContainer);
            }

            updateTableFooter();
        }
    }

    /**
     * Shows a location icon on the search-by field and a radius icon on the current-location
     * radius field. Offsets are scaled by screen density, so a density of 2 gives 20 and -8
     * pixels.
     */
    private void onCurrentLocationSelected(FormTextFieldContainer formTextFieldContainer){
        if(formTextFieldContainer != null){
            formTextFieldContainer.setLeftIconDrawable(R.drawable.icn_location_1, Math.round(10 * ApiInstance.density), -Math.round(4 * ApiInstance.density));
        }
        for (Field field : this.screenData.fields) {
            // The exact, case-sensitive name is matched here, while getSearchRadius finds the same
            // field after lowercasing its name.
            if (field.name.equals("currentLocation.radius") && field.view != null) {
                if (field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer icnTextFormField = (FormTextFieldContainer) field.view;
                    icnTextFormField.setLeftIconDrawable(R.drawable.icn_radius, Math.round(10 * ApiInstance.density), -Math.round(4 * ApiInstance.density));
                }
            }
        }
    }

    /**
     * Clearing pharmacies makes preparePharmaciesList fall back to the recent list. That list is
     * then parsed again from screen data, and the table is reloaded.
     */
    private void resetRecent() {
        pharmacies.clear();
        recentPharmacies.clear();
        recentDataArray = getListData();
        setDataRows();
        reloadTable();
    }


    /**
     * The search-by icon is hidden because only the current-location mode shows one, and the city
     * radius field gets the radius icon.
     */
    private void onCitySelected(FormTextFieldContainer formTextFieldContainer){
        formTextFieldContainer.leftIcon.setVisibility(View.GONE);
        for (Field field : this.screenData.fields) {
            if (field.name.equals("city.radius") && field.view != null) {
                if (field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer icnTextFormField = (FormTextFieldContainer) field.view;
                    icnTextFormField.setLeftIconDrawable(R.drawable.icn_radius, Math.round(10 * ApiInstance.density), -Math.round(4 * ApiInstance.density));
                }
            }
        }
    }

    /**
     * The base handling runs first, and then only the zip and city modes start a search. The
     * current-location search starts through doSearch instead. The method always returns true.
     */
    @Override
    public boolean handleInput(FormTextFieldContainer formTextFieldContainer) {
        super.handleInput(formTextFieldContainer);
        switch(searchType){
            case ZIPCODE:
               searchByZipCode();
               break;
            case CITYSTATE:
                searchByCity();
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * The checks run in order: field validation (which shows its own error), network availability,
     * then the city text. Any failure stops the method before a task starts.
     */
    private void searchByCity(){
        String validationHead= validateFieldCompletion(null);
        if(validationHead != null) return;
        if(Misc.isNetworkAvailable(mainAct) == false){
            displayNoInternetError();
            return;
        }
        View cityView = fields.get("city");
        if (cityView != null && cityView instanceof FormTextFieldContainer) {
            FormTextFieldContainer cityField = (FormTextFieldContainer) cityView;
            if (cityField.text.isEmpty())
                return;
            else if(cityField.text.matches(".*\\d+.*")) {
                String message;

                // With the screen reader on, the message is wrapped in a localized "1 of 1"
                // template, just as the state-mismatch message is.
                if(ApiInstance.isTalkbackEnabled()) {
                    message = ApiInstance
                            .activityHelper
                            .getLocalizedString("1 of 1: %s",
                                    ApiInstance.activityHelper
                                            .getLocalizedString("City field can not accept numbers. Please spell out all words."));
                }else{
                    message = ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words.");

                }
                mainAct.showError(message);
                return;
            }
            // The city is stored before execute because getSearchParamsByCity reads selectedCity
            // while the task's arguments are built.
            maxRows = DEFAULT_MAX_ROWS;
            selectedCity = cityField.text;
            new SearchPharmaciesTask().execute(getSearchParamsByCity());
        }
    }

    /**
     * Uses the same validation and network checks as searchByCity but has no extra text check. The
     * zip itself is read in getSearchParamsByZip.
     */
    private void searchByZipCode(){
        String validationHead= validateFieldCompletion(null);
        if(validationHead != null) return;
        if(Misc.isNetworkAvailable(mainAct) == false){
            displayNoInternetError();
            return;
        }
        maxRows = DEFAULT_MAX_ROWS;
        new SearchPharmaciesTask().execute(getSearchParamsByZip());
    }


    /**
     * Hides the search-by icon and puts the radius icon on the zip radius field, mirroring
     * onCitySelected.
     */
    private void onZipCodeSelected(FormTextFieldContainer formTextFieldContainer){
        formTextFieldContainer.leftIcon.setVisibility(View.GONE);
        for (Field field : this.screenData.fields) {
            if (field.name.equals("zipcode.radius") && field.view != null) {
                if (field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer icnTextFormField = (FormTextFieldContainer) field.view;
                    icnTextFormField.setLeftIconDrawable(R.drawable.icn_radius, Math.round(10 * ApiInstance.density), -Math.round(4 * ApiInstance.density));
                }
            }
        }
    }

    /**
     * Clearing selectedRow sends validateFieldCompletion down its no-row path until the user picks
     * a row. The state is refreshed only when the request holds it as a String.
     */
    @Override
    public void onStart() {
        super.onStart();
        selectedRow = null;
        if(urlRequest.params.get("state") instanceof String) {
            this.currentState = (String) urlRequest.params.get("state");
        }
    }

    /**
     * Maps the mode to its radius field name, reads that drop-down's text, strips the unit words
     * and parses the number. For example, "10 miles" gives 10, and "500 meters" gives 500 with no
     * conversion. Other modes look up an empty name.
     */
    private int getSearchRadius(SEARCH_TYPE searchType){
        String radiusFieldId="";
        switch(searchType){
            case ZIPCODE:
                radiusFieldId ="zipcode.radius";
                break;
            case CITYSTATE:
                radiusFieldId ="city.radius";
                break;
            case CURRENT_LOCATION:
                radiusFieldId ="currentlocation.radius";
                break;
            default:
                break;
        }
        // The default of 5 is kept when no field matches or its view is missing. If several fields
        // match, the last one wins.
        int returnValue = 5;
        for(Field field : screenData.fields){
            if(field.name.toLowerCase().equals(radiusFieldId)){
                if(field.view != null){
                    if(field.view instanceof FormTextFieldContainer) {
                        FormTextFieldContainer radiusField = (FormTextFieldContainer) field.view;
                        String fieldValue = radiusField.getFieldValue();
                        // The text is lowercased before the suffixes are removed, so "25 Miles"
                        // also reduces to "25". A null value becomes empty, fails to parse and
                        // falls back to 5.
                        String value = (fieldValue == null ? "" : fieldValue).toLowerCase().replace(" miles", "").toLowerCase().replace(" meters", "");
                        try {
                            returnValue = Integer.parseInt(value);
                        }catch(NumberFormatException ex){
                            Logger.TDLogE(this," Search radius format exception");
                            // fall back to the default radius
                            returnValue = 5;
                        }
                    }
                }
            }
        }
        return returnValue;
    }
    /**
     * Sends Address as "city,state". The state comes from the screen's state field when a delegate
     * is set and otherwise from currentState; for example, "Town" and "ST" give "Town,ST".
     */
    private HashMap getSearchParamsByCity(){
        HashMap map = new HashMap();
        map.put("ForConsult", "true");
        String currentState = this.currentState;
        if(screenData.delegate != null){
            View field = fields.get("state");
            if (field != null) {
                if (field instanceof FormTextFieldContainer) {
                    FormTextFieldContainer stateField = (FormTextFieldContainer) field;
                    currentState = stateField.getFieldValue();
                }
            }
        }
        map.put("Address", selectedCity + "," + currentState);
        // The radius and the result cap are sent as strings, and at most 100 results are
        // requested.
        map.put("SearchRadius", ""+getSearchRadius(SEARCH_TYPE.CITYSTATE));
        map.put("Results", "100");
        return map;
    }
    /**
     * Returns null when no location has been fetched. In current-location mode, the task checks
     * the location again first and ends as not found, so the null map is not sent then.
     */
    private HashMap getSearchParamsByLocation(){

        Location location = mainAct.locationHandler.getLastFetchedLocation();
        Logger.TDLogI(this, " getSearchParamsByLocation: " + location);
        if (location == null) return null;
        HashMap map = new HashMap();
        map.put("ForConsult", "true");
        map.put("Address", currentState);
        // The coordinates are turned into decimal strings through string concatenation.
        map.put("Address|Latitude", "" + location.getLatitude());
        map.put("Address|Longitude", "" + location.getLongitude());
        map.put("SearchRadius",""+getSearchRadius(SEARCH_TYPE.CURRENT_LOCATION));
        map.put("Results", "100");
        return map;
    }

    /**
     * Address is sent as ",state" only when there is no delegate. Hyphens are removed from the
     * zip, so "12345-6789" becomes "123456789", and a missing zip field sends an empty string.
     */
    private HashMap getSearchParamsByZip(){
        HashMap map = new HashMap();
        map.put("ForConsult", "true");
        if(screenData.delegate == null){
            map.put("Address", "," + currentState);
        }
        String zipCode = null;
        View field = fields.get("zipCode");
        if (field != null) {
            if (field instanceof FormTextFieldContainer) {
                FormTextFieldContainer zipCodeField = (FormTextFieldContainer) field;
                zipCode = zipCodeField.getFieldValue().replace("-","");
            }
        }
        map.put("Address|ZipCode", zipCode == null ? "" : zipCode);
        map.put("SearchRadius",""+getSearchRadius(SEARCH_TYPE.ZIPCODE));
        map.put("Results", "100");
        return map;
    }

    public static Pharmacy createPharmacyFromJson(JSONObject jsonObject) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = jsonObject;
        pharmacy.storeName = jsonObject.optString("StoreName");
        pharmacy.addressLine1 = jsonObject.optString("Address|AddressLine1");
        pharmacy.addressLine2 = jsonObject.optString("Address|AddressLine2");
        pharmacy.state = jsonObject.optString("Address|State");
        pharmacy.zip = jsonObject.optString("Address|ZipCode");
        pharmacy.primaryPhone = jsonObject.optString("PrimaryPhone");
        pharmacy.pharmacy_id = jsonObject.optString("id");
        pharmacy.erxVendorId = jsonObject.optString("erx_vendor_id");
        pharmacy.erxVendorCode = jsonObject.optString("erx_vendor_code");
        pharmacy.distance = jsonObject.optString("distance");
        pharmacy.city = jsonObject.optString("Address|City");
        pharmacy.isBranded = jsonObject.optString("isBranded");

        String latitude = jsonObject.optString("Address|Latitude");
        String longitude = jsonObject.optString("Address|Longitude");

        // Latitude is parsed first. If it fails, neither coordinate is set, and if only longitude
        // fails, lat is set while lng keeps its default. An empty string fails to parse as well.
        try {
            pharmacy.lat = Double.parseDouble(latitude);
            pharmacy.lng = Double.parseDouble(longitude);
        } catch (NumberFormatException e) { }

        String addressString = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
        pharmacy.addressString.append(addressString);

        return pharmacy;
    }

    /**
     * With a drop-down, recent mode means its text is the recent-pharmacies label. Without one,
     * recent mode means non-empty recent data exists.
     */
    @Override
    public boolean isRecentData() {
        return (searchByContainer != null && searchByContainer.text.equals("Recent Pharmacies")) ||
                (searchByContainer == null && (recentDataArray != null && recentDataArray.length() > 0));
    }

    /**
     * With a ListViewAction delegate, opens the new-pharmacy screen and hands it the delegate so
     * the manual entry can be reported back. Otherwise it opens the add-manually screen with no
     * delegate.
     */
    @Override
    public void onFooterButtonTapped(){
        Object delegate = screenData.delegate;
        ListViewAction fpcDelegate = null;

        if (delegate != null && delegate instanceof ListViewAction) {
            fpcDelegate = (ListViewAction) delegate;
            NewPharmacyViewController ncvc = (NewPharmacyViewController) Screen.loadScreenByName(activity, "PharmacyNewManual");
            if (ncvc != null) {
                ncvc.screenData.delegate = fpcDelegate;
                navigationController.pushViewController(ncvc, true);
            }
        }else {
            BaseViewController vc = Screen.loadScreenByName(activity, "PharmacyAddManually");
            if (vc != null) {
                navigationController.pushViewController(vc, true);
            }
        }
    }

    /**
     * A non-null return blocks the action. Once a row is selected, base validation, the state
     * match and the row spinner are all handled here. Without a selected row, only the base check
     * runs and its error is shown.
     */
    @Override
    public String validateFieldCompletion(Field field) {
        if(selectedRow != null) {
            String validationError = super.validateFieldCompletion(field);
            if (validationError != null) {
                mainAct.showError(validationError);
                return validationError;
            }

            Object state = urlRequest.params.get("state");
            if(state != null && state instanceof String){

                String rowState = ((TableRowData)selectedRow.getTag(R.id.table_row_key)).rawData.optString("Address|State");
                boolean isMailOrderFlg = ((TableRowData)selectedRow.getTag(R.id.table_row_key)).rawData.optString("mail_order_flg").equals("Y");
                JSONArray serviceableProvArr = ((TableRowData)selectedRow.getTag(R.id.table_row_key)).rawData.optJSONArray("serviceable_provinces");
                String stateParam = ((String)state).toLowerCase(Locale.ENGLISH);
                // Check for mail order flag and for serviceable provinces array
                if ((!isMailOrderFlg && rowState != null && !stateParam.equals(rowState.toLowerCase(Locale.ENGLISH))) || (serviceableProvArr != null && !serviceableProvArr.toString().toLowerCase(Locale.ENGLISH).contains(stateParam))) {
                    // The spinner is stopped and the selection cleared so the next tap starts
                    // fresh. This message is returned, not shown here, unlike the base validation
                    // error.
                    stopRowActivityIndicatorView(selectedRow);
                    selectedRow = null;
                    String message;

                    if(ApiInstance.isTalkbackEnabled())
                    {
                        message = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s",
                                ApiInstance.activityHelper
                                        .getLocalizedString("The pharmacy you select must be in the same state as your visit."));
                    }else{
                        message = ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
                    }
                    return message;
                }
            }

            // The spinner stays on the row until actionSuccessCompletion or
            // actionFailureCompletion stops it.
            startRowActivityIndicatorView(selectedRow);
            return null;
        }else{
            String validationError = super.validateFieldCompletion(field);
            if (validationError != null) {
                mainAct.showError(validationError);
            }
            return validationError;
        }
    }

    /**
     * When the delegate is a ListViewAction and the response has no screens, the response JSON
     * goes back to the delegate and the modal is closed. The base handling runs in every case.
     */
    @Override
    public void actionSuccessCompletion(URLResponse response) {

        if(selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
        if(screenData.delegate != null){
            if (screenData.delegate instanceof ListViewAction) {
                ListViewAction listViewAction = (ListViewAction)screenData.delegate;
                if(response.responseScreens.size() == 0) {
                    listViewAction.reloadWithData(response.responseJSON);
                    mainAct.navigationController.hideModalScreen(true);
                }
            }
        }
        super.actionSuccessCompletion(response);
    }

    /**
     * The row spinner is stopped before the base failure handling runs.
     */
    @Override
    public void actionFailureCompletion(Error error) {
        if(selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
        super.actionFailureCompletion(error);
    }

    @Override
    public String locationAlertMessage(){
        return ApiInstance.activityHelper.getLocalizedString("Allowing location services will make it easier to find your local pharmacy.");
    }

    /**
     * The map selector runs a search instead of opening the map directly. pushMapScreen is called
     * only after a search in a location mode returns results.
     */
    @Override
    public void invokeSelector(String selector) {
        if(selector.equals("pushMapScreen:")){
            doSearch();
        }else{
            super.invokeSelector(selector);
        }

    }

    /**
     * Zip and city searches start at once. Current location first goes through the location
     * handler's checks with this controller as listener, which the location overrides below
     * respond to, and stopLoading is passed as a callback.
     */
    private void doSearch(){
        Logger.TDLogI(this," doSearch(): " + searchType);
        switch(searchType){
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            case CURRENT_LOCATION:
                mainAct.locationHandler.performLocationChecks(
                        () -> stopLoading(),
                        this);
                break;
            default:
                break;
        }
    }

    /**
     * After the base handling and a network check, starts the task with location params. That map
     * is null when no location has been fetched, a case the task handles.
     */
    @Override
    public void onLocationReceived(Location location) {
        super.onLocationReceived(location);
        Logger.TDLogI(this," onLocationReceived: " + location);
        if(Misc.isNetworkAvailable(mainAct) == false){
            displayNoInternetError();
            return;
        }
        new SearchPharmaciesTask().execute(getSearchParamsByLocation());
    }

    /**
     * Asks for the last location with this controller as listener, passing stopLoading and
     * startLoading as the callbacks.
     */
    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this," onLocationPermissionGranted()");
        mainAct.locationHandler.getLastLocation(
                this,
                () -> stopLoading(),
                () -> startLoading()
        );
    }

    /**
     * The button spinner started for the search is stopped because no search will run.
     */
    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogI(this," step4 location permissions DENIED");
        stopLoading();
    }

    /**
     * Only direct children of the items container are scanned, so nested call-to-action buttons
     * are not affected.
     */
    private void startLoading(){
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++){
            View view = screenItemsContainer.getChildAt(i);
            if(view instanceof CallToActionButton){
                CallToActionButton btn = (CallToActionButton)view;
                btn.startActivityIndicatorView();
            }
        }
    }
    private void stopLoading(){
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++){
            View view = screenItemsContainer.getChildAt(i);
            if(view instanceof CallToActionButton){
                CallToActionButton btn = (CallToActionButton)view;
                btn.stopActivityIndicatorView();
            }
        }
    }
    /**
     * The map gets the same request and response objects and the delegate. The pharmacies list is
     * stored as the same list object, so later clears here also change what the map screen holds.
     */
    private void pushMapScreen(){
        PharmacyMapViewController mapScreen = (PharmacyMapViewController)Screen.loadScreenByName(activity, "PharmacyMapScreen");
        if(mapScreen != null){
            mapScreen.urlRequest = urlRequest;    // carry the same request params to the map
            mapScreen.urlResponse = urlResponse;  // carry the first response along
            mapScreen.screenData.data.put("pharmacies_list_data", pharmacies);
            mapScreen.screenData.delegate = screenData.delegate; // pass the delegate on to the map screen
            navigationController.pushViewController(mapScreen, true);
        }
    }

    @Override
    public String footerHeaderText() { return ""; }

    @Override
    public String footerAddText() { return ""; }

    /**
     * Runs when the no-results alert is cancelled. With the screen reader on and outside automated
     * testing, it clears the last focus and moves accessibility focus to the header.
     */
    private void onNoPharmFoundAlertCancelAction() {
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            activity.clearLastFocusedView();

            if(header != null) {
                header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }
    /**
     * Runs the pharmacy search off the UI thread. The result pair is (found, extra): extra is the
     * found pharmacies on success, the API error on a failed zip code search, otherwise null.
     */
    protected class SearchPharmaciesTask extends AsyncTask<HashMap, Void, Pair<Boolean,?>> {

        /**
         * Runs on the UI thread before doInBackground, so the button spinners show while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();
        }

        @Override
        protected Pair<Boolean,?> doInBackground(HashMap... params) {
            // Gives the worker thread a fixed name, which then appears in thread listings and log
            // output.
            Thread.currentThread().setName("td__SearchPharmaciesTask");

            // Without a fetched location, a current-location search ends at once as not found, so
            // a null params map is never posted in that mode.
            boolean locationSearchInvalid = searchType == SEARCH_TYPE.CURRENT_LOCATION && mainAct.locationHandler.getLastFetchedLocation() == null;
            if(locationSearchInvalid) {
                return new Pair(false,null);
            }

            // The search map is nested under "PharmacySearch", and hidden fields are added at the
            // top level. A hidden field whose name is already present is skipped, so the first
            // value wins.
            HashMap<String,Object> params1 = new HashMap<>();
            params1.put("PharmacySearch", params[0]);
            for(Field field : screenData.hiddenFields) {
                if(!params1.containsKey(field.name)){
                    Logger.TDLogI(this," addParamsFromBaseViewController: adding hidden field to params: " + field.name + " : " + field.text);
                    params1.put(field.name, field.text);
                }
            }

            // Adding logged in member information to the api call
            if(ApiInstance.currentUser != null) {
                params1.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
            }

            // A blocking call on the worker thread. The returned pair holds a success flag and, on
            // success, the response JSON.
            Pair pair =  ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "erx/pharmacy/search", params1,false);
            if(Boolean.TRUE.equals(pair.first)) {
                JSONObject response = (JSONObject) pair.second;
                JSONArray pharmaciesArray = response.optJSONArray("Pharmacies");
                // The lists are cleared only when results arrive, so an empty response keeps the
                // previous results on screen. The lists change on the UI thread in onPostExecute.
                if (pharmaciesArray != null && pharmaciesArray.length() != 0) {
                    int length = pharmaciesArray.length();

                    // dataArray is assigned here on the worker thread, whereas the pharmacy lists
                    // are changed only later in onPostExecute.
                    dataArray = pharmaciesArray;
                    ArrayList<Pharmacy> found = new ArrayList<>();

                    for (int i = 0; i < length; i++) {
                        JSONObject pharmacyObj = pharmaciesArray.optJSONObject(i);
                        if (pharmacyObj != null) {
                            Pharmacy pharmacy = createPharmacyFromJson(pharmacyObj);
                            found.add(pharmacy);
                        }
                    }
                    return new Pair(true, found);
                }
            }else if(searchType == SEARCH_TYPE.ZIPCODE) {
                // A failed call in zip mode is returned as-is so onPostExecute can show its error.
                // Failures in other modes, and successes with no pharmacies, fall through to a
                // not-found pair.
                return pair;
            }
            return new Pair(false,null);
        }

        /**
         * On the UI thread, marks that a search happened and updates the footer, then applies the
         * results and decides whether the no-results alert is shown.
         */
        @Override
        protected void onPostExecute(Pair<Boolean,?> pair) {
            super.onPostExecute(pair);

            didSearch = true;
            updateTableFooter();

            // If pharmacies were found, the location based searches show them on the map screen.
            boolean showErrorModel = true;
            // Results replace both lists, so the recent list stops showing until resetRecent
            // reloads it.
            if(Boolean.TRUE.equals(pair.first)) {
                pharmacies.clear();
                recentPharmacies.clear();
                pharmacies.addAll((ArrayList<Pharmacy>) pair.second);
                // In recent or no-selection mode, results are only stored: no rows are built, no
                // map is opened and no alert is shown.
                if(searchType == SEARCH_TYPE.RECENT || searchType == SEARCH_TYPE.NO_SELECTION) {
                    showErrorModel = false;
                } else {
                    // display data on a map
                    preparePharmaciesList();
                    // The alert shows only if no rows were built. If every entry in a non-empty
                    // array failed to parse, the list is empty, so the alert shows and the map
                    // still opens.
                    showErrorModel = tableRows.size() == 0;
                    pushMapScreen();
                }
            }else if(pair.second != null && pair.second instanceof Error){
                // An API error from a zip search is shown in place of the no-results alert.
                mainAct.showError(((Error)pair.second).errorString);
                showErrorModel = false;
            }

            stopLoading();

            // The alert offers a manual-add button, which dismisses the alert before opening the
            // manual screen, and a "Search again" cancel that returns focus to the header.
            if(showErrorModel) {
                ArrayList<Field> footerFields = new ArrayList<Field>();
                Field fieldAdd = new Field();
                fieldAdd.title = (ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually"));
                fieldAdd.color = screenData.barColor;
                fieldAdd.clickActionListener = (field) -> {
                    mainAct.dismissAlertView(true);
                    onFooterButtonTapped();
                };
                footerFields.add(fieldAdd);

                mainAct.showAlertView(
                        null,
                        ApiInstance.activityHelper.getLocalizedString("No Pharmacies Found"),
                        ApiInstance.activityHelper.getLocalizedString(
                                "Please update pharmacy search criteria or you can add a pharmacy " +
                                        "manually, but it may lead to processing delays of a few hours."),
                        ApiInstance.activityHelper.getLocalizedString("Search again"),
                        footerFields,
                        false,
                        () -> onNoPharmFoundAlertCancelAction());
            }
        }
    }
}
