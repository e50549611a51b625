package com.gardafen.members.sdk.data.rows;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRowData {

    /* Primary data row label */
    public String nameLabel;

    /** Primary data row sublabel */
    public Spannable subLabel;

    /** Optional label on the right side of a row (distance, etc) */
    public String rightLabel;

    /** Data representing this row. */
    public JSONObject rawData;

    /** Name of the sender of the latest reply on this message center conversation */
    public String messageSenderLabel;

    /** Flag to use to determine whether to use DCMessageCell or not */
    public boolean useMessageCell = false;

    /* Bottom part of the message cell */
    public Spannable subLabelLower;

    /* An optional thumbnail image to display */
    public String thumbnail;

    /* Flag to use to determine whether or not this message was viewed or not */
    public boolean viewed = false;

    /*
     * Flag to use to determine whether this message is displaying a row header or
     * row contents
     */
    public boolean useMessageHeaderExtraCell = false;

    /** Text to add to list item for accessibility purpose */
    public String accessibilityLabel;

    /** Flag to show the disclosure arrow on the row */
    public boolean showCarrot = true;

    /**
     * -1 means no index has been assigned.
     */
    public int rowIndex = -1;
    public boolean enabled = true;

    public String iconPath;

    /** Flag to determine whether this row represents a branded pharmacy or not */
    public boolean isBranded;

    /**
     * color of brand
     */
    public String brandColor;

    /**
     * Flag to disable ellipsize on chat bubble
     */
    public boolean disableEllipsize = false;

    /**
     * Flag to hide bottom divider on chat bubble
     */
    public boolean hideBottomDivider = false;

    /**
     * Flag to exclude this row from printing
     */
    public boolean hideFromPrinting = false;

    /**
     * Flag to use HTML in DCMessageCell
     */
    public boolean useHTMLBody = false;

    /**
     * Data item that determines section's expanded state (true for expanded)
     */
    public boolean expanded = false;

    public Action cellAction;

    /**
     * Flag to skip adding a view for this row
     */
    public boolean doNotAddView = false;

    /** Flag to use to determine whether pharmacy row data is marked 24 hours */
    public boolean is24hr;

    /** Flag to use to determine whether pharmacy row data represents a mail order pharmacy */
    public boolean isMailOrder;

    /**
     * -1 means no ID is set.
     */
    public int memberID = -1;
    public int attachmentID = -1;
    public int storedImageID = -1;
    public int storedImageID2 = -1;

    public ArrayList<Field> messageActionFields = new ArrayList<>();
    public TDMessage tdMessage;

    /**
     * Every constructor reads the parent controller's screen data, so the controller and its
     * screenData must not be null.
     */
    public TableRowData(String nameLabel, Spannable subLabel, JSONObject rawData, BaseViewController parentController) {
        this.nameLabel = nameLabel;
        this.subLabel = subLabel;
        this.rawData = rawData;
        this.brandColor = parentController.screenData.barColor;
        checkAccessibilityLabel(rawData);
    }


    public TableRowData(String nameLabel, CharSequence subLabelText, JSONObject rawData, BaseViewController parentController) {

        this.nameLabel = nameLabel;
        this.subLabel = new SpannableString(subLabelText);
        this.rawData = rawData;
        this.brandColor = parentController.screenData.barColor;
        String subject = rawData.optString("subject", "");
        // A subject that contains this text switches the row to the message cell layout.
        if (subject.contains("A note from your doctor:")) {
            useMessageCell = true;
        }
        checkAccessibilityLabel(rawData);
    }

    public TableRowData(JSONObject rawData, BaseViewController parentController) {
        this.rawData = rawData;
        this.brandColor = parentController.screenData.barColor;
        checkAccessibilityLabel(rawData);
    }


    public String getAccessibilityLabel() {
        if (accessibilityLabel == null)
            return "";
        else
            return accessibilityLabel;
    }

    /**
     * Builds the spoken label for a pharmacy row: role, name, address, the distance if any, the
     * 24-hour or mail-order note, then the hint. Set rightLabel, is24hr and isMailOrder before
     * calling.
     */
    public void applyAccessibilityLabel(Pharmacy store) {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(ApiInstance.activityHelper.getLocalizedString("Button"));
        stringBuilder.append("\n");
        stringBuilder.append(store.storeName);
        stringBuilder.append(", ");
        stringBuilder.append(store.addressString);
        stringBuilder.append(". ");

        if (rightLabel != null && !rightLabel.isEmpty()) {
            stringBuilder.append(ApiInstance.activityHelper.getLocalizedString("Distance: "));
            stringBuilder.append(rightLabel);
            stringBuilder.append(". ");
        }

        // 24-hour takes precedence, so a row that is both is announced only as 24-hour.
        if (is24hr)
            stringBuilder.append(ApiInstance.activityHelper.getLocalizedString("Twenty four hour location."));
        else if (isMailOrder)
            stringBuilder.append(ApiInstance.activityHelper.getLocalizedString("Mail order location."));

        stringBuilder.append("\n");
        stringBuilder.append(ApiInstance.activityHelper.getLocalizedString("Double tap to activate"));

        accessibilityLabel = stringBuilder.toString();
    }

    /**
     * Creates a table row for a TDMessage object or raw JSON row data
     */
    public TableRowData(String leftLabel, Spannable rightLabel, Spannable subRightLabel, Object rowObject, boolean useMessageCell, BaseViewController parentController) {
        this.nameLabel = leftLabel;
        this.brandColor = parentController.screenData.barColor;
        // The right label is shown as the sub label of the row.
        this.subLabel = new SpannableString(rightLabel);

        // A TDMessage supplies its raw JSON and is kept as well; any other object must be a
        // JSONObject or the cast throws.
        if (rowObject instanceof TDMessage) {
            TDMessage message = (TDMessage) rowObject;
            this.rawData = message.getRawData();
            this.tdMessage = message;
        } else {
            this.rawData = (JSONObject) rowObject;
        }

        this.useMessageCell = useMessageCell;

        // An empty lower label becomes a single space, while null stays null.
        if (subRightLabel!=null && subRightLabel.toString().isEmpty()) {
            // Replace an empty lower label with a single space
            subRightLabel = new SpannableString(" ");
        }

        // "Gardafen" is used when the JSON has no sender.
        this.messageSenderLabel = (rawData.optString("latest_message_sender", "Gardafen"));
        this.subLabelLower = subRightLabel;

        this.viewed = (rawData.optBoolean("viewed", false));
        this.expanded = (rawData.optBoolean("expanded", false));

        thumbnail = rawData.optString("thumbnail");

        // Check for ActionFields
        if (rawData.has("message_action_fields")) {
            // Cleared before parsing so the list holds only the fields from this JSON.
            messageActionFields.clear();

            JSONArray messageActionFieldsJSON;
            try {
                messageActionFieldsJSON = rawData.getJSONArray("message_action_fields");
                ScreenParser.parseFields(messageActionFields, messageActionFieldsJSON, false, parentController.screenData, null);
            } catch (JSONException e) {
                Logger.TDLogE(this, "Failed to parse action fields.");
            }
        }

        checkAccessibilityLabel(rawData);
    }

    /**
     * Sets the label only when "cell_data.accessibility.label" is present; otherwise any earlier
     * value stays.
     */
    private void checkAccessibilityLabel(JSONObject rawData) {
        if (rawData.has("cell_data")) {
            try {
                JSONObject cellData = rawData.getJSONObject("cell_data");
                if (cellData.has("accessibility")) {
                    JSONObject accessibility = cellData.getJSONObject("accessibility");
                    accessibilityLabel = accessibility.getString("label");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "TableRowData{" +
               "useHTMLBody=" + useHTMLBody +
               ", nameLabel='" + nameLabel + '\'' +
               ", rawData=" + rawData +
               ", messageSenderLabel='" + messageSenderLabel + '\'' +
               ", useMessageCell=" + useMessageCell +
               ", useMessageHeaderExtraCell=" + useMessageHeaderExtraCell +
               ", subLabel=" + subLabel +
               ", subLabelLower=" + subLabelLower +
               '}';
    }
}
