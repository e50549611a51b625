package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

/**
 * Message Center reply screen.
 */
public final class MessageCenterReplyViewController extends BaseViewController
{
    /** The name. */
    public static final String NAME = "MessageCenterReplyViewController";

    @Override
    public void actionSuccessCompletion(final URLResponse response)
    {
        // when the response carries screens to show, show them instead of hiding the modal screen
        if (response.shouldShowScreens())
        {
            configureResponseScreen(response);
        }
        else
        {
            super.actionSuccessCompletion(response);

            // on success, dismiss the modal screen
            mainAct.navigationController.hideModalScreen();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is hidden on both kinds of pause so it does not stay over the next screen.
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onActivityPaused()
    {
        super.onActivityPaused();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public URLRequest buildURLRequest()
    {
        final URLRequest req = super.buildURLRequest();
        // "selectedData" is kept out of the reply request's parameters.
        if (req.params.containsKey("selectedData"))
            req.params.remove("selectedData");

        return req;
    }
}
