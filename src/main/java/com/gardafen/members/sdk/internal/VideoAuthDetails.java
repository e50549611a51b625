/*
 * Holds credentials for a video session: an API key, a session ID, a token and an optional JWT.
 * parse returns null when any of the three strings is empty, so callers must check for null;
 * otherwise it uses the private constructor, which keeps the whole JSON and reads its "jwt" key.
 * The public constructor leaves the JWT and the stored JSON null.
 */
package com.gardafen.members.sdk.internal;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class   VideoAuthDetails {
    private String tokboxApiKey;
    private String tokboxSessionId;
    private String tokboxToken;
    private String conferenceJWT;

    @SuppressWarnings("unused")
    public String getTokboxApiKey() {
        return tokboxApiKey;
    }

    @SuppressWarnings("unused")
    public String getTokboxSessionId() {
        return tokboxSessionId;
    }

    public String getTokboxToken() {
        return tokboxToken;
    }

    @SuppressWarnings("unused")
    public String getConferenceJWT() {
        return conferenceJWT;
    }

    private JSONObject videoAuthDetails;

    public VideoAuthDetails(String tokboxApiKey, String tokboxSessionId, String tokboxToken) {
        this.tokboxApiKey = tokboxApiKey;
        this.tokboxSessionId = tokboxSessionId;
        this.tokboxToken = tokboxToken;
    }

    private VideoAuthDetails(String tokboxApiKey, String tokboxSessionId, String tokboxToken, JSONObject videoAuthDetails) {
        this(tokboxApiKey, tokboxSessionId, tokboxToken);
        this.videoAuthDetails = videoAuthDetails;
        // optString yields an empty string when "jwt" is absent, so an object built by parse never
        // holds a null JWT.
        conferenceJWT = videoAuthDetails.optString("jwt");
    }

    public static VideoAuthDetails parse(JSONObject json) {
        final String apiKey = json.optString("apiKey");
        final String sessionId = json.optString("sessionId");
        final String token = json.optString("token");

        // optString gives an empty string for an absent key, so a missing key also makes parse
        // return null.
        if ((apiKey == null || apiKey.isEmpty()) ||
            (sessionId == null || sessionId.isEmpty()) ||
            (token == null || token.isEmpty())) {
            return null;
        }

        return new VideoAuthDetails(apiKey, sessionId, token, json);
    }
}
