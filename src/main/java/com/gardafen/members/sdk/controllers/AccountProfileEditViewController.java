/*
 * Saves the profile edit form and pops the screen on success. Before sending, the request has its
 * two phone entries formatted, and it also carries the hearing-impaired checkbox value under an
 * extra key.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

public final class AccountProfileEditViewController extends BaseViewController {
    public static final String NAME = "AccountProfileEditViewController";


    @Override
    public void actionSuccessCompletion(final URLResponse inURLResponse) {
        super.actionSuccessCompletion(inURLResponse);
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public URLRequest buildURLRequest() {
        final URLRequest aURLRequest = super.buildURLRequest();
        
        // Formatting is chained: the request returned for prefix "phone_faxes.0." is formatted
        // again for "phone_faxes.1.", and that result is returned.
        URLRequest aURLRequestNew = Misc.formatPhoneForURLRequest(aURLRequest, "phone_faxes.0.");
        aURLRequestNew = Misc.formatPhoneForURLRequest(aURLRequestNew, "phone_faxes.1.");

        Field aHearingImpairedField = Field.getFieldByName(this.screenData.fields, "hearing_impaired");
        // Skipped when the screen has no hearing_impaired field or its view has not been built.
        if(aHearingImpairedField != null && aHearingImpairedField.view != null) {
            FormCheckboxContainer aView = (FormCheckboxContainer)aHearingImpairedField.view;

            // The param is added only when the checkbox reports a non-null value, and it goes
            // under the key "hearing_impaired_orig".
            if(aView.getFieldValue()!=null)
                this.urlRequest.params.put("hearing_impaired_orig", aView.getFieldValue());
        }
        return aURLRequestNew;
    }
}
