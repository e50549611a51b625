/*
 * Stores a geofence row in the geofences table with its centre, radius, campaign and id.
 * distMiles, transitionType and delay are not columns and live only in memory. distMiles sets the
 * order used by compareTo, and toString gives the centre as latitude:longitude, such as
 * 40.5:-3.25.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.HashMap;
import java.util.UUID;

@Table(name = "geofences")
public final class TDGeofence extends Model implements Comparable {
  @Column(name = "name") public String name;

  @Column(name = "latitude") public double latitude;
  @Column(name = "longitude") public double longitude;

  @Column(name = "radius") public double radius;
  public float distMiles;
  public int transitionType;

  public int delay;
  @Column(name = "notification") public String notificationName;

  @Column(name = "campaign") public GeoCampaign campaign;
  @Column(name = "geofence_id") public String id;

  // Data properties.
  @Column(name = "data") public byte[] dbData;
  private HashMap<String, Object> data;

  public TDGeofence() {
    this.data = new HashMap<>();
  }

  public TDGeofence(GeoCampaign campaign, String name, double latitude, double longitude, double radius) {
    this.data = new HashMap<>();
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.campaign = campaign;
    // Each geofence built this way gets a new random UUID as its id; the no-argument constructor
    // leaves id null.
    this.id = UUID.randomUUID().toString();
  }

  /**
   * Keeps the given map itself, so later changes to that map show through here.
   */
  public void setDataDirect(HashMap<String, Object> data) {
    this.data = data;
  }

  @Override public int compareTo(Object o) {
    // Orders by distance in ascending order. Equal distances compare as 0; the argument must be
    // a TDGeofence.
    return Float.compare(this.distMiles, ((TDGeofence) o).distMiles);
  }

  @Override public String toString() {
    return this.latitude + ":" + this.longitude;
  }
}
