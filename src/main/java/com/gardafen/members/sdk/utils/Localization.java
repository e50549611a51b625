/*
 * Loads translation strings for the device language from a bundled JSON asset into
 * ApiInstance.translations, and supplies the default network error text. Spanish, Portuguese and
 * French have their own files, and every other language uses the English file. Format markers are
 * normalized so translated text can be used with String.format.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {

    public static String getSystemLanguage() {
        return ApiInstance.appContext.getResources().getConfiguration().locale.getLanguage();
    }

    public static void loadTranslationsFile() {
        try {
            String fileName = null;

            String currentLanguage = getSystemLanguage();
            Set<String> availableTranslations = new HashSet<String>(Arrays.asList("es", "pt", "fr"));
            // Only the language part of the locale is used, so every Portuguese region maps to
            // pt.json.
            if (availableTranslations.contains(currentLanguage.toLowerCase())){
                fileName = "gardafen_sdk/translations/" + currentLanguage.toLowerCase() +".json";
            } else{
                fileName = "gardafen_sdk/translations/en.json";
            }

            String stringFile = Misc.loadFileFromAssets(ApiInstance.appContext, fileName);
            JSONObject json = new JSONObject(stringFile);
            parseTranslations(json);
        } catch (Exception e) {
            String error = e.getMessage();
            Logger.TDLogE(Misc.class, "exception parsing translations file: " + error);
        }
    }

    static void parseTranslations(JSONObject object) throws JSONException {

        Map<String, Object> data = JSON.toMap(object);
        // The clear comes after toMap, so a conversion error leaves the previous translations in
        // place.
        ApiInstance.translations.clear();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof  String) {
                // Keys get the same rewrite as values so lookups still match: "%@" and "%d" become
                // "%s", and newlines become spaces. For example, "Hi %@,\nyou have %d" becomes "Hi
                // %s, you have %s". Non-string values are skipped.
                String key = entry.getKey().replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
                String value = ((String) entry.getValue()).replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
                ApiInstance.translations.put(key, value);
            }
        }
    }

    public static String defaultNetworkError() {
        // Returns the untranslated English text when no activity helper has been set.
        if (ApiInstance.activityHelper != null) {
            return ApiInstance.activityHelper.getLocalizedString("There has been an error. Please try again later.");
        }
        return "There has been an error. Please try again later.";
    }
}
