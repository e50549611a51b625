/*
 * Parses one title/value entry, with an optional full-line flag and links, from a JSON object; it
 * is not a Model, so it lives only in memory.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDetail {
    // region Non-column vars
    public String title;
    public String value;
    public ArrayList<Link> links = new ArrayList<>();
    public boolean isFullLine = false;
    // endregion

    @Override
    public String toString() {
        return "MessageDetail{" + "title='" + title + '\'' + ", value='" + value + '\'' + ", links=" + links + ", isFullLine=" + isFullLine + '}';
    }

    MessageDetail(JSONObject json, Field field) {
        // title and value use getString, so a missing key throws; the catch logs it and skips
        // every later step, leaving isFullLine false, links empty, and value null if only title
        // was read.
        try {
            title = json.getString("title");
            value = json.getString("value");
            // optBoolean yields false when the key is absent or not a boolean.
            isFullLine = json.optBoolean("isFullLine");
            ScreenParser.parseLinks(links, json.optJSONArray("links"), null, field);
        } catch (JSONException exc) {
            Logger.TDLogE(this, "Failed to parse message details.");
        }
    }

    // region Public methods
    public boolean isFullLine() {
        return isFullLine;
    }
    // endregion
}
