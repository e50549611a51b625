/*
 * Adds a new authorized consenter. A non-empty phone number is reformatted with
 * Misc.formatPhoneForURLRequest before the request goes out, and after success the modal is
 * hidden.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

public final class AuthorizedConsenterNewViewController extends BaseViewController {

    public static final String NAME = "AuthorizedConsenterNewViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // The modal is hidden inside the post-refresh task, so it closes only after the base class
        // has run the refresh it performs on success.
        super.actionSuccessCompletion(response, new PostRefreshStackTask() {
            @Override
            public void execute() {
                mainAct.navigationController.hideModalScreen();
            }
        });
    }

    @Override
    public URLRequest buildURLRequest(){
        URLRequest urlRequest = super.buildURLRequest();
        if(urlRequest.params.get("phone_number") != null && !((String) urlRequest.params.get("phone_number")).isEmpty()){
            urlRequest = Misc.formatPhoneForURLRequest(urlRequest, null, true);
        }

        return urlRequest;
    }
}
