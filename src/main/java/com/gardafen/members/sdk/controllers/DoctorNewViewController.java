/*
 * After a successful save, calls the base completion, reloads the delegate list with the response
 * JSON when the delegate is a ListViewAction, and then hides the modal screen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

public final class DoctorNewViewController extends BaseViewController {

    public static final String NAME = "DoctorNewViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        if (this.screenData.delegate != null && this.screenData.delegate instanceof ListViewAction)
            ((ListViewAction) this.screenData.delegate).reloadWithData(response.responseJSON);

        this.mainAct.navigationController.hideModalScreen();
    }
}
