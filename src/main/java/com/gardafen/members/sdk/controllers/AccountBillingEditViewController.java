/*
 * Handles the result of saving an edited billing card form and binds the card and address fields
 * that the credit card base class works with. On success, the response JSON decides the route.
 * When MessageRoomViewController reports it as coming from the message room, every message room
 * controller on the navigation stack receives the response and the modal is hidden. Otherwise the
 * base success handling runs and the screen is popped. setScreenData looks up each field view by
 * its server key and then sets up the card scan button.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.CreditCardController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.Stack;

public final class AccountBillingEditViewController extends CreditCardController {
    public static final String NAME = "AccountBillingEditViewController";

    @Override
    public void actionSuccessCompletion(final URLResponse inURLResponse) {
        final boolean fromMessageRoom = MessageRoomViewController.isFromMessageRoom(inURLResponse.responseJSON);

        if (fromMessageRoom) {
            final Stack<BaseViewController> aControllers = mainAct.navigationController.controllers;
            // The whole stack is walked rather than stopping at the first match, so every stacked
            // message room controller gets the billing response.
            for (int i = 0; i < aControllers.size(); i++) {
                final BaseViewController aVC = aControllers.get(i);
                if (aVC instanceof MessageRoomViewController) {
                    final MessageRoomViewController aMessageRoomViewController = (MessageRoomViewController) aVC;
                    aMessageRoomViewController.onBillingSuccess(inURLResponse.responseJSON);
                }
            }

            // This path skips the base success handling and closes the editor with hideModalScreen
            // instead of popScreen.
            mainAct.navigationController.hideModalScreen();

        } else {
            super.actionSuccessCompletion(inURLResponse);
            mainAct.navigationController.popScreen(true, false, null);
        }
    }

    @Override
    public void setScreenData(Screen inScreenData) {
        // Each view is looked up by its server key and cast. A lookup that returns null leaves the
        // member null, and a view of another type would fail the cast.
        firstName = (FormTextFieldContainer) this.fields.get("first_nm");
        lastName  = (FormTextFieldContainer) this.fields.get("last_nm");
        creditCardNumber  = (FormTextFieldContainer) this.fields.get("masked_card_number");
        creditCardMonth  = (FormTextFieldContainer) this.fields.get("exp_month");
        creditCardYear  = (FormTextFieldContainer) this.fields.get("exp_year");
        address1  = (FormTextFieldContainer) this.fields.get("address1");
        address2  = (FormTextFieldContainer) this.fields.get("address2");
        city  = (FormTextFieldContainer) this.fields.get("city");
        state  = (FormTextFieldContainer) this.fields.get("state");
        postal  = (FormTextFieldContainer) this.fields.get("zip");

        // The scan button is set up last, after all the card fields above are assigned.
        this.setScanCCButton();
    }
}
