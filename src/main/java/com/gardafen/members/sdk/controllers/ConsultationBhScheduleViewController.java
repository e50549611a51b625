/*
 * Runs a scheduling form with a communication_method field and a set of requested_dates date-time
 * picker fields. Before the views are built, the phone_only request param decides whether PHONE is
 * preselected and the field locked, or VIDEO preselected and the lock removed; after building, a
 * locked field loses its down arrow. Validation also requires exactly three distinct requested
 * date values. The outgoing request copies the chosen communication method into two delivery
 * params. On success any modal screen is hidden before the base completion runs.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashSet;
import java.util.Set;

public final class ConsultationBhScheduleViewController extends BaseViewController {

    public final static String NAME = "ConsultationBhScheduleViewController";

    /**
     * Cached error text: filled on first use from screen data or a localized default, then reused
     * on later validations.
     */
    private String alternativeTimeErrorString = "";

    @Override
    public void setupScreenWithData(Screen screen) {

        /*
        If "phone_only" is set in the request params, deselect the video
        communication method, select phone and lock the field.
        */

        for (Field field : screen.fields) {

            if (field.name.equals("communication_method")) {

                // Clearing the lock first means a screen set up again without phone_only becomes
                // editable again.
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    field.params.remove("TDFieldOptionLocked");
                }

                // Only a Boolean true counts; a missing key, false or a non-Boolean value such as
                // the string "true" takes the reset branch.
                if (urlRequest.params.containsKey("phone_only")
                        && urlRequest.params.get("phone_only") instanceof Boolean
                        && ((Boolean) urlRequest.params.get("phone_only"))) {

                    for (FieldOption option : field.options) {
                        // Names are compared in upper case, so "Video" and "video" both match;
                        // options with other names keep their current selection.
                        if (option.name.toUpperCase().equals("VIDEO")) {

                            option.selected = false;

                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = true;
                        }
                    }

                    field.params.add("TDFieldOptionLocked");

                } else {

                    /*
                    If there is no parameter present, we need to reset
                    this field back to default state where video
                    is selected by default.
                     */

                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {

                            option.selected = true;

                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = false;
                        }
                    }
                }
            }
        }

        // Selections and the lock are set before super, so the views it builds start from these
        // states.
        super.setupScreenWithData(screen);

        /*
        after super call here, if the phone only param is set
        remove the down arrow
         */

        for (Field f : screen.fields) {

            if (f.name.equals("communication_method") && f.params != null && f.params.contains("TDFieldOptionLocked")) {
                // Assumes the locked communication_method field was built as a
                // FormTextFieldContainer; the cast fails otherwise.
                FormTextFieldContainer ftc = (FormTextFieldContainer) f.view;

                ftc.removeDownArrow();
            }
        }

    }

    @Override
    public void actionSuccessCompletion(URLResponse res) {

        // Hides any modal screen first, so the base completion runs against the underlying screen.
        if (mainAct.navigationController.showingModalScreen()){
            mainAct.navigationController.hideModalScreen();
        }

        super.actionSuccessCompletion(res);
    }

    @Override
    public String validateFieldCompletion(Field af) {

        // Base validation errors take priority over the date check.
        String err = super.validateFieldCompletion(af);

        if (err != null) {
            return err;
        }

        /*
        The requested_dates fields must hold three distinct values.
         */

        Set<String> uniqueDates = new HashSet<>();

        // Collects the string values of all requested_dates.* picker fields into a set. For
        // example, "Mon 10:00", "Mon 10:00" and "Tue 09:00" give a size of 2 and fail. Fewer than
        // three filled pickers also fail, and so do more than three distinct values. Non-string
        // values are left out, so they count as missing.
        for (Field field : screenData.fields) {

            if (field.name.contains("requested_dates.")
                    && fields.containsKey(field.name)
                    && fields.get(field.name) instanceof FormDateTimePickerContainer) {

                FormDateTimePickerContainer fDtField = (FormDateTimePickerContainer) fields.get(field.name);

                if (fDtField.getFieldValue() instanceof String) {

                    uniqueDates.add((String) fDtField.getFieldValue());
                }
            }

        }

        if (uniqueDates.size() != 3) {

            return alternativeTimeErrorString();
        }

        return null;
    }

    /**
     * Screen data "alternative_time_error_text" wins over the localized default, but only on first
     * use, since a cached value stops the lookup. With TalkBack on, the text is wrapped in the "1
     * of 1: %s" template.
     */
    private String alternativeTimeErrorString() {

        Object errorText = Misc.screenDataObject(screenData, "alternative_time_error_text");
        if (alternativeTimeErrorString.isEmpty() && errorText instanceof String && !((String) errorText).isEmpty()) {

            alternativeTimeErrorString = (String) errorText;
        }

        if (alternativeTimeErrorString.isEmpty()) {
            alternativeTimeErrorString = ApiInstance.activityHelper.getLocalizedString("Selected appointment times must be unique");
        }

        if (ApiInstance.isTalkbackEnabled()) {
            return ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", alternativeTimeErrorString);
        }

        return alternativeTimeErrorString;
    }

    @Override
    public URLRequest buildURLRequest() {

        // A non-empty communication_method such as "Phone" adds mode_of_delivery "Scheduled" and
        // method_of_delivery "Phone". When it is missing or empty, the request is returned
        // unchanged.
        URLRequest req = super.buildURLRequest();

        /*
        Set the hidden delivery fields from the
        selected communication method.
         */

        if (req.params.containsKey("communication_method")
                && !req.params.get("communication_method").toString().isEmpty()) {
            req.params.put("mode_of_delivery", "Scheduled");
            req.params.put("method_of_delivery", req.params.get("communication_method").toString());
        }

        return req;
    }

    /*
    Date/time picker fields are only autofilled when their value is valid
     */
    @Override
    public void applySavedValueToFieldView(Field field) {

        if (!field.type.equals("formDateTimePicker")) {
            super.applySavedValueToFieldView(field);
        } else {

            // Assumes every formDateTimePicker field's view is a FormDateTimePickerContainer. An
            // invalid picker gets no saved value at all.
            FormDateTimePickerContainer fd = (FormDateTimePickerContainer) field.view;

            if (fd.isValid()) {
                super.applySavedValueToFieldView(field);
            }
        }
    }
}
