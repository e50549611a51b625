/*
 * Runs a screen that changes either the password or the security answer. Tapping "passwordButton"
 * or "questionButton" marks the other group's fields as bypassing validation. buildURLRequest then
 * reads the password field's bypass flag to choose what to send. A failed request clears all four
 * flags. setupScreenWithData must run first, because every other method uses the four fields it
 * binds.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class AccountSecurityEditViewController extends BaseViewController {
    public static final String NAME = "AccountSecurityEditViewController";

    /**
     * These fields hold the views bound in setupScreenWithData and stay null until then.
     */
    private FormTextFieldContainer oldPasswordField;
    private FormTextFieldContainer passwordField;
    private FormTextFieldContainer confirmPasswordField;
    private FormTextFieldContainer securityAnswerField;

    @Override
    public void setupScreenWithData(final Screen inScreenData) {
        // The default padding is added only when the first field's top padding is exactly 0. The
        // screen data is changed before base setup builds views from it.
        if (inScreenData.fields != null && !inScreenData.fields.isEmpty()
                && inScreenData.fields.get(0).padding != null && inScreenData.fields.get(0).padding.top == 0.0F) {
            // Add the default top padding to the first field if not set.
            inScreenData.fields.get(0).padding.top += DEFAULT_TOP_PADDING;
        }

        super.setupScreenWithData(inScreenData);

        oldPasswordField = (FormTextFieldContainer)this.fields.get("old_password");
        passwordField = (FormTextFieldContainer)this.fields.get("password");
        confirmPasswordField = (FormTextFieldContainer)this.fields.get("password_confirmation");
        securityAnswerField = (FormTextFieldContainer)this.fields.get("verification_response");
    }

    @Override
    public void actionSuccessCompletion(final URLResponse inURLResponse) {
        super.actionSuccessCompletion(inURLResponse);
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void actionFailureCompletion(final com.gardafen.members.sdk.api.Error inError) {
        super.actionFailureCompletion(inError);
        // Clearing the flags makes the next attempt validate every field again.
        oldPasswordField.setBypassIsValid(false);
        passwordField.setBypassIsValid(false);
        confirmPasswordField.setBypassIsValid(false);
        securityAnswerField.setBypassIsValid(false);
    }

    @Override
    public URLRequest buildURLRequest() {
        final URLRequest aURLRequest = super.buildURLRequest();

        // A bypassed password field means the question path was chosen. The password params are
        // dropped, and the username is added only when a current user exists.
        if (passwordField.getBypassIsValid()) {
            if (ApiInstance.currentUser != null)
                aURLRequest.params.put("user_nm", ApiInstance.currentUser.getUsername());
            aURLRequest.params.remove("old_password");
            aURLRequest.params.remove("password");
            aURLRequest.params.remove("password_confirmation");
        }
        return aURLRequest;
    }

    @Override
    public String validateFieldCompletion(final Field inField) {
        if (inField != null && inField.name != null) {
            // passwordButton bypasses the security answer, and questionButton bypasses the three
            // password fields. Neither branch clears flags set earlier; only
            // actionFailureCompletion does.
            if (inField.name.equals("passwordButton")) {
                this.securityAnswerField.setBypassIsValid(true);
            } else if (inField.name.equals("questionButton")) {
                this.oldPasswordField.setBypassIsValid(true);
                this.passwordField.setBypassIsValid(true);
                this.confirmPasswordField.setBypassIsValid(true);
            }
        }
        return super.validateFieldCompletion(inField);
    }
}
