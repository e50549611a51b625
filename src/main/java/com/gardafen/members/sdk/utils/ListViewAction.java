/*
 * Single callback through which a list is reloaded with a JSON object.
 */
package com.gardafen.members.sdk.utils;

import org.json.JSONObject;

public interface ListViewAction {
    void reloadWithData(JSONObject obj);
}
