/*
 * Stores one geofence request id per row of monitored_geofences; the no-argument constructor
 * leaves requestId null.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {
  @Column(name = "request_id") public String requestId;

  public MonitoredGeofence() {
    super();
  }

  public MonitoredGeofence(String requestId) {
    super();
    this.requestId = requestId;
  }
}
