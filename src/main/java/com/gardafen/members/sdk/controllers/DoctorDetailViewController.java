/*
 * Shows one doctor's details, built from the selectedData object in screen_data through
 * DoctorsListViewController.getDoctorFromJson. Name, specialty, phone and fax values are written
 * into matching fields before the base setup creates the views. The makePrimaryCheckbox option is
 * set from the doctor's primary flag, and its checkbox is disabled once the view exists.
 * screen_data is also attached to the screen action's data, so a later action carries it.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class DoctorDetailViewController extends BaseViewController {

    public static final String NAME = "DoctorDetailViewController";

    private JSONObject selectedRow;
    /**
     * Kept from setup so its view can be disabled after the base setup has built it.
     */
    private Field docPrChbx;

    @Override
    public void setupScreenWithData(Screen screen) {

        if (screen.data.get("screen_data") instanceof JSONObject) {
            JSONObject screenData = (JSONObject) screen.data.get("screen_data");
            this.selectedRow = screenData.optJSONObject("selectedData");

            if (this.screenData.action != null) {
                this.screenData.action.data = screenData;
            }
        }

        if (this.selectedRow != null) {

            List<Field> allFields = screen.fields;
            Doctor doctor = DoctorsListViewController.getDoctorFromJson(this.mainAct, this.selectedRow);

            Field nameTxt = Field.getFieldByName(allFields, "doctor_name");
            if (nameTxt != null) {
                nameTxt.text = doctor.fullName;
            }

            Field specialTxt = Field.getFieldByName(allFields, "doctor_specialty");

            if (specialTxt != null) {

                // An empty specialty shows the localized None.
                if (doctor.speciality.isEmpty()) {
                    specialTxt.text = ApiInstance.activityHelper.getLocalizedString("None");
                } else {
                    specialTxt.text = doctor.speciality;
                }
            }

            Field phoneBtn = Field.getFieldByName(allFields, "doctor_phone_button");

            if (phoneBtn != null) {

                // The title shows the extension after a plus sign, while the call action's value
                // gets the number alone. For example, (555) 123-4567 with extension 12 shows (555)
                // 123-4567 +12.
                if (doctor.extensionPhoneNumber.isEmpty()) {
                    phoneBtn.title = doctor.formattedPhoneNumber;
                } else {
                    phoneBtn.title = doctor.formattedPhoneNumber + " +" + doctor.extensionPhoneNumber;
                }

                if (phoneBtn.action != null) {
                    phoneBtn.action.value = doctor.formattedPhoneNumber;
                }

            }

            ArrayList<Field> faxFields = new ArrayList<Field>() {{
                add(Field.getFieldByName(allFields, "doctor_fax_button"));
                add(Field.getFieldByName(allFields, "doctor_fax_label"));
            }};

            // Null entries are skipped and the loop stops after the first non-null field, so the
            // label is handled only when the button field is absent. When there is no fax number,
            // that field is hidden.
            for (Field fax : faxFields) {
                if (fax == null) continue;

                if (!doctor.formattedFaxNumber.isEmpty()) {

                    if (doctor.extensionFaxNumber.isEmpty()) {
                        fax.title = doctor.formattedFaxNumber;
                    } else {
                        fax.title = doctor.formattedFaxNumber + " +" + doctor.extensionFaxNumber;
                    }

                } else {
                    fax.params.add("TDFieldOptionIgnore");
                }
                break;
            }


            docPrChbx = Field.getFieldByName(allFields, "makePrimaryCheckbox");
            if (docPrChbx != null) {
                // Only the first option of the checkbox reflects the primary flag.
                if (docPrChbx.options.size() > 0) {
                    docPrChbx.options.get(0).selected = doctor.isPrimary;
                }
            }
        }

        super.setupScreenWithData(screen);
        if (docPrChbx != null) {
            if (docPrChbx.view != null) {
                ((FormCheckboxContainer) docPrChbx.view).getCheckbox().setEnabled(false);
            }
        }
    }

}
