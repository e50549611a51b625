/*
 * Holds one consultation record.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "consults")
public final class Consult extends Model {
  /**
   * Only consultId, statusRaw and methodRaw are stored as columns; every other member, including
   * the formatted text and rawData, exists in memory only and is lost when the row is reloaded.
   */
  @Column(name = "consultId") public String consultId = "";
  public String specialtyName = "";
  @Column(name = "statusRaw") public int statusRaw;
  public SpannableStringBuilder diagnosis = new SpannableStringBuilder();
  public boolean hasExcuse;
  public String rxPrescribed = "";
  public String patientName = "";
  public String doctorsName = "";
  public String doctorsSpecialty = "";
  @Column(name = "methodRaw") public int methodRaw;
  public String formattedDate = "";
  public JSONObject rawData;
}
