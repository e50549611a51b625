/*
 * Parses a JSON array of pharmacies into Pharmacy objects and list rows, and lets the user open an
 * add screen or remove an entry. getListData pulls the "pharmacies" array out of the screen data.
 * setDataRows hands recentDataArray to setPharmaciesList, which builds each entry with
 * getPharmacyFromJson, then adds one TableRowData per pharmacy to tableRows. pharmaciesList and
 * tableRows stay in step: removePharmacy deletes from the list and rebuilds every row, while
 * hasMoreResults and the empty-list title read the list.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListViewController extends ListViewController {

    public static final String NAME = "PharmacyListViewController";

    /**
     * Parsed pharmacies in display order, refilled by setPharmaciesList and also read by
     * hasMoreResults and removePharmacy.
     */
    private ArrayList<Pharmacy> pharmaciesList = new ArrayList<>();

    /**
     * Sets up the list of pharmacies and its related objects
     */
    @Override
    public void setDataRows() {

        setPharmaciesList(mainAct, recentDataArray, pharmaciesList);

        // Create the display data.
        tableRows.clear();
        for (Pharmacy pharmacy : pharmaciesList) {

            // Each row shows the name and address and carries the pharmacy's raw JSON plus its 24
            // hour and mail order flags; removePharmacy copies this same setup when it rebuilds
            // rows.
            TableRowData rowData = new TableRowData(
                    pharmacy.storeName,
                    pharmacy.addressString,
                    pharmacy.rawData,
                    this);
            rowData.is24hr = pharmacy.is24hr;
            rowData.isMailOrder = pharmacy.isMailOrder;
            if (!ApiInstance.isAutomatedTesting) {
                rowData.applyAccessibilityLabel(pharmacy);
            }

            tableRows.add(rowData);
        }
    }

    /**
     * Clears the given list first, so a null array leaves it empty; array entries that are not
     * JSON objects are skipped instead of failing.
     */
    public static void setPharmaciesList(Context context, JSONArray dataArray, ArrayList<Pharmacy> pharmaciesList) {
        // Create the pharmacy list.
        pharmaciesList.clear();
        if (dataArray == null) return;
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject pharmacyJSON = dataArray.optJSONObject(i);
            if (pharmacyJSON == null) continue;
            Pharmacy pharmacy = getPharmacyFromJson(context, pharmacyJSON);
            pharmaciesList.add(pharmacy);
        }
    }

    /**
     * Every value is read with opt methods, so a missing key gives an empty string or skips a
     * block instead of throwing.
     */
    public static Pharmacy getPharmacyFromJson(Context contex, JSONObject pharmacyJSON) {
        Pharmacy pharmacy = new Pharmacy();

        // Set the raw data and other critical data.
        pharmacy.rawData = pharmacyJSON;

        // Get the name of the pharmacy.
        pharmacy.storeName = pharmacyJSON.optString("pharmacy_nm");

        // Parse out the address attributes
        JSONObject addressObj = pharmacyJSON.optJSONObject("address");
        if (addressObj != null) {
            pharmacy.addressLine1 = addressObj.optString("address_line1");
            pharmacy.addressLine2 = addressObj.optString("address_line2");
            pharmacy.city = addressObj.optString("city");
            pharmacy.state = addressObj.optString("state_province");
            pharmacy.zip = addressObj.optString("postal");
        }

        // Build up the address string.
        pharmacy.addressStringRaw = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
        pharmacy.addressString.append(pharmacy.addressStringRaw);

        // Fill the rest of the information.
        pharmacy.is24hr = pharmacyJSON.optString("twenty_four_hour_flg").equals("Y");
        pharmacy.is24hrLabel = pharmacyJSON.optString("twenty_four_hour_flg_label");
        pharmacy.isMailOrder = pharmacyJSON.optString("mail_order_flg").equals("Y");

        // Get the phone number.
        JSONObject numberObj = pharmacyJSON.optJSONObject("work_phone");
        if (numberObj != null) {
            String areaCode = numberObj.optString("area_code");
            String numero = numberObj.optString("phone_number");
            pharmacy.primaryPhone = areaCode + numero;

            // Reformat it into and actual phone number
            if (!pharmacy.primaryPhone.isEmpty() && numero.length() > 4) {
                String formattedNumber = "(" + areaCode + ") ";
                formattedNumber += numero.substring(0, 3) + "-" + numero.substring(3, numero.length());
                pharmacy.formattedPhoneNumber = formattedNumber;
            }
        }

        // Get the fax number.
        numberObj = pharmacyJSON.optJSONObject("work_fax");
        if (numberObj != null) {
            String areaCode = numberObj.optString("area_code");
            String numero = numberObj.optString("phone_number");
            String faxNumber = areaCode + numero;

            // Reformat it into and actual phone number
            if (!faxNumber.isEmpty() && numero.length() > 4) {
                String formattedNumber = "(" + areaCode + ") ";
                formattedNumber += numero.substring(0, 3) + "-" + numero.substring(3, numero.length());
                pharmacy.formattedFaxNumber = formattedNumber;
            }
        }

        // Get the pharmacy IDs.
        pharmacy.erxVendorId = pharmacyJSON.optString("erx_vendor_id");
        pharmacy.erxVendorCode = pharmacyJSON.optString("erx_vendor_code");
        pharmacy.pharmacy_id = pharmacyJSON.optString("pharmacy_id");

        return pharmacy;
    }

    @Override
    public String listTitle(boolean noResults) {
        // The pharmacy list screen uses its own fixed titles.
        if (screenData.name.equals("PharmacyList")) {
            if (noResults) {
                return ApiInstance.activityHelper.getLocalizedString("You have no saved pharmacies");
            } else {
                return ApiInstance.activityHelper.getLocalizedString("Your pharmacies");
            }
        } else {
            return super.listTitle(noResults);
        }
    }

    @Override
    public String footerAddText() {
        // A string "footer_text" in the screen data overrides the label; any other type or a
        // missing value gives the localized default.
        Object footerText = Misc.screenDataObject(screenData, "footer_text");
        if (footerText instanceof String) {
            return (String)footerText;
        }

        return ApiInstance.activityHelper.getLocalizedString("Add a Pharmacy");
    }

    @Override
    public JSONArray getListData() {
        // Get the list of pharmacy data.
        Object screenDataObj;
        // Returns null when "screen_data" is absent, not a JSONObject, or has no "pharmacies"
        // array; setPharmaciesList treats null as an empty list.
        if (screenData.data.containsKey("screen_data") && (screenDataObj = screenData.data.get("screen_data")) instanceof JSONObject) {
            JSONObject screenObj = (JSONObject)screenDataObj;
            return screenObj.optJSONArray("pharmacies");
        }

        return null;
    }

    @Override
    public boolean hasMoreResults() {
        // True when more pharmacies were parsed than the inherited numberOfRows limit, e.g. 12
        // pharmacies with numberOfRows 10.
        return (pharmaciesList.size() > numberOfRows);
    }

    @Override
    public void onFooterButtonTapped() {
        // Load up the add screen.
        Screen addScreenData = ApiInstance.data.getScreenByName("PharmacyAddSearch");
        if (addScreenData == null) return;
        // The add screen reports to this controller as its delegate, and the controller picked by
        // its osController reuses this screen's urlRequest before being shown modally.
        addScreenData.delegate = this;

        // Push the add screen.
        BaseViewController vc = mainAct.viewControllers.get(addScreenData.osController);
        vc.screenData = addScreenData;
        vc.urlRequest = urlRequest;
        navigationController.showModalScreen(vc, null);
    }

    public void removePharmacy(JSONObject pharmacyJSON) {
        // recentDataArray is refreshed before the null check, so it changes even when pharmacyJSON
        // is null.
        recentDataArray = getListData();

        // Let's remove the pharmacy from the list.
        if (pharmacyJSON == null) return;
        String searchString = pharmacyJSON.optString("erx_vendor_id");
        String pharmacyId = pharmacyJSON.optString("pharmacy_id");
        for (Pharmacy pharmacy : pharmaciesList) {
            // Ids compare case-insensitively and an empty id never matches, so an entry is removed
            // if either its erx vendor id or its pharmacy id agrees.
            Boolean erx_vendor_match = !searchString.isEmpty() && pharmacy.erxVendorId.equalsIgnoreCase(searchString);
            Boolean pharmacy_id_match = !pharmacyId.isEmpty() && pharmacy.pharmacy_id.equalsIgnoreCase(pharmacyId);
            if (erx_vendor_match || pharmacy_id_match) {
                // Remove the pharmacy
                pharmaciesList.remove(pharmacy);
                // All rows are rebuilt from the remaining pharmacies so tableRows keeps the same
                // order and count as pharmaciesList.
                tableRows.clear();
                for (Pharmacy pharmacyLoop : pharmaciesList) {
                    // These rebuilt rows copy the 24 hour, mail order and accessibility
                    // settings that setDataRows applies.
                    TableRowData rowData = new TableRowData(pharmacyLoop.storeName, pharmacyLoop.addressString, pharmacyLoop.rawData, this);
                    rowData.is24hr = pharmacyLoop.is24hr;
                    rowData.isMailOrder = pharmacyLoop.isMailOrder;
                    if (!ApiInstance.isAutomatedTesting) {
                        rowData.applyAccessibilityLabel(pharmacyLoop);
                    }
                    tableRows.add(rowData);
                }
                reloadTable(() -> mainAct.navigationController.popScreen(true, false, screenData.name));

                // Only the first match is removed; breaking right away also stops the for-each
                // loop from advancing over the list it just changed, which would throw
                // ConcurrentModificationException.
                break;
            }
        }

        // This runs whether or not a match was found, so an already empty list also switches the
        // header to the no-results title.
        if (pharmaciesList.size() == 0) {
            // Update the list title.
            header.setText(listTitle(true));
        }
    }
}
