/*
 * Collects a medication entry from a modal form and hands it to the medical history screen, then
 * closes the modal. The add button first validates the form. It reads the dosage text, the
 * frequency's shown text and value, and the "taking" switch. It also reads the name, code and code
 * type from screen_data. The delegate gets seven values, and the screen pops back to
 * "MyMedicalHistory" after a 100 ms delay.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddMedicationViewController extends BaseViewController {
    public static final String NAME = "AddMedicationViewController";

    @Override
    public void setupScreenWithData(Screen inScreenData) {
        super.setupScreenWithData(inScreenData);

        // The click handler is wired only when the screen defines an "addButton" field.
        View aAddButton = this.fields.get("addButton");
        if (aAddButton != null) {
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

        String aResultDosage = "";
        String aResultFrequency = "";
        String aResultValueFrequency = "";
        boolean aResultTakingMed = false;
        // Each value starts empty or false, so a view that is missing or of another type leaves
        // that default in place.
        View aViewDosage = this.fields.get("medication_dosage");
        if (aViewDosage != null && aViewDosage instanceof FormTextFieldContainer) {
            FormTextFieldContainer aField = (FormTextFieldContainer) aViewDosage;

            aResultDosage = aField.text;
        }

        View aViewFrequency = this.fields.get("medication_frequency");
        if (aViewFrequency != null && aViewFrequency instanceof FormTextFieldContainer) {
            FormTextFieldContainer aField = (FormTextFieldContainer) aViewFrequency;

            aResultFrequency = aField.text;
            // The frequency yields two values: the text shown to the user and the underlying field
            // value. The delegate receives both, with the value first.
            aResultValueFrequency = aField.getFieldValue();
        }

        View aViewTakingMed = this.fields.get("statusQuestion");
        if (aViewTakingMed != null && aViewTakingMed instanceof FormCellWithSwitch) {
            FormCellWithSwitch aField = (FormCellWithSwitch) aViewTakingMed;

            aResultTakingMed = aField.isOn();
        }

        Object aScreenDataObj = this.screenData.data.get("screen_data");
        String aResultNameReference = "";
        String aResultCode = "";
        String aResultCodeType = "";
        // Name, code and code type come only from screen_data. When it is not a JSONObject they
        // are passed as empty strings, and optString gives "" for a missing key.
        if(aScreenDataObj != null && aScreenDataObj instanceof JSONObject){
            JSONObject aScreenDataJSON = (JSONObject)aScreenDataObj;
            aResultNameReference = aScreenDataJSON.optString("name");
            aResultCode = aScreenDataJSON.optString("code");
            aResultCodeType = aScreenDataJSON.optString("code_type");
        }

        // The delegate is called only when it implements MedicationDelegate. Argument order: name,
        // code, code type, dosage, frequency value, frequency text, switch state.
        if(this.screenData.delegate != null && this.screenData.delegate instanceof MedicalHistoryViewController.MedicationDelegate) {
            ((MedicalHistoryViewController.MedicationDelegate)this.screenData.delegate).medicationModalDidFinishMedication(aResultNameReference, aResultCode, aResultCodeType, aResultDosage, aResultValueFrequency, aResultFrequency, aResultTakingMed);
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
