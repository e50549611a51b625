/*
 * Holds the token, domain and person id read from an authentication JSON object; toString shows
 * only the token.
 */
package com.gardafen.members.sdk.api;

import org.json.JSONObject;

/**
 * Simple JWT token class which contains data from successful authentification (typically) .
 */
public final class JWT
{
    public String       token;
    public String       domainId;
    public String       domain;
    public int       personId;

    /**
     * Missing keys become empty strings or 0 through the opt getters instead of throwing.
     */
    public JWT(final JSONObject jo)
    {
        token = jo.optString("jwt_token");
        domainId = jo.optString("domain_id");
        domain = jo.optString("domain");
        personId = jo.optInt("person_id");
    }

    @Override
    public String toString()
    {
    	return token == null ? "NULL" : token;
    }
}
