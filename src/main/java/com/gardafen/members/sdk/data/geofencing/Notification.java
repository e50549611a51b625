/*
 * Stores a notification row in the notifications table, linked to its GeoCampaign through the
 * campaign column. Text fields default to empty strings, delays and limits are plain ints, and the
 * data map lives only in memory while dbData is the stored byte column.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

@Table(name = "notifications")
public final class Notification extends Model {

  public static final String TRIGGERED_NOTIFICATIONS = "triggered_notifications";

  // Basic properties.
  @Column(name = "name") public String name = "";

  @Column(name = "action") public Action action;

  @Column(name = "title") public String title = "";
  @Column(name = "title_dynamic") public String titleDynamic = "";

  @Column(name = "message") public String message = "";
  @Column(name = "message_dynamic") public String messageDynamic = "";

  @Column(name = "type") public String type = "";

  @Column(name = "delay") public int delay;

  @Column(name = "week_limit") public int weekLimit;
  @Column(name = "min_repeat_delay") public int minimumRepeatDelay;

  // Data properties.
  @Column(name = "data") public byte[] dbData;
  private HashMap<String, Object> data;

  /**
   * Stored as a reference to the campaign's row; GeoCampaign.dbNotifications queries this column
   * to find the campaign's notifications.
   */
  @Column(name = "campaign") public GeoCampaign campaign;

  public Notification() {
    this.data = new HashMap<>();
  }

  /**
   * Creates a Notification for the given campaign from a set of notification params.
   */
  public Notification(GeoCampaign campaign, String name, String title, String message, String type, int delay, int weekLimit, int minimumRepeatDelay, String titleDynamic, String messageDynamic) {
    // Leaves action and dbData null and starts data empty; passing null for a string parameter
    // replaces its empty default with null.
    this.data = new HashMap<>();
    this.name = name;
    this.title = title;
    this.message = message;
    this.type = type;
    this.delay = delay;
    this.campaign = campaign;
    this.weekLimit = weekLimit;
    this.minimumRepeatDelay = minimumRepeatDelay;
    this.titleDynamic = titleDynamic;
    this.messageDynamic = messageDynamic;
  }

  public HashMap<String, Object> getData() {
    return this.data;
  }

  public void setData(HashMap<String, Object> data) {
    this.data = data;
  }

}
