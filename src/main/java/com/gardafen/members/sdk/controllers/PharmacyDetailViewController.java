package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Shows one pharmacy; its fields and actions are handled by the base controller. Also turns a
 * pharmacy object as the server stores it into the flat form the pharmacy lists read, where a
 * nested object's values stand under "Object|Key" (e.g. "Address|City").
 */
public class PharmacyDetailViewController extends BaseViewController {

    public static HashMap<String, Object> flattenPharmacyInfo(JSONObject pharmacyObject) {
        HashMap<String, Object> info = new HashMap<>();
        Iterator<String> keys = pharmacyObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = pharmacyObject.opt(key);
            if (value instanceof JSONObject) {
                JSONObject nested = (JSONObject) value;
                Iterator<String> nestedKeys = nested.keys();
                while (nestedKeys.hasNext()) {
                    String nestedKey = nestedKeys.next();
                    info.put(key + "|" + nestedKey, nested.opt(nestedKey));
                }
            } else {
                info.put(key, value);
            }
        }
        return info;
    }
}
