/*
 * Small conversions between org.json values and Java or JavaFX objects; fontToJson and jsonToFont
 * form a round trip, e.g. {"name":"Arial Bold","size":12.0}.
 */
package com.ixvara.mementofx.utils;

import java.util.List;

import javafx.scene.text.Font;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Keeps the full face name (e.g. "Arial Bold") and the size, which is enough to rebuild the
     * same font.
     */
    public static JSONObject fontToJson(Font font) {
        JSONObject json = new JSONObject();
        json.put("name", font.getName());
        json.put("size", font.getSize());
        return json;
    }

    public static Font jsonToFont(JSONObject json) {
        // Reads the keys that fontToJson writes; a missing key throws JSONException.
        return new Font(json.getString("name"), json.getDouble("size"));
    }

    /**
     * Appends every element of the array to list, in order. Non-integer elements throw
     * JSONException.
     */
    public static void jsonArrayToIntArray(JSONArray array, List<Integer> list) {
        for (int i = 0; i < array.length(); i++) {
            // The list is not cleared first, so existing elements stay in front of the appended
            // ones.
            list.add(array.getInt(i));
        }
    }
}
