/*
 * Runs the account activation screen and keeps the sign-up button disabled until the username
 * field's asynchronous check passes. Setup finds the username field and the button by key. The
 * listener is installed only when both are present and the field has async validation; otherwise
 * the button is left as the base setup built it.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ActivationAccountViewController extends BaseViewController {
    public static final String NAME = "ActivationAccountViewController";

    private FormTextFieldContainer fieldUsername;
    private CallToActionButton buttonSignMeUp;

    @Override
    public void setupScreenWithData(Screen inScreenData) {
        super.setupScreenWithData(inScreenData);

        View aFieldUsernameView = fields.get("username");
        // A view missing or of another type leaves the member null, which turns off the gating
        // below.
        if(aFieldUsernameView != null && aFieldUsernameView instanceof FormTextFieldContainer) {
            this.fieldUsername = (FormTextFieldContainer) aFieldUsernameView;
        }

        View aButtonSignMeUpView = fields.get("signUpButton");
        if(aButtonSignMeUpView != null && aButtonSignMeUpView instanceof CallToActionButton) {
            this.buttonSignMeUp = (CallToActionButton) aButtonSignMeUpView;
        }

        if(fieldUsername != null && fieldUsername.hasAsyncValidation() && buttonSignMeUp != null){
            handleUsernameValidation();
        }
    }

    private void handleUsernameValidation(){
        // The button starts disabled, and only a check that completes with a null message enables
        // it.
        buttonSignMeUp.setEnabled(false);
        fieldUsername.setOnAcyncValidationListener(new AsyncValidationListener() {

            @Override
            public void onInputChanged() {
               // Any edit disables the button again until the next check result arrives.
               buttonSignMeUp.setEnabled(false);
            }

            @Override
            public void onValidationStarted(long inReqId, String message) {
                buttonSignMeUp.setEnabled(false);
                mainAct.hideError();
            }

            @Override
            public void onValidationCompleted(long inReqId, String message) {
                // A null message means the username passed. Otherwise the message is shown as an
                // error and the button stays disabled.
                if (message == null)
                    buttonSignMeUp.setEnabled(true);
                else
                    mainAct.showError(message);
            }
        });
    }
}
