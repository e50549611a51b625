/*
 * Adds pharmacy-specific checks to field validation on a manual pharmacy entry form. Once the base
 * validation passes, the entered state or province must equal the request's "state" parameter when
 * that parameter is set; otherwise a localized error is returned, wrapped in a "1 of 1: %s"
 * template when TalkBack is on. On success the form's text values are joined into a name, address
 * and phone summary, which is put into urlRequest.params under "pharmacy_view" on every successful
 * call.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ManualPharmacyViewController extends BaseViewController {

    public static final String NAME = "ManualPharmacyViewController";

    @Override
    public String validateFieldCompletion(final Field field) {
        final String errorMessage = super.validateFieldCompletion(field);
        if (errorMessage != null) {
            return errorMessage;
        }

        final View stateInput = fields.get("manual_pharmacy.address.state_province");
        if (stateInput != null && stateInput instanceof FormTextFieldContainer) {
            final String enteredState = ((FormTextFieldContainer)stateInput).getFieldValue();
            final Object state = urlRequest.params.get("state");
            // The comparison is exact and case-sensitive, so for example "ny" against a stored
            // "NY" fails; when no "state" parameter exists, any entered value passes.
            if (state != null && !enteredState.equals(state.toString())) {
                if (ApiInstance.isTalkbackEnabled()) {
                    return ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit."));
                }
                return ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
            }
        }

        // Each part defaults to "" so the summary is still built when a field is missing or is not
        // a text container; a missing part just leaves a gap such as ", " with nothing before it.
        String phone = "";
        String address1 = "";
        String city = "";
        String state = "";
        String postal = "";
        String pharmacyNm = "";

        final View pharmacyNmInput = fields.get("manual_pharmacy.pharmacy_nm");
        if (pharmacyNmInput != null && pharmacyNmInput instanceof FormTextFieldContainer) {
            pharmacyNm = ((FormTextFieldContainer)pharmacyNmInput).text;
        }

        final View phoneInput = fields.get("manual_pharmacy.phone.phone_number");
        if (phoneInput != null && phoneInput instanceof FormTextFieldContainer) {
            phone = ((FormTextFieldContainer)phoneInput).text;
        }

        final View addressLine1Input = fields.get("manual_pharmacy.address.address_line1");
        if (addressLine1Input != null && addressLine1Input instanceof FormTextFieldContainer) {
            address1 = ((FormTextFieldContainer)addressLine1Input).text;
        }

        final View cityInput = fields.get("manual_pharmacy.address.city");
        if (cityInput != null && cityInput instanceof FormTextFieldContainer) {
            city = ((FormTextFieldContainer)cityInput).text;
        }

        // This is the same field that stateInput checked above, but here it is read through text
        // rather than getFieldValue.
        final View stateInput2 = fields.get("manual_pharmacy.address.state_province");
        if (stateInput2 != null && stateInput2 instanceof FormTextFieldContainer) {
            state = ((FormTextFieldContainer)stateInput2).text;
        }

        final View postalInput = fields.get("manual_pharmacy.address.postal");
        if (postalInput != null && postalInput instanceof FormTextFieldContainer) {
            postal = ((FormTextFieldContainer)postalInput).text;
        }

        // A nine-character postal value is cut to its first five characters, e.g. "123456789"
        // becomes "12345"; any other length, including "12345-6789", is kept as entered.
        if (postal.length() == 9) {
            postal = postal.substring(0, 5);
        }

        // For example, "1 Main St", "Anytown", "IL" and "62701" give "1 Main St\nAnytown, IL
        // 62701"; the summary then adds the pharmacy name above this block and the phone below it.
        final String addressBlock = address1 + "\n" + city + ", " + state + " " + postal;
        final String viewString = pharmacyNm + "\n" + addressBlock + "\n" + phone;
        urlRequest.params.put("pharmacy_view", viewString);

        // Returning null marks the field as valid, matching the base method, which returns a
        // message only on failure.
        return null;
    }
}
