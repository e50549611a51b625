/*
 * Stores a JSON object in the auth_data table as its string form, in one column.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "auth_data")
public class AuthData extends Model{
  @Column(name = "authdata") public String authData;

  /**
   * ActiveAndroid needs this no-argument constructor to build rows when loading.
   */
  public AuthData() {
  }

  public AuthData(JSONObject authData) {
    this.authData = authData.toString();
  }
}
