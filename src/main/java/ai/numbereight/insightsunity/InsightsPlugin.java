/*
 * Converts recording settings between JSON text and RecordingConfig objects, and forwards start,
 * stop, marker and device calls to Insights and NumberEight. startRecording starts NumberEight,
 * parses the JSON config and starts Insights only if parsing succeeds. defaultRecordingConfig goes
 * the other way, serializing a default RecordingConfig into the same JSON shape. Upload delays
 * travel in the JSON divided by 1000 and are multiplied back when parsed.
 */
package ai.numbereight.insightsunity;

import ai.numbereight.insights.Insights;
import ai.numbereight.insights.RecordingConfig;
import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.common.Log;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InsightsPlugin {
    private static final String LOG_TAG = "InsightsPlugin";

    /**
     * Returns null for text that is not a JSON object, and jsonToBundle takes that as the sign to
     * store the value as a plain string. Each such miss also logs a warning.
     */
    private static Bundle jsonStringToBundle(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return jsonToBundle(json);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to convert json string to bundle", e);
        }
        return null;
    }

    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle data = new Bundle();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers and booleans into text and renders nested objects as JSON,
            // so each value is read as a string and then re-parsed to detect nesting. For
            // {"a":1,"b":{"c":"x"}}, a becomes the string "1" and b becomes a child Bundle holding
            // c.
            String value = json.getString(key);

            Bundle childBundle = jsonStringToBundle(value);

            if (childBundle != null) {
                data.putBundle(key, childBundle);
            } else {
                data.putString(key, value);
            }
        }

        return data;
    }

    private static String recordingConfigToJSONString(RecordingConfig config) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("deviceId", config.getDeviceId());
        json.put("uploadWithWifiOnly", config.getUploadWithWifiOnly());
        // Integer division truncates, so a delay of 1500 becomes 1 and parses back as 1000.
        json.put("initialUploadDelay", config.getInitialUploadDelay() / 1000L);
        json.put("uploadInterval", config.getUploadInterval() / 1000L);
        json.put("mostProbableOnly", config.getMostProbableOnly());
        json.put("topics", new JSONArray(config.getTopics()));

        JSONArray keys = new JSONArray();
        JSONArray values = new JSONArray();

        // Filters are written as two parallel arrays in the map's iteration order, so index i of
        // keys pairs with index i of values.
        for (Map.Entry<String, String> kv : config.getFilters().entrySet()) {
            keys.put(kv.getKey());
            values.put(kv.getValue());
        }

        JSONObject filters = new JSONObject();
        filters.put("keys", keys);
        filters.put("values", values);

        json.put("filters", filters);

        return json.toString();
    }

    private static RecordingConfig jsonStringToRecordingConfig(String jsonString) throws JSONException {
        JSONObject config = new JSONObject(jsonString);

        String deviceId = config.getString("deviceId");
        boolean uploadWithWifiOnly = config.getBoolean("uploadWithWifiOnly");
        // Fractions carry into the long, so 1.5 becomes 1500. getDouble throws JSONException if
        // the field is missing or not numeric, and that aborts the whole parse.
        long initialUploadDelay = Double.valueOf(config.getDouble("initialUploadDelay") * 1000).longValue();
        long uploadInterval = Double.valueOf(config.getDouble("uploadInterval") * 1000).longValue();
        boolean mostProbableOnly = config.getBoolean("mostProbableOnly");
        JSONArray jsonTopics = config.getJSONArray("topics");
        List<String> topics = new ArrayList<>();

        for (int i = 0; i < jsonTopics.length(); i++) {
            topics.add(jsonTopics.getString(i));
        }

        JSONObject filtersConfig = config.getJSONObject("filters");
        Map<String, String> filters = new HashMap<>();

        JSONArray keys = filtersConfig.getJSONArray("keys");
        JSONArray values = filtersConfig.getJSONArray("values");

        // Pairing stops at the shorter array, so extra keys or values are dropped, and a repeated
        // key keeps its last value.
        for (int i=0; i<Math.min(keys.length(), values.length()); ++i) {
            filters.put(keys.getString(i), values.getString(i));
        }

        return new RecordingConfig(
            deviceId,
            uploadWithWifiOnly,
            initialUploadDelay,
            uploadInterval,
            mostProbableOnly,
            topics,
            filters
        );
    }

    void startRecording(Context context, String androidAPIKey, String jsonRecordingConfig) {
        Log.i(LOG_TAG, "Starting NumberEight Insights Recording");
        // The token is obtained before parsing, so NumberEight is started even when the config is
        // invalid and Insights is not.
        NumberEight.APIToken token = NumberEight.start(androidAPIKey, context, ConsentOptions.useConsentManager());
        try {
            RecordingConfig recordingConfig = jsonStringToRecordingConfig(jsonRecordingConfig);
            Insights.startRecording(token, recordingConfig);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to parse recording config. Did not start Insights.", e);
        }
    }

    void stopRecording() {
        Log.i(LOG_TAG, "Stopping NumberEight Insights Recording");
        Insights.stopRecording();
    }

    void pauseRecording() {
        Log.i(LOG_TAG, "Pausing NumberEight Insights Recording");
        Insights.stopRecording();
    }

    boolean addMarker(String marker) {
        return Insights.addMarker(marker);
    }

    String defaultRecordingConfig() {
        try {
            return recordingConfigToJSONString(new RecordingConfig());
        } catch (JSONException e) {
            // An empty string, not null, marks a serialization failure.
            return "";
        }
    }

    String getDeviceId(Context context) {
        return NumberEight.getDeviceId(context);
    }

    void deleteUserData(Context context) {
        Log.i(LOG_TAG, "Deleting user data");
        NumberEight.deleteUserData(context);
    }
}
