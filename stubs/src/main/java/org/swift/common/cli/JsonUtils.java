// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonUtils {

    /**
     * The value as text: a nested array or object comes back as JSON text; null when absent.
     */
    public static String getString(final JSONObject obj, final String key) {
        Object value = obj == null ? null : obj.get(key);
        if (value instanceof JSONAware) {
            return ((JSONAware) value).toJSONString();
        }
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(final JSONObject obj, final String key) {
        return Boolean.parseBoolean(getString(obj, key));
    }

    public static JSONObject getJson(final String json) {
        return json == null ? null : (JSONObject) JSONValue.parse(json);
    }

    public static JSONArray getJsonArray(final String json) {
        return json == null ? null : (JSONArray) JSONValue.parse(json);
    }

    public static JSONArray getJsonArray(final JSONObject obj, final String key) {
        return getJsonArray(getString(obj, key));
    }
}
