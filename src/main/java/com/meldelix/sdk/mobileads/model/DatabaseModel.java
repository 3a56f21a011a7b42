/*
 * Reads typed values from an Android Cursor row, falling back to a default when the column is
 * missing or holds SQL NULL. Each name-based overload finds the column with getColumnIndex, which
 * gives -1 for an unknown name, and passes it to the index-based overload that holds the -1 and
 * isNull checks. The JSON readers fetch the cell through getString and parse it, logging bad text.
 */
package com.meldelix.sdk.mobileads.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModel {

    private static final String LOG_TAG = DatabaseModel.class.getSimpleName();

    /**
     * Default for the JSON object readers; every caller that gets it back receives this same
     * instance, not a fresh object per call.
     */
    public static final JSONObject _emptyJsonObject = new JSONObject();
    public static final JSONArray _emptyJsonArray = new JSONArray();

    public static float getFloat(Cursor result, int index) {
        return getFloat(result, index, 0f);
    }

    public static float getFloat(Cursor result, int index, float defaultValue) {
        // The -1 test comes first so isNull is never called with the index getColumnIndex returns
        // for an unknown name; a missing field thus gives 0f from the two-argument form.
        return index == -1 || result.isNull(index) ? defaultValue : result.getFloat(index);
    }

    public static float getFloat(Cursor result, String field) {
        return getFloat(result, field, 0f);
    }

    public static float getFloat(Cursor result, String field, float defaultValue) {
        return getFloat(result, result.getColumnIndex(field), defaultValue);
    }

    public static int getInt(Cursor result, int index) {
        return getInt(result, index, 0);
    }

    public static int getInt(Cursor result, int index, int defaultValue) {
        return index == -1 || result.isNull(index) ? defaultValue : result.getInt(index);
    }

    public static int getInt(Cursor result, String field) {
        return getInt(result, field, 0);
    }

    public static int getInt(Cursor result, String field, int defaultValue) {
        return getInt(result, result.getColumnIndex(field), defaultValue);
    }

    public static JSONArray getJSONArray(Cursor result, int index) {
        return getJSONArray(result, index, _emptyJsonArray);
    }

    /**
     * An absent column, SQL NULL and an empty string all return defaultValue, because getString
     * yields null for the first two and TextUtils.isEmpty is true for null and "". Text that fails
     * to parse is logged with its column name and also leaves defaultValue in place.
     */
    public static JSONArray getJSONArray(Cursor result, int index, JSONArray defaultValue) {
        JSONArray jsonArray = defaultValue;
        String value = getString(result, index, null);
        if ( !TextUtils.isEmpty(value) ) {
            try {
                jsonArray = new JSONArray(value);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Bad JSONArray Data for field (" + result.getColumnName(index) + "): " + value, ex);
            }
        }

        return jsonArray;
    }

    public static JSONArray getJSONArray(Cursor result, String field) {
        return getJSONArray(result, field, _emptyJsonArray);
    }

    public static JSONArray getJSONArray(Cursor result, String field, JSONArray defaultValue) {
        return getJSONArray(result, result.getColumnIndex(field), defaultValue);
    }

    public static JSONObject getJSONObject(Cursor result, int index) {
        return getJSONObject(result, index, _emptyJsonObject);
    }

    /**
     * Invalid text does not fall back to defaultValue here: the string overload returns null, so
     * "{broken" in the column gives null while a NULL or empty cell gives defaultValue.
     */
    public static JSONObject getJSONObject(Cursor result, int index, JSONObject defaultValue) {
        JSONObject jsonObject = defaultValue;
        String value = getString(result, index, null);
        if ( !TextUtils.isEmpty(value) ) {
            jsonObject = getJSONObject(value, result.getColumnName(index));
        }

        return jsonObject;
    }

    /**
     * Returns null after logging when parsing throws JSONException; fieldName is used only in the
     * log message.
     */
    public static JSONObject getJSONObject(String value, String fieldName) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Bad JSONObject Data for field (" + fieldName + "): " + value, ex);
        }

        return jsonObject;
    }

    public static JSONObject getJSONObject(Cursor result, String field) {
        return getJSONObject(result, field, _emptyJsonObject);
    }

    public static JSONObject getJSONObject(Cursor result, String field, JSONObject defaultValue) {
        return getJSONObject(result, result.getColumnIndex(field), defaultValue);
    }

    public static long getLong(Cursor result, int index) {
        return getLong(result, index, 0);
    }

    public static long getLong(Cursor result, int index, long defaultValue) {
        return index == -1 || result.isNull(index) ? defaultValue : result.getLong(index);
    }

    public static long getLong(Cursor result, String field) {
        return getLong(result, field, 0);
    }

    public static long getLong(Cursor result, String field, long defaultValue) {
        return getLong(result, result.getColumnIndex(field), defaultValue);
    }

    public static String getString(Cursor result, int index) {
        return getString(result, index, null);
    }

    /**
     * Base reader for every JSON reader above; a null default lets callers tell a missing or NULL
     * cell from a stored string.
     */
    public static String getString(Cursor result, int index, String defaultValue) {
        return index == -1 || result.isNull(index) ? defaultValue : result.getString(index);
    }

    public static String getString(Cursor result, String field) {
        return getString(result, field, null);
    }

    public static String getString(Cursor result, String field, String defaultValue) {
        return getString(result, result.getColumnIndex(field), defaultValue);
    }
}
