/*
 * Submits a new pharmacy form: before sending, it splits the first phone/fax number into an area
 * code and the remaining digits, and on success it reloads the calling list with the response and
 * dismisses this modal screen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Misc;

public final class NewPharmacyViewController extends BaseViewController {

    public static final String NAME = "NewPharmacyViewController";

    @Override
    public void actionSuccessCompletion(URLResponse urlResponse) {
        super.actionSuccessCompletion(urlResponse);

        // reload the calling VC
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction) {
            ((ListViewAction)screenData.delegate).reloadWithData(urlResponse.responseJSON);
        }

        // hide this screen
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainAct.navigationController.hideModalScreen(true);
            }
        }, 100);
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();

        // massage the phone number
        final String PHONE_FAX_PHONE_NUMBER_KEY = "phone_faxes.0.phone_number";
        final String PHONE_FAX_PHONE_AREA_CODE_KEY = "phone_faxes.0.area_code";
        String areaCode = "";
        Object phoneNumber_ = urlRequest.params.get(PHONE_FAX_PHONE_NUMBER_KEY);
        // Applies only when the parameter is a String; other values are left as they are.
        if (phoneNumber_ != null && phoneNumber_ instanceof String) {
            String phoneNumber = Misc.removeSpecialPhoneNumberCharacters(phoneNumber_.toString());
            // Example: a cleaned number "5551234567" becomes area code "555" and number "1234567".
            // With three or fewer characters the area code stays empty and the number is kept
            // whole.
            if (phoneNumber.length() > 3) {
                areaCode = phoneNumber.substring(0, 3);
                phoneNumber = phoneNumber.substring(3);
            }
            // Both keys are always written here, so the area code parameter is sent even when
            // empty.
            urlRequest.params.put(PHONE_FAX_PHONE_AREA_CODE_KEY, areaCode);
            urlRequest.params.put(PHONE_FAX_PHONE_NUMBER_KEY, phoneNumber);
        }

        return urlRequest;
    }
}
