/*
 * Fills the consultation detail labels from the history row chosen earlier, which is read from the
 * screen data under "screen_data" and then "selectedData" and converted by
 * ConsultationListViewController.getConsultFromJson. The patient, doctor, specialty and date
 * labels get the consult's text. An empty diagnosis or prescription, or a visit without an excuse,
 * hides the related field with TDFieldOptionIgnore. When no row is found, the fields are left as
 * sent, and the base class then renders the screen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class ConsultationDetailViewController extends BaseViewController {

  public static final String NAME = "ConsultationDetailViewController";

  /**
   * Kept across calls: if a later screen has no "screen_data" object, the previously selected row
   * is shown again.
   */
  private JSONObject selectedRow;

  @Override
  public void setupScreenWithData(Screen screenData) {

    // The instanceof check also rejects a missing value.
    Object object = screenData.data.get("screen_data");
    if ((object != null) && (object instanceof JSONObject)) {
      JSONObject historyRow = (JSONObject) object;
      selectedRow = historyRow.optJSONObject("selectedData");
    }

    if (selectedRow != null) {
      Consult consult = ConsultationListViewController.getConsultFromJson(mainAct, selectedRow);

      Field field = Field.getFieldByName(screenData.fields, "consult_patient");
      if (field != null) {
        field.text = consult.patientName;
      }

      field = Field.getFieldByName(screenData.fields, "consult_doctor");
      if (field != null) {
        field.text = consult.doctorsName;
      }

      field = Field.getFieldByName(screenData.fields, "consult_specialty");
      if (field != null) {
        field.text = consult.doctorsSpecialty;
      }

      field = Field.getFieldByName(screenData.fields, "consult_date");
      if (field != null) {
        field.text = consult.formattedDate;
      }

      field = Field.getFieldByName(screenData.fields, "consult_diagnosis");
      if (field != null) {
        // An empty diagnosis or prescription hides its row instead of showing blank text.
        if (consult.diagnosis.toString().isEmpty()) {
          field.params.add("TDFieldOptionIgnore");
        } else {
          field.text = consult.diagnosis.toString();
        }
      }

      field = Field.getFieldByName(screenData.fields, "consult_rx");
      if (field != null) {
        if (consult.rxPrescribed.isEmpty()) {
          field.params.add("TDFieldOptionIgnore");
        } else {
          field.text = consult.rxPrescribed;
        }
      }

      //if no excuse for selected visit, we will remove excuse note button from detail view
      field = Field.getFieldByName(screenData.fields, "excuseNoteButton");
      // The excuse note button is hidden only when it exists and the visit has no excuse.
      if (field != null && !consult.hasExcuse) {
        field.params.add("TDFieldOptionIgnore");
      }
    }

    super.setupScreenWithData(screenData);
  }

}
