/*
 * Collects an allergy from a modal form and hands it to the medical history screen, then closes
 * the modal. The add button first validates the form. It takes the name and code from screen_data
 * when that is a JSONObject, or else from the typed name field. It then reads the reaction text
 * and the status switch. The delegate gets six values in a fixed order, and the screen pops back
 * to "MyMedicalHistory" after a 100 ms delay.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddAllergyViewController extends BaseViewController {
    public static final String NAME = "AddAllergyViewController";

    @Override
    public void setupScreenWithData(Screen inScreenData) {
        super.setupScreenWithData(inScreenData);

        View aAddButton = this.fields.get("addButton");
        if (aAddButton != null) {
            // The click handler is wired only when the screen defines an "addButton" field.
            aAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButtonTapped();
                }
            });
        }
    }

    private void addButtonTapped() {
        Misc.hideSoftKeyboard(mainAct);

        // Any non-null message aborts the save and is shown to the user, and nothing is sent to
        // the delegate.
        String errMsg = this.validateFieldCompletion(null);
        if (errMsg != null) {
            mainAct.showError(errMsg);
            return;
        }

        // Do save action
        View aViewName = this.fields.get("allergy_reactantName");

        // Each result starts empty or false, so a view that is missing or of another type
        // contributes its default.
        String aResultName = "";
        String aResultReactant = "";
        String aResultCode = "";
        String aResultReaction = "";
        boolean aResultSelected = false;
        boolean aAutoComplete = false;

        Object aScreenDataObj = this.screenData.data.get("screen_data");
        // When screen_data is a JSONObject, the name and code come from it, the typed field is
        // ignored and the autocomplete flag is set. optString gives "" for a missing key.
        if(aScreenDataObj != null && aScreenDataObj instanceof JSONObject){
            JSONObject aScreenDataJSON = (JSONObject)aScreenDataObj;
            aAutoComplete = true;
            aResultName = aScreenDataJSON.optString("name");
            aResultCode = aScreenDataJSON.optString("code");
        } else if (aViewName != null && aViewName instanceof FormTextFieldContainer) {
            FormTextFieldContainer aField = (FormTextFieldContainer) aViewName;

            // On the typed path the reactant is the field value and the name is the shown text,
            // while the code stays empty.
            aResultReactant = aField.getFieldValue();
            aResultName = aField.text;
        }

        View aViewPurpose = this.fields.get("allergy_reaction");
        if (aViewPurpose != null && aViewPurpose instanceof FormTextFieldContainer) {
            FormTextFieldContainer aField = (FormTextFieldContainer) aViewPurpose;

            aResultReaction = aField.text;
        }

        View aViewStatus = this.fields.get("statusQuestion");
        if (aViewStatus != null && aViewStatus instanceof FormCellWithSwitch) {
            FormCellWithSwitch aField = (FormCellWithSwitch) aViewStatus;

            aResultSelected = aField.isOn();
        }

        // Make them equal if we didn't get a reactant
        if(aResultReactant.isEmpty()){
            aResultReactant = aResultName;
        }
        
        // The delegate is called only when it implements AllergyDelegate; otherwise the result is
        // dropped but the screen still closes. Argument order: reactant, name, code, reaction,
        // autocomplete flag, switch state.
        if(this.screenData.delegate != null && this.screenData.delegate instanceof MedicalHistoryViewController.AllergyDelegate) {
            ((MedicalHistoryViewController.AllergyDelegate)this.screenData.delegate).allergyModalDidFinishReactant(aResultReactant, aResultName, aResultCode, aResultReaction, aAutoComplete, aResultSelected);
        }

        // The pop is posted to the activity handler to run 100 ms later, after this click handler
        // has returned, instead of popping immediately.
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationController.popScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }
}
