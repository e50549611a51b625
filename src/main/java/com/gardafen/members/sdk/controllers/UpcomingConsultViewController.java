package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextLabelContainer;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

/**
 * The view controller for the upcoming consult page
 */
public class UpcomingConsultViewController extends BaseViewController {
    /**
     * The name of this view controller.
     */
    public static final String NAME = "UpcomingConsultViewController";

    /**
     * The consult ID pulled from the hidden fields
     */
    public long consultId;

    /**
     * The JSON object containing details about the user's current video auth credentials
     */
    public JSONObject videoAuthDetails;

    /**
     * The start consult button
     */
    private CallToActionButton startConsultButton;

    /**
     * Perform the minimum configuration necessary to get the screen hooked up and ready
     * to present with data, even if the data hasn't come down yet.
     * @param screen The screen data
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        // Field views only exist after the superclass setup, so the button lookup has to come
        // afterward.
        super.setupScreenWithData(screen);

        // Setup the "Start Video Consult" CallToAction button
        View v = fields.get("start_video");
        if (v instanceof CallToActionButton) {
            startConsultButton = (CallToActionButton)v;
        }

        // Disable the start consult button initially
        if (startConsultButton != null) {
            // The button starts disabled and is enabled only after the schedule is checked.
            disableStartConsultButton();
        }

        // Look up the consult ID in the hidden fields
        consultId = getConsultIdFromHiddenFields();
        Logger.TDLogI(this, "consult_id: " + consultId);

        // With no consult_id, the button stays disabled and no video auth details are loaded.
        if (consultId != -1) {
            // If we have a valid consult ID, get the upcoming consult ready
            setupUpcomingConsult();
            videoAuthDetails = getVideoAuthDetails(consultId);
        }
    }

    /**
     * Get details about the user's current video auth credentials
     * @param consultId The consult ID to look up in order to get the relevant credentials
     * @return The video auth details, if any were found.
     */
    protected JSONObject getVideoAuthDetails(long consultId) {
        // Cleared first so a missing entry gives null rather than an older consult's details.
        videoAuthDetails = null;
        Object obj = screenData.data.get("screen_data");
        if (obj != null && obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject videoAuthObj = jsonObj.optJSONObject("video_auth_details");
            if (videoAuthObj != null) {
                // Details are keyed by the consult ID as a string, for example consult 42 under
                // the key "42".
                videoAuthDetails = videoAuthObj.optJSONObject("" + consultId);
            }
        }

        return videoAuthDetails;
    }

    /**
     * Get the current upcoming consult ID from the hidden fields
     * @return The consult ID. Returns -1 if it cannot be found.
     */
    protected int getConsultIdFromHiddenFields() {
        int res = -1;

        // If consult_id appears more than once, the last occurrence wins.
        for (Field f:screenData.hiddenFields) {
            if (f.name.equals("consult_id")) {
                // The result depends on Misc.parseInt's handling of text that isn't a number; only
                // -1 is treated as absent.
                res = Misc.parseInt(f.text);
            }
        }
        return res;
    }

    /**
     * Set the text on the start consult button depending on patient scheduling constraints.
     */
    private void setupUpcomingConsult() {
        String dateStr = null;
        DateTime aDate;
        int minutes;

        // retrieve the derived data from the screen, if it exists
        Field f = Field.getFieldByName(screenData.fields, "when");
        if (f == null) {
            return;
        }

        dateStr = f.text;

        try {
            aDate = Misc.dateFromPlusRawFormat(dateStr);
        } catch (Exception e) {
            // An unparsable date leaves the button in its initial disabled state.
            return;
        }

        if (aDate != null && consultId != -1) {
            // compare the scheduled time with now; enable within 10 minutes of the start
            DateTime currDate = new DateTime(System.currentTimeMillis());
            // A positive value means the start time is still ahead; for example, 25 minutes away
            // stays disabled and 8 minutes away enables.
            minutes = Minutes.minutesBetween(currDate, aDate).getMinutes();
            // The window opens at 10 minutes before the start and stays open after the scheduled
            // time has passed.
            if (minutes - 10 > 0) {
                disableStartConsultButton();
            } else if (minutes > 0) {
                enableStartConsultButton();
            } else {
                enableStartConsultButton();
            }
        } else if (aDate == null && consultId != -1) {
            // Without a scheduled date, joining is allowed immediately.
            enableStartConsultButton();
        }
    }

    /**
     * Enable the start consult button
     */
    private void enableStartConsultButton() {
        if (startConsultButton != null) {
            startConsultButton.setEnabled(true);
            startConsultButton.setText(ApiInstance.activityHelper.getLocalizedString("Join Waiting Room"));
        }

        Field f = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (f != null && f.view != null) {
            String patient = getPatientTitle();
            String str;
            if (patient != null) {
                // The name is used as is, matching the disabled-state text.
                str = ApiInstance.activityHelper.getLocalizedString("%s's consult is scheduled to begin in 10 minutes.", patient);
            } else {
                str = ApiInstance.activityHelper.getLocalizedString("Your consult is scheduled to begin in 10 minutes.");
            }
            if (f.view instanceof FormTextLabelContainer) {
                ((FormTextLabelContainer)f.view).setText(str);
            } else if (f.view instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView) f.view).setText(str);
            }
        }
    }

    /**
     * Disable the start consult button
     */
    private void disableStartConsultButton() {
        if (startConsultButton != null) {
            startConsultButton.setEnabled(false);
            startConsultButton.setText(ApiInstance.activityHelper.getLocalizedString("Pending video visit"));
        }

        Field f = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (f != null && f.view != null) {
            String patient = getPatientTitle();
            String str;
            if (patient != null) {
                str = ApiInstance.activityHelper.getLocalizedString("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", patient);
            } else {
                str = ApiInstance.activityHelper.getLocalizedString("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
            }
            if (f.view instanceof FormTextLabelContainer) {
                ((FormTextLabelContainer)f.view).setText(str);
            } else if (f.view instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView) f.view).setText(str);
            }
        }
    }

    /**
     * Get the name of the patient to whom to refer the consult.
     * @return The patient name, or null if it is for the main account holder or no member ID is present
     */
    private String getPatientTitle() {
        String title = null;
        Field f = Field.getFieldByName(screenData.hiddenFields, "first_name");
        if (f != null) {
            title = f.text;
        }

        f = Field.getFieldByName(screenData.hiddenFields, "member_id");
        if (f == null) {
            return null;
        }
        // A hidden first name that belongs to the logged-in member is dropped so the generic "your
        // consult" wording is used.
        if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID().equals(f.text) && (title != null)) {
            // dependent is same as logged in user
            title = null;
        }
        return title;
    }
}
