/*
 * Saves the emergency contact form with its phone values reformatted, then pops the screen through
 * the base success handler's post-refresh callback.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

public final class AccountEmergencyContactEditViewController extends BaseViewController {
    public static final String NAME = "AccountEmergencyContactEditViewController";

    @Override
    public void actionSuccessCompletion(final URLResponse inURLResponse) {
        // The pop is handed to the base handler as a PostRefreshStackTask instead of running
        // directly, so the base class decides when it runs.
        super.actionSuccessCompletion(inURLResponse, new PostRefreshStackTask() {
            @Override
            public void execute() {
                navigationController.popScreen(true, false, null);
            }
        });
    }

    @Override
    public URLRequest buildURLRequest() {
        final URLRequest aURLRequest = super.buildURLRequest();
        // A null prefix is passed to the formatter, unlike the profile screen, which passes
        // "phone_faxes.N." prefixes.
        return Misc.formatPhoneForURLRequest(aURLRequest, null);
    }
}
