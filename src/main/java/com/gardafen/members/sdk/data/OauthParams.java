/*
 * Keeps a refresh token and an access token together as one row of the "oauthParams" table, with
 * no logic of its own.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "oauthParams")
public final class OauthParams extends Model {
    // region Column vars
    @Column(name = "refreshToken")
    public String refreshToken;

    @Column(name = "accessToken")
    public String accessToken;
    // endregion
}
