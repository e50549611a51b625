/*
 * Reads one specialty entry from a JSON object.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoctorSpecialty {
  String providerTaxonomyCd;
  String specialtyName;
  int providerSpecialtyId;

  /**
   * All three reads share one try block, so a missing key stops the later assignments: without
   * "specialty_nm", providerTaxonomyCd is set, specialtyName stays null and providerSpecialtyId
   * stays 0.
   */
  public DoctorSpecialty(JSONObject rawDataObject) {
    try {
      providerTaxonomyCd = rawDataObject.getString("provider_taxonomy_cd");
      specialtyName = rawDataObject.getString("specialty_nm");
      providerSpecialtyId = rawDataObject.getInt("provider_specialty_id");

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getSpecialtyName() {
    return specialtyName;
  }

  public int getProviderSpecialtyId() {
    return providerSpecialtyId;
  }
}
