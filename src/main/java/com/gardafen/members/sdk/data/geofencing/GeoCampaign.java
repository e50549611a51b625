/*
 * Stores a campaign row in the campaigns table. The geofences and notifications lists and the data
 * map live only in memory and start empty. dbGeofences and dbNotifications instead query the rows
 * whose campaign column points at this campaign. dbData is the stored byte column, which this
 * class never converts to or from data.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "campaigns")
public final class GeoCampaign extends Model {

  @Column(name = "name") public String name = "";

  @Column(name = "updated") public long updatedDate;
  @Column(name = "last_fetched") public long lastFetchedDate;

  @Column(name = "radius") public double radius;

  @Column(name = "data") public byte[] dbData;
  private HashMap<String, Object> data;

  // Geofences and notifications.
  public List<TDGeofence> geofences;
  public List<Notification> notifications;

  public List<TDGeofence> dbGeofences() {
    return getMany(TDGeofence.class, "campaign");
  }

  public List<Notification> dbNotifications() {
    return getMany(Notification.class, "campaign");
  }

  public GeoCampaign() {
    this.data = new HashMap<>();
    this.geofences = new ArrayList<>();
    this.notifications = new ArrayList<>();
  }

  public HashMap<String, Object> getData() {
    return this.data;
  }

  public void setData(HashMap<String, Object> data) {
    this.data = data;
  }

}
