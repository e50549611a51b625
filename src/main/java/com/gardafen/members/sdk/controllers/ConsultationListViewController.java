/*
 * Turns the consultations array from the screen data into list rows, one per consultation, with
 * specialty as title, diagnosis as subtitle and a short formatted date on the right. setDataRows
 * rebuilds consultsList and then tableRows from recentDataArray each time it runs, so both lists
 * are replaced rather than appended to. The static getConsultFromJson is where each JSON object
 * becomes a Consult, including the styled excuse-note line and the prescription text. The footer
 * button, labelled Speak to a Doctor, opens the ConsultationMembers screen.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListViewController extends ListViewController {

    public static final String NAME = "ConsultationListViewController";

    /**
     * Filled by setConsultsList. Only non-null array entries become Consult objects, so the order
     * follows the JSON with those gaps dropped.
     */
    private ArrayList<Consult> consultsList = new ArrayList<>();

    @Override
    public void setDataRows() {
        setConsultsList(this.recentDataArray);
        this.tableRows.clear();
        for (Consult consult : this.consultsList) {
            TableRowData row = new TableRowData(consult.specialtyName, consult.diagnosis, consult.rawData,this);
            row.rightLabel = consult.formattedDate;
            this.tableRows.add(row);
        }
    }

    private void setConsultsList(JSONArray dataArray) {
        this.consultsList.clear();
        // A null array leaves the list empty, which yields no rows.
        if (dataArray == null) return;
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject dataObject = dataArray.optJSONObject(i);
            if (dataObject != null) {
                Consult consult = getConsultFromJson(this.mainAct, dataObject);
                this.consultsList.add(consult);
            }
        }
    }

    public static Consult getConsultFromJson(Context context, JSONObject data) {
        Consult consult = new Consult();
        consult.rawData = data;
        consult.specialtyName = data.optString("specialty_name");
        consult.hasExcuse = data.optBoolean("excuse_note_present");

        String diagnosis = data.optString("diagnosis_name");
        consult.diagnosis.append(diagnosis);

        // The excuse line goes on its own line after a non-empty diagnosis. Green colour and bold
        // typeface spans cover only its own characters. For example, diagnosis Flu gives Flu, a
        // newline, then the note, with both spans starting at index 4.
        if (consult.hasExcuse) {
            if (!diagnosis.isEmpty()) consult.diagnosis.append("\n");

            int startAt = consult.diagnosis.length();
            consult.diagnosis.append(ApiInstance.activityHelper.getLocalizedString("Authorized Excuse Note Available"));
            consult.diagnosis.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor)), startAt, consult.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            consult.diagnosis.setSpan(
                    new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), startAt, consult.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Missing names come back as empty strings, so a consult with no member names yields a
        // single space.
        consult.patientName = data.optString("member_first_name") + " " + data.optString("member_last_name");
        consult.doctorsName = data.optString("provider_first_name") + " " + data.optString("provider_last_name");
        consult.doctorsSpecialty = data.optString("specialty_name");
        consult.formattedDate = Misc.shortStyleDateFormatWithTimeZone(data.optString("time_zone"), data.optString("request_date"));

        JSONArray prescriptions = data.optJSONArray("prescriptions");
        // Non-empty prescriptions are joined one per line with a dash prefix, and empty entries
        // are skipped. For example, A and B give - A, a newline, then - B.
        if (prescriptions != null && prescriptions.length() > 0) {
            for (int i = 0; i < prescriptions.length(); i++) {
                String prescription = prescriptions.optString(i);
                if (!prescription.isEmpty()) {
                    if (!consult.rxPrescribed.isEmpty()) consult.rxPrescribed += "\n";
                    consult.rxPrescribed += "- " + prescription;
                }
            }
        }

        return consult;
    }

    // OVERRIDDEN

    @Override
    public String listTitle(boolean empty) {
        // Only the ConsultationList screen uses its configured title; other screens use the base
        // title.
        return this.screenData.name.equals("ConsultationList") ? this.screenData.title : super.listTitle(empty);
    }

    @Override
    public void onFooterButtonTapped() {
        Action action = new Action();
        action.type = "screen";
        action.value = "ConsultationMembers";
        this.handleAction(action, null);

    }

    @Override
    public JSONArray getListData() {
        // Returns null unless screen_data is a JSON object. In that case it returns the
        // consultations array, or null if that key is absent.
        if (this.screenData.data.containsKey("screen_data")) {
            Object data = this.screenData.data.get("screen_data");
            if (data instanceof JSONObject) {
                return ((JSONObject) data).optJSONArray("consultations");
            }
        }

        return null;
    }

    @Override
    public String footerAddText() {
        return "Speak to a Doctor";
    }
}
