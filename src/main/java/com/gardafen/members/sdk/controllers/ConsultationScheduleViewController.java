/*
 * Configures a scheduling form whose request_date field, when flagged as a date picker, takes its
 * time interval from the hidden schedule_delay value. On submit, the picker's text is turned into
 * a scheduling mode.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ConsultationScheduleViewController extends BaseViewController {

    public static final String NAME = "ConsultationScheduleViewController";

    private FormTextFieldContainer datePicker;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);
        Field hiddenPicker = Field.getFieldByName(screen.fields, "request_date");

        // The picker is remembered only when the request_date view is a text field container
        // carrying the date-picker option. Without it, the rest of setup and the mode logic in
        // buildURLRequest are skipped.
        if (hiddenPicker != null && hiddenPicker.view != null && hiddenPicker.view instanceof FormTextFieldContainer)
            if (hiddenPicker.params.contains("TDFieldOptionDatePicker"))
                this.datePicker = (FormTextFieldContainer) hiddenPicker.view;

        if (this.datePicker == null) return;
        Field interval = Field.getFieldByName(screen.hiddenFields, "schedule_delay");
        if (interval != null) {
            String string = interval.text;
            // A non-numeric delay leaves the picker's interval unchanged, but the initial value is
            // still set.
            try {
                this.datePicker.setTimeInterval(Float.parseFloat(string));
            } catch (Exception ignore) {
            }

            this.datePicker.setInitialValue();
        }
    }

    @Override
    public URLRequest buildURLRequest() {

        URLRequest request = super.buildURLRequest();

        if (this.datePicker != null) {
            // The exact text As soon as possible means on-demand mode OND, and any other picker
            // text means scheduled mode SCH. In both cases request_date is copied to request_dt
            // when present.
            if (this.datePicker.text.equals("As soon as possible"))
                request.params.put("mode", "OND");
            else
                request.params.put("mode", "SCH");

            if (request.params.containsKey("request_date"))
                request.params.put("request_dt", request.params.get("request_date"));
        }

        return request;
    }
}
