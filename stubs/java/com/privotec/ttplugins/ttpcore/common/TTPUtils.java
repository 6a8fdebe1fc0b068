/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class TTPUtils {

    /** @return the dotted version with each part read as a number, or null when a part is not one. */
    public static String parseServiceVersion(String version) {
        StringBuilder parsed = new StringBuilder();
        for (String part : version.split("\\.")) {
            try {
                parsed.append(parsed.length() > 0 ? "." : "").append(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return parsed.toString();
    }

    /** @return true when both JSON objects hold the same keys and values, at every depth. */
    public static boolean compareJsons(JSONObject first, JSONObject second) {
        return sameValue(first, second);
    }

    private static boolean sameValue(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first, b = (JSONObject) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!b.has(key) || !sameValue(a.opt(key), b.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first, b = (JSONArray) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!sameValue(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return first == null ? second == null : first.equals(second);
    }

    /** No Google Play services here, so there is no advertising id. */
    public static String getAdvertisingId() {
        return null;
    }
}
