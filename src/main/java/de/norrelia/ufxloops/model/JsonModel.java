package de.norrelia.ufxloops.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for the JSON-backed models; index holds the server reply's returnCode (set by
 * ResponseMapper).
 */
public class JsonModel {
    protected int index;

    public final int getIndex() { return index; }
    public final void setIndex(int i) { index = i; }

    // Treats the literal text "null" as a missing value.
    protected static String optNullableString(JSONObject obj, String k) {
        // optString yields an empty string for a missing key, so only an explicit "null" text
        // becomes null.
        String v = obj.optString(k);
        return "null".equals(v) ? null : v;
    }

    // Joins the array's entries with single spaces, skipping "null" entries.
    protected static String optJoinedStrings(JSONObject obj, String k) {
        JSONArray a = obj.optJSONArray(k);
        StringBuilder sb = new StringBuilder();
        if (a != null) {
            boolean first = true;
            for (int i = 0; i < a.length(); i++) {
                // Entries are trimmed before joining, so the result has no leading or trailing
                // spaces.
                String s = a.optString(i);
                if (!"null".equals(s)) {
                    if (first) { first = false; } else { sb.append(" "); }
                    sb.append(s.trim());
                }
            }
        }
        // A missing array or one with only "null" entries gives an empty string, never null.
        return sb.toString();
    }
}
