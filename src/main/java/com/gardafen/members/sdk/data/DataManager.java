/*
 * Moves the current user's name fields and the secure screens between the database and this
 * singleton's memory. migrateToMemory pulls them out of storage into fields and maps, and
 * migrateToDbAsync writes them back on a background thread. The dataInMemory flag keeps each
 * direction from running twice in a row. Neither direction does anything when Misc.isSdk() returns
 * true.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DataManager {
  public static DataManager instance;

  public String firstName, lastName, memberID, username;
  public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();
  public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();
  public boolean dataInMemory = false;

  public static synchronized DataManager getInstance() {
    if (instance == null) {
      instance = new DataManager();
    }

    return instance;
  }

  /**
   * Runs once per in-memory period: dataInMemory is set before the transaction starts, so a second
   * call returns at once.
   */
  public void migrateToMemory() {
    if (dataInMemory) {
      return;
    }

    if (Misc.isSdk()) {
      return;
    }

    dataInMemory = true;

    // Called before ApiInstance.currentUser is read on the next lines.
    ApiInstance.data.currentUser();

    // All user and screen deletions share one transaction, and endTransaction in finally closes it
    // even when a step throws.
    ActiveAndroid.beginTransaction();
    try {
      saveUserToMemory(ApiInstance.currentUser);
      for (Screen screen : ApiInstance.data.getSecureScreens()) {
        saveScreenToMemory(screen);
      }

      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public void migrateToDbAsync(final OnCompleteListener listener) {
    // When there is nothing to move back, the listener is still called, but synchronously on the
    // caller's thread rather than on the worker thread.
    if (!dataInMemory) {
      if (listener != null) {
        listener.complete();
      }

      return;
    }

    if (Misc.isSdk()) {
      if (listener != null) {
        listener.complete();
      }

      return;
    }

    // The flag is cleared before the thread starts, so an immediate second call completes without
    // starting another thread.
    dataInMemory = false;

    new Thread(new Runnable() {
      @Override public void run() {
        migrateToDb();

        if (listener != null) {
          listener.complete();
        }
      }
    }, "td__DataManager migrateToDbAsync").start();
  }

  /**
   * Restores each name field to the user and clears the in-memory copy, then empties both screen
   * maps and saves detached copies of the screens.
   */
  private void migrateToDb() {
    ApiInstance.data.currentUser();
    if (ApiInstance.currentUser != null) {
      ApiInstance.currentUser.setFirstName(firstName);
      firstName = null;

      ApiInstance.currentUser.setLastName(lastName);
      lastName = null;

      ApiInstance.currentUser.setMemberID(memberID);
      memberID = null;

      ApiInstance.currentUser.setUsername(username);
      username = null;

      ApiInstance.currentUser.save();
    }

    final ArrayList<Screen> screens = new ArrayList<>();

    final Iterator<Map.Entry<String, Screen>> it = secureScreenByIdentifiers.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<String, Screen> pair = it.next();
      final Screen screen = pair.getValue();

      // Removing through the iterator avoids a ConcurrentModificationException while the map is
      // being walked.
      it.remove();

      secureScreenByNames.remove(screen.name);

      screens.add(screen.deepCopy(null));
    }

    ApiInstance.data.saveScreens(screens);
  }

  /**
   * Moves each name value out of the user into this manager, then saves the user with those values
   * set to null.
   */
  public void saveUserToMemory(final User u) {
    if (u == null) {
      return;
    }

    firstName = u.getFirstNameDirect();
    u.setFirstName(null);

    lastName = u.getLastNameDirect();
    u.setLastName(null);

    memberID = u.getMemberIDDirect();
    u.setMemberID(null);

    username = u.getUsernameDirect();
    u.setUsername(null);

    u.save();
  }

  public void saveScreenToMemory(final Screen screen) {
    if (screen == null) {
      return;
    }

    // Only top-level screens are kept; screens with a parent screen are skipped.
    if (screen.parentScreen != null) {
      return;
    }

    ApiInstance.data.deleteScreenFromDb(screen);

    final Screen copy;
    // Screens with conditional field rules are stored as a deep copy; other screens are stored as
    // the same object.
    if (ScreenUtils.hasFieldsWithConditionalRules(screen)) {
      copy = screen.deepCopy(null);
    } else {
      copy = screen;
    }

    secureScreenByIdentifiers.put(screen.identifier, copy);
    // Both maps point to the same Screen object, so a change made through either lookup is seen by
    // the other.
    secureScreenByNames.put(screen.name, copy);
  }

  public interface OnCompleteListener {
    void complete();
  }
}
