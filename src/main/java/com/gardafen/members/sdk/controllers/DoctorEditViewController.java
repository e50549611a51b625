/*
 * Edits a saved doctor. Setup decodes selectedData into a Doctor and prefills the name, specialty
 * option, phone, fax, extensions and primary flag. onStart adds the provider and relation ids to
 * the request, and buildURLRequest adds the stored ids of the specialty and phone and fax records.
 * After a successful call, it finds the doctors list in the navigation stack. For a URL containing
 * edit, it reloads that list from the response and pops back to it; otherwise it calls
 * removeDoctor with the selected doctor. doc is shared by all of these and is set only when
 * screen_data is a JSON object.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class DoctorEditViewController extends BaseViewController {

    public static final String NAME = "DoctorEditViewController";

    /**
     * The raw selectedData, kept so the list can drop this doctor after a non-edit success.
     */
    private JSONObject selectedDoctor;
    private Doctor doc;

    @Override
    public void setupScreenWithData(Screen screen) {
        Object object = screen.data.get("screen_data");
        if (object != null && object instanceof JSONObject) {
            this.selectedDoctor = ((JSONObject) object).optJSONObject("selectedData");
            this.doc = DoctorsListViewController.getDoctorFromJson(this.mainAct, this.selectedDoctor);

            Field fname = Field.getFieldByName(screen.fields, "first_nm");

            if (fname != null) {
                fname.text = this.doc.firstName;
            }

            Field lname = Field.getFieldByName(screen.fields, "last_nm");
            if (lname != null) {
                lname.text = this.doc.lastName;
            }

            Field specFld = Field.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");

            if (specFld != null) {

                // Options are matched only against the first specialty. With no specialities, the
                // options keep their configured selection.
                if (this.doc.specialities.size() > 0) {

                    for (FieldOption fieldOption : specFld.options) {

                        String fOptionStr = fieldOption.text;
                        // The first listed specialty is the one matched against the options,
                        // trimmed and compared without case; options with null text are left as
                        // they were.
                        String fSpecStr = this.doc.specialities.getFirst().getSpecialtyName();

                        if (fOptionStr != null && fSpecStr != null) {
                            if (fOptionStr.trim().equalsIgnoreCase(fSpecStr.trim())) {
                                fieldOption.selected = true;
                            } else {
                                fieldOption.selected = false;
                            }
                        }
                    }

                }

            }

            Field phone = Field.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
            if (phone != null) {
                phone.text = this.doc.formattedPhoneNumber;
            }

            Field fax = Field.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
            if (fax != null) {
                fax.text = this.doc.formattedFaxNumber;
            }

            Field phoneExt = Field.getFieldByName(screen.fields, "phone_faxes.0.extension");
            if (phoneExt != null) {
                phoneExt.text = this.doc.extensionPhoneNumber;
            }

            Field faxExt = Field.getFieldByName(screen.fields, "phone_faxes.1.extension");
            if (faxExt != null) {
                faxExt.text = this.doc.extensionFaxNumber;
            }

            Field flag = Field.getFieldByName(screen.fields, "pcp_flg");
            if (flag != null) {
                // Only the first option carries the primary flag.
                if (flag.options.size() > 0) {
                    flag.options.get(0).selected = this.doc.isPrimary;
                }
            }
        }

        super.setupScreenWithData(screen);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // Only the first DoctorsListViewController found in the stack is updated, because the loop
        // breaks after it.
        for (BaseViewController viewController : this.navigationController.controllers) {

            if (viewController instanceof DoctorsListViewController) {
                DoctorsListViewController listViewController = (DoctorsListViewController) viewController;

                // A null URL counts as not an edit and takes the remove branch.
                if (response.getUrl() != null && response.getUrl().contains("edit")) {
                    listViewController.reloadWithData(response.responseJSON);
                    // The pop waits 100 ms on the main handler after the reload and targets the
                    // list controller's screen by its name.
                    this.mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainAct.navigationController.popScreen(true, false, viewController.screenData.name);
                        }
                    }, 100);
                } else {
                    listViewController.removeDoctor(this.selectedDoctor);
                }
                break;

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The ids are added at start, so they are in the request whatever the user edits. Without
        // a decoded doctor, they are not added.
        if (this.doc != null) {
            this.urlRequest.params.put("provider_id", this.doc.providerId);
            this.urlRequest.params.put("member_provider_relation_id", this.doc.memberProviderRelationId);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();

        // The stored primary specialty id is sent only when a specialty was chosen and the doctor
        // had at least one specialty.
        if (request.params.containsKey("provider_specialties.0.provider_taxonomy_cd")
                && this.doc.specialities != null
                && this.doc.specialities.size() > 0) {

            request.params.put("provider_specialties.0.provider_specialty_id", this.doc.primarySpecialityID);
        }

        if (this.doc.phoneNumberID != null && !this.doc.phoneNumberID.isEmpty()) {
            request.params.put("phone_faxes.0.party_phone_fax_id", this.doc.phoneNumberID);
        }

        // The fax record id is sent only when the form's fax number is non-empty, so a cleared fax
        // field sends no fax id.
        if (request.params.get("phone_faxes.1.phone_number") != null && !((String) request.params.get("phone_faxes.1.phone_number")).isEmpty()) {
            if (this.doc.faxNumberID != null && !this.doc.faxNumberID.isEmpty()) {
                request.params.put("phone_faxes.1.party_phone_fax_id", this.doc.faxNumberID);
            }
        }

        return request;
    }
}
