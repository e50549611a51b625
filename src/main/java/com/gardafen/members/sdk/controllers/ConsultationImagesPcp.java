/*
 * Drives a consultation form step that collects attached images and primary-care provider details,
 * and acts as the callback when a doctor is picked from a doctors search list. Validation reads
 * the photo picker into photoList before checking a Dermatology-by-phone rule, so the list
 * reflects the picker at validation time. Building the request derives the send flag and the
 * default phone and fax type codes from whether a provider id was set, then normalises both phone
 * groups. Selecting a doctor copies its name, work phone and work fax into the matching form
 * fields, which buildURLRequest later submits.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationImagesPcp extends BaseViewController implements DoctorsListEHRViewController.DoctorsSearchListActions {

    public static final String NAME = "ConsultationImagesPcp";

    /**
     * Refreshed from the attached_images picker on each validation call. It stays empty when the
     * screen has no such picker, so the image rule below then fails for a phone Dermatology visit.
     */
    private ArrayList<Photo> photoList = new ArrayList<>();

    @Override
    public String validateFieldCompletion(Field field) {

        Field container = Field.getFieldByName(this.screenData.fields, "attached_images");

        if (container != null && container.view != null)
            if (container.view instanceof FormPhotoPicker) {
                FormPhotoPicker form = (FormPhotoPicker) container.view;
                this.photoList = form.getPhotosArray();
            }

        // The rule applies only when specialty_name is exactly Dermatology and
        // communication_method is phone in any letter case. For example, Dermatology with PHONE
        // and zero photos returns the message, while video, or phone with one photo, falls through
        // to the base check.
        if ((this.urlRequest.params.containsKey("specialty_name")) && this.urlRequest.params.get("specialty_name").equals("Dermatology")) {
            if (this.urlRequest.params.containsKey("communication_method")) {
                Object acm = this.urlRequest.params.get("communication_method");
                if (((String) acm).toLowerCase().equals("phone") && (this.photoList.size() < 1)) {
                    String item = ApiInstance.activityHelper.getLocalizedString("At least 1 image is required for this type of visit");

                    // With TalkBack on, the message is wrapped in a one-of-one count so the screen
                    // reader announces it as the single error.
                    if (ApiInstance.isTalkbackEnabled()) {
                        item = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", item);
                    }

                    return item;
                }
            }
        }

        return super.validateFieldCompletion(field);
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();

        boolean provdierPicked = false;
        // A provider counts as picked only when pcp.provider_id exists and its string form is
        // non-empty. An empty id is treated the same as no provider.
        if (request.params.containsKey("pcp.provider_id") && !request.params.get("pcp.provider_id").toString().isEmpty()) {
            provdierPicked = true;
            request.params.put("send_ccr_to_pcp_flg", "Y");
        }

        if (!provdierPicked) {
            request.params.put("send_ccr_to_pcp_flg", "N");

            // Type codes are filled in only when the first slot has none. Slot 0 becomes the work
            // phone and slot 1 the work fax, which is the same pairing didSelectDoctorWithData
            // uses.
            if (!request.params.containsKey("pcp.phone_faxes.0.phone_fax_type_cd")) {
                request.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                request.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }

        // Both phone groups are reformatted by the same helper after the flag logic, whichever
        // branch ran.
        request = Misc.formatPhoneForURLRequest(request, "pcp.phone_faxes.0.");
        request = Misc.formatPhoneForURLRequest(request, "pcp.phone_faxes.1.");

        return request;
    }

    @Override
    public void handleAction(Action action, Field field) {

        // This applies only to the ConsultationBhContact screen's own action, and only when
        // provider_can_prescribe is present and false. The action is then swapped for a copy of
        // the action of the screen named by action.value, so that target screen is passed over. If
        // that screen or its action is missing, the original action runs.
        if (action == this.screenData.action && this.screenData.name.equals("ConsultationBhContact")
                && this.urlRequest.params.containsKey("provider_can_prescribe")) {
            Object canPrescribe = this.urlRequest.params.get("provider_can_prescribe");
            if (!(Boolean) canPrescribe) {
                Screen screen = ApiInstance.data.getScreenByIdentifier(action.value);
                Action ac = new Action();
                if (screen != null && screen.action != null) {
                    ac.type = screen.action.type;
                    ac.value = screen.action.value;
                    ac.needsValidation = screen.action.needsValidation;

                    super.handleAction(ac, field);
                    return;
                }
            }
        }

        super.handleAction(action, field);
    }

    @Override
    public void didSelectDoctorWithData(TableRowData item) {

        // Fields absent from the form come back null and are simply not filled.
        FormTextFieldContainer firstName = (FormTextFieldContainer) this.fields.get("pcp.first_nm");
        FormTextFieldContainer lastName = (FormTextFieldContainer) this.fields.get("pcp.last_nm");

        FormTextFieldContainer primaryPhone = (FormTextFieldContainer) this.fields.get("pcp.phone_faxes.0.phone_number");
        FormTextFieldContainer primaryPhoneExt = (FormTextFieldContainer) this.fields.get("pcp.phone_faxes.0.phone_extension");

        FormTextFieldContainer fax = (FormTextFieldContainer) this.fields.get("pcp.phone_faxes.1.phone_number");
        FormTextFieldContainer faxExt = (FormTextFieldContainer) this.fields.get("pcp.phone_faxes.1.fax_extension");

        if (firstName != null) {
            firstName.setTextValue(item.rawData.optJSONObject("provider").optString("first_nm"));
        }

        if (lastName != null) {
            lastName.setTextValue(item.rawData.optJSONObject("provider").optString("last_nm"));
        }

        // Each entry of the provider's party_phone_faxes is matched by its type code. Entries of
        // other types are ignored, and a later entry of the same type overwrites an earlier one.
        JSONArray faxes = item.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");

        if (faxes != null)

            for (int i = 0; i < faxes.length(); i++) {
                JSONObject fax1 = faxes.optJSONObject(i);
                if (fax1 != null) {

                    String safeCode = fax1.optString("phone_fax_type_cd");
                    String areaEcode = fax1.optString("area_code");

                    String phoneCode = fax1.optString("phone_number");
                    // Builds a display number from the area code and the local number split after
                    // three characters. For example, area 555 and number 1234567 give (555)
                    // 123-4567.
                    String phoneNumber = "(" + areaEcode + ") " + phoneCode.substring(0, 3)
                            + "-" + phoneCode.substring(3);

                    String safeExtension = fax1.optString("extension");

                    if (safeCode.equals("PHONEFAXTYPE_WORK")) {

                        if (primaryPhone != null) {
                            primaryPhone.setTextValue(phoneNumber);
                        }

                        // Extensions are written only when non-empty, so an existing extension is
                        // kept when the provider has none.
                        if (primaryPhoneExt != null && safeExtension != null && !safeExtension.isEmpty()) {
                            primaryPhoneExt.setTextValue(safeExtension);
                        }

                    } else if (safeCode.equals("PHONEFAXTYPE_WORKFAX")) {

                        if (fax != null) {
                            fax.setTextValue(phoneNumber);
                        }

                        if (faxExt != null && safeExtension != null && !safeExtension.isEmpty()) {
                            faxExt.setTextValue(safeExtension);
                        }

                    }

                }
            }
    }
}
