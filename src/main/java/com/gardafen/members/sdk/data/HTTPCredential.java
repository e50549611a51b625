/*
 * Stores a user, password, two-factor token and refresh token as one row of the httpCredentials
 * table.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "httpCredentials")
public final class HTTPCredential extends Model {
  @Column(name = "user") public String user;
  @Column(name = "two_factor_token") public String twoFactorToken;
  @Column(name = "refresh_token") public String refreshToken;
  @Column(name = "password") public String password;
}
