/*
 * Holds one doctor's names, specialties, phone and fax details and raw JSON; primarySpecialityID
 * starts at -1 rather than 0, and the string fields start empty rather than null.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

public final class Doctor {
  public String firstName = "";
  public String lastName = "";
  public String fullName = "";
  public String speciality = "";
  public int providerId;
  public int primarySpecialityID = -1;
  public LinkedList<DoctorSpecialty> specialities = new LinkedList<>();
  public String formattedPhoneNumber = "";
  public String extensionPhoneNumber = "";
  public String phoneNumberID = "";
  public SpannableStringBuilder subLabel = new SpannableStringBuilder();
  public JSONObject rawData;
  //region DOCTOR FLAGS
  public boolean isPrimary = false;
  //endregion
  //region FAX FIELDS
  public int memberProviderRelationId;
  public String formattedFaxNumber = "";
  public String extensionFaxNumber = "";
  public String faxNumberID = "";
  //endregion
}
