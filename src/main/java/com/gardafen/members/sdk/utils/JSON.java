/*
 * Converts between org.json values and plain Java collections. toJSON turns a HashMap into a
 * JSONObject and an Iterable into a JSONArray. fromJson, toMap and toList work in the other
 * direction and recurse into each other, turning nested objects into HashMaps, arrays into
 * ArrayLists and JSONObject.NULL into null. The remaining helpers read a nested map or list by
 * key, copy keys from one object to another, and drop one entry from an array of objects.
 */
package com.gardafen.members.sdk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSON {

    /**
     * Only a HashMap or a subclass becomes a JSONObject. List values inside it are converted entry
     * by entry, while any other Iterable becomes an array whose entries are put unconverted. Every
     * other object, null included, is returned unchanged.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof HashMap) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                if (value instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object entry : (List)value) {
                        array.put(toJSON(entry));
                    }
                    json.put(key.toString(), array);
                } else
                    json.put(key.toString(), toJSON(value));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray array = new JSONArray();
            Iterable<?> iterable = (Iterable<?>) object;
            for (Object entry : iterable) {
                array.put(entry);
            }
            return array;
        } else {
            return object;
        }
    }


    // ==========================
    // Utils:

    public static boolean isEmptyObject(final JSONObject object) {
        // names() returns null for an object with no keys, which is what this test relies on.
        return object.names() == null;
    }


    /**
     * getJSONObject throws JSONException when the key is missing or its value is not an object;
     * the nested value is fully converted through toMap.
     */
    public static HashMap<String, Object> getMap(JSONObject jsonObject, String key) throws JSONException {
        return toMap(jsonObject.getJSONObject(key));
    }

    /**
     * getJSONArray throws JSONException when the key is missing or its value is not an array.
     */
    public static ArrayList getList(JSONObject jsonObject, String key) throws JSONException {
        return toList(jsonObject.getJSONArray(key));
    }

    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            map.put(key, fromJson(value));
        }
        return map;
    }

    public static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if(json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if(json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            // Strings, numbers and booleans fall through and are returned as they are.
            return json;
        }
    }

    /**
     * the given array is left unchanged
     * @param index position in the list of the array's JSON objects
     * @param array
     * @return new array of the remaining JSON objects
     */
    public static JSONArray remove(int index, JSONArray array){
        // asList keeps only JSONObject entries, so non-object entries are also absent from the
        // result, and index counts objects only. For example, with [{a}, 5, {b}] and index 1, {b}
        // is removed and [{a}] is returned. An index outside the object count throws
        // IndexOutOfBoundsException.
        List<JSONObject> list = asList(array);

        list.remove(index);

        JSONArray result = new JSONArray();
        for (JSONObject obj : list)
            result.put(obj);

        return result;
    }

    public static List<JSONObject> asList(JSONArray array){
        final int len = array.length();
        final List<JSONObject> result = new ArrayList<JSONObject>(len);
        for(int i = 0; i < len; i++){
            // optJSONObject gives null for entries that are not objects; those are skipped, so the
            // list can be shorter than the array.
            final JSONObject obj = array.optJSONObject(i);
            if(obj != null){
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * This is a shallow copy: values are shared, and keys already in destination are overwritten
     * with the source's values.
     */
    public static void addAll(JSONObject source, JSONObject destination) throws JSONException {
        for (Iterator iterator = source.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            destination.put(key, source.get(key));
        }
    }
}
