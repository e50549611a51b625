/*
 * Maps rows of the users table through ActiveAndroid and keeps the signed-in user in
 * ApiInstance.currentUser. createUserWithData builds a user from a JSON response. The name,
 * username and member id getters prefer values held by ApiInstance.dataManager and fall back to
 * the stored columns, while the Direct getters read only the columns. logOutBackgroundTasks clears
 * the current user and local data at once, and finishes the server logout and credential wipe on a
 * separate thread.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.Misc;

import java.util.List;

import org.json.JSONObject;

/**
 * Represents base User data model.
 */
@Table(name = "users")
public final class User extends Model {

  /** ===================================================================================================================
   * User fields
  * ==================================================================================================================*/

  @Column(name = "userID") public int userID;

  @Column(name = "firstName") private String firstName = null;
  @Column(name = "lastName") private String lastName = null;

  @Column(name = "username") private String username = null;
  @Column(name = "memberID") private String memberID = null;

  @Column(name = "pin") public String pin;
  @Column(name = "wrongPinAttempts") public int wrongPinAttempts;
  @Column(name = "hasPinEnabled") public boolean hasPinEnabled;
  /**
   * Package-private; read and written through getFingerprintSI and setFingerprintSI.
   */
  @Column(name = "hasTouchIdEnabled") boolean hasTouchIdEnabled;

  @Column(name="data") public String data;
  @Column(name="trackingData") public String trackingData;


  /** ===================================================================================================================
   * Static user creation method. Returns a user object created from the provided data, or null if there is no data.
   * The created user is also stored as the current user.
  * ==================================================================================================================*/

  public static User createUserWithData(JSONObject data) {
    if (data == null) { return null;  }

    // Outside the SDK, clean out any stored users, then look up a user with the id in the data object.
    User user = null;
    // A missing person_id gives -1.
    int userID = data.optInt("person_id", -1);
    if(!Misc.isSdk()) {
      List<User> old_users = new Select().from(User.class).execute();
      if(old_users != null) {
        for(User old_user : old_users) {
          old_user.delete();
        }
      }
      user = new Select().from(User.class).where("userID = ?", userID).executeSingle();
    }

    if (user == null) {

      // The new user is kept only in ApiInstance.currentUser; this method never calls save.
      user = new User();
      user.userID = userID;

      // Names.
      user.firstName = data.optString("first_nm");
      // optString without a fallback returns an empty string for a missing key, so first name,
      // last name and username are never null here.
      user.lastName = data.optString("last_nm");
      user.username = data.optString("user_nm");

      // Member ID.
      user.memberID = data.optString("domain_id", null);
      // When domain_id is missing, member_id is tried; with both missing, memberID stays null.
      if (user.memberID == null) {
        user.memberID = data.optString("member_id", null); // if domain_id is not found, check for member_id
      }

      // User data.
      JSONObject jUserData = data.optJSONObject("user_data");
      // Nested objects are stored as JSON text, or null when absent or not an object.
      user.data = (jUserData == null ? null : jUserData.toString());

      JSONObject jTrackingData = data.optJSONObject("tracking_data");
      user.trackingData = (jTrackingData == null ? null : jTrackingData.toString());

    }

    // Save current user object to global ApiInstance.
    ApiInstance.currentUser = user;

    // Return user object.
    return user;
  }

  /** ===================================================================================================================
   * Helper user functions.
   * ==================================================================================================================*/

  public String getFirstName() {
    // A non-null value in the data manager wins over the column; getLastName and getUsername work
    // the same way.
    if (ApiInstance.dataManager.firstName != null) {
      return ApiInstance.dataManager.firstName;
    }
    return firstName;
  }

  public String getFirstNameDirect() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    if (ApiInstance.dataManager.lastName != null) {
      return ApiInstance.dataManager.lastName;
    }
    return lastName;
  }

  public String getLastNameDirect() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getUsername() {
    if (ApiInstance.dataManager.username != null) {
      return ApiInstance.dataManager.username;
    }
    return username;
  }

  public String getUsernameDirect() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getMemberID() {
    // Unlike the name getters, this checks the dataInMemory flag, so it returns the data manager's
    // memberID even when that value is null.
    if (ApiInstance.dataManager.dataInMemory) {
      return ApiInstance.dataManager.memberID;
    }
    return memberID;
  }

  public String getMemberIDDirect() {
    return memberID;
  }

  public void setMemberID(String memberID) {
    this.memberID = memberID;
  }


  public void setFingerprintSI(boolean sign) {
    hasTouchIdEnabled = sign;
  }

  public boolean getFingerprintSI() {
    return hasTouchIdEnabled;
  }


  /** ===================================================================================================================
   * Background log out tasks.
   * ==================================================================================================================*/

  public static void logOutBackgroundTasks() {
    // The current user is cleared first, so it is gone at once while the server logout is still
    // pending.
    ApiInstance.currentUser = null;
    ApiInstance.data.deleteUsers();
    // Logout properly, then delete our local access token info.
    final Object oldCredentials = ApiInstance.gardafenAPI.credentials;
    final Object oldAccessToken = ApiInstance.gardafenAPI.accessToken;
    final Object oldJwt = ApiInstance.gardafenAPI.jwt;
    new Thread(new Runnable() {
      @Override public void run() {
        // The server call runs first on this thread. The steps after start() run on the calling
        // thread without waiting for it.
        ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE, "authentication/logout", null, false);
        // The check compares by reference, so any of the three replaced by another object keeps
        // the session. Holding the gardafenAPI lock keeps the check and the wipe together for any
        // code that locks the same object.
        synchronized (ApiInstance.gardafenAPI) {
          // Keep a session that was started while the logout call was running.
          if (ApiInstance.gardafenAPI.credentials != oldCredentials
              || ApiInstance.gardafenAPI.accessToken != oldAccessToken
              || ApiInstance.gardafenAPI.jwt != oldJwt) {
            return;
          }
          ApiInstance.data.deleteAuthCredentials();
          ApiInstance.data.deleteSSOCredentials();
          ApiInstance.data.deleteAuthData();

          // Wipe out authentication cache.
          ApiInstance.gardafenAPI.credentials = null;
          ApiInstance.gardafenAPI.accessToken = null;
          ApiInstance.gardafenAPI.refreshToken = null;
          ApiInstance.gardafenAPI.ssoAuthJson = null;
          ApiInstance.gardafenAPI.authData = null;
          ApiInstance.gardafenAPI.jwt = null;
        }
      }
    }
    , "td__User_logOutBackgroundTasks").start();

    // Purge local data.
    ApiInstance.data.purgeOnLogout();

    // Reset pref_last_retrieval.
    ApiInstance.setPref("pref_last_screens_retrieval", -1L);
    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);


    // Create a new data manager.
    ApiInstance.dataManager = DataManager.getInstance();

    // Garbage collect.
    System.gc();

    // Geofences are cleared only when an activity helper exists.
    if(ApiInstance.activityHelper != null) {
      ApiInstance.activityHelper.clearGeofences();
    }

  }
}
