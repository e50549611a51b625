package com.gardafen.members.sdk.data.message;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of TDMessageBase for representing a Message Center conversation
 */
public final class TDMessage extends TDMessageBase {

    /** Consultation ID for the conversation */
    public String consultationID = "";

    /** Date of latest combined Message */
    public DateTime updatedAtClean;

    /** Human readable format of topic date */
    public String updatedAtCleanStr;

    /** Latest message by most recent sender */
    public String latestMessage = "";

    /** Human-friendly name for the conversation topic */
    public String subject = "";

    /** ID of the combined Message */
    public String messageID = "";

    /**
     * Prefix added to the message ID to form the base ID, so "42" becomes "M42".
     */
    private final String ID_PREFIX = "M";

    /**
     * Stays 0 when "thread_count" is absent or not a whole number.
     */
    public int numThreads = 0;

    /**
     * Initialize Message Center conversation with a JSON object
     *
     * @param data    JSON object with the conversation data
     */
    public TDMessage(JSONObject data) {
        super(data);

        // The fields are read in order, so a missing key stops parsing at that point and every
        // later field keeps its default.
        try {
            consultationID = data.getString("consultation_id");
            setUpdatedAt(data.getString("updated_at"));

            // Parsed from the stored raw value; if it gives null, the date checks below throw.
            updatedAtClean = Misc.dateTimeFromRawFormatMCV2(getUpdatedAt());

            DateTime now = new DateTime();
            // Same calendar day shows a time; within the last seven days shows a weekday name;
            // anything older shows MM/dd/yy.
            if (now.toLocalDate().equals(updatedAtClean.toLocalDate())) {
                updatedAtCleanStr = sameDayDateFormat();
            } else if (now.minusDays(7).isBefore(updatedAtClean)) {
                updatedAtCleanStr = sameWeekDateFormat();
            } else {
                updatedAtCleanStr = shortDateFormat();
            }

            latestMessage = data.optString("latest_message");
            subject = data.getString("subject");

            messageID = data.getString("message_id");

            setViewed(data.getBoolean("viewed"));

            // The literal text "null" is treated as no ID, so the base ID is left as it was.
            if (messageID != null && !messageID.equals("null")) {
                setId(ID_PREFIX + messageID);
            }

            if (data.has("thread_count")) {
                try {
                    // The count is read as a string and parsed, so a JSON number and a numeric
                    // string both work.
                    numThreads=Integer.parseInt(data.getString("thread_count"));
                } catch (NumberFormatException e) {
                    // Keep the default thread count
                }
            }
        } catch (JSONException e) {
            Logger.TDLogE(this, "Error parsing TD Message " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "TDMessage{" +
               "rawData=" + getRawData() +
               ", subject='" + subject + '\'' +
               ", latestMessage='" + latestMessage + '\'' +
               '}';
    }

    /* DATE FORMATS */

    private String shortDateFormat() {
        StringBuilder sb = new StringBuilder();
        // Pads the month and day to two digits, so March 5 of 2024 becomes "03/05/24".
        if (updatedAtClean.getMonthOfYear() < 10) {
            sb.append("0");
        }
        sb.append(updatedAtClean.getMonthOfYear());
        sb.append("/");

        if (updatedAtClean.getDayOfMonth() < 10) {
            sb.append("0");
        }
        sb.append(updatedAtClean.getDayOfMonth());
        sb.append("/");

        // Keeps the text from the third character on, so "2024" becomes "24".
        sb.append(updatedAtClean.year().getAsShortText().substring(2));

        return sb.toString();
    }

    private String sameDayDateFormat() {
        return DateTimeFormat.shortTime().print(updatedAtClean);
    }

    private String sameWeekDateFormat() {
        return updatedAtClean.dayOfWeek().getAsText();
    }

}
