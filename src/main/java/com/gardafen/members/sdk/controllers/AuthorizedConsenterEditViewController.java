/*
 * Edits an existing authorized consenter. Before the base setup it copies screen_data.selectedData
 * into the form fields and carries non_member_id as a hidden field. When the request is built, the
 * phone number is split into an area code and the rest. After a successful request the screen is
 * popped.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;

import java.util.HashMap;

import org.json.JSONObject;

public final class AuthorizedConsenterEditViewController extends BaseViewController {

    public static final String NAME = "AuthorizedConsenterEditViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        // On success the screen is popped, returning to the screen that opened it.
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void setupScreenWithData(Screen screen) {
        // screen_data must be a JSONObject holding a selectedData object; otherwise the fields
        // keep the values the screen arrived with.
        Object screen_data = screen.data.get("screen_data");
        JSONObject data = null;
        if (screen_data != null && screen_data instanceof JSONObject) {
            data = ((JSONObject) screen_data).optJSONObject("selectedData");
        }

        if (data != null) {
            // The form's phone_number field is filled from home_phone. optString returns "" for
            // absent keys, so a missing value blanks the field.
            for (Field field : screen.fields) {
                if (field.name.equals("first_nm")) {
                    field.text = data.optString("first_nm");
                }

                if (field.name.equals("last_nm")) {
                    field.text = data.optString("last_nm");
                }

                if (field.name.equals("phone_number")) {
                    field.text = data.optString("home_phone");
                }
            }

            // The hidden id is sent only when selectedData contains it.
            if (data.has("non_member_id")) {
                HashMap<String, String> hiddenFieldValues = new HashMap<>();
                hiddenFieldValues.put("non_member_id", data.optString("non_member_id"));
                addHiddenFields(hiddenFieldValues);
            }
        }

        // Runs last so the base setup sees the field texts and hidden fields set above.
        super.setupScreenWithData(screen);
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();

        Object phoneNumberObject = urlRequest.params.get("phone_number");

        if (phoneNumberObject != null && phoneNumberObject instanceof String) {
            String phone = (String) phoneNumberObject;

            phone = Misc.removeSpecialPhoneNumberCharacters(phone);

            // After Misc strips special characters, the first three digits become area_code and
            // the rest phone_number, e.g. "5551234567" gives "555" and "1234567"; values shorter
            // than 10 characters are sent unchanged.
            if (phone.length() >= 10) {
                String area_code = phone.substring(0, 3);
                String phone_number = phone.substring(3);
                urlRequest.params.put("area_code", area_code);
                urlRequest.params.put("phone_number", phone_number);
            }
        }

        return urlRequest;
    }
}
