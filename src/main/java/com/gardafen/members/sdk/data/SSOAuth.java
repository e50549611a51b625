/*
 * Keeps an SSO authentication JSON object as its string form in the "sso_auth" table.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "sso_auth")
public final class SSOAuth extends Model {
    /**
     * ActiveAndroid builds rows through the no-argument constructor when loading them.
     */
    public SSOAuth(){ }

    public SSOAuth(JSONObject auth) {
        // The JSON is serialized once here, so later changes to auth do not reach this row.
        this.authentication = auth.toString();
    }

    // region Column vars
    @Column(name = "authentication")
    public String authentication;

    // endregion
}
