/*
 * Exposes Audiences and NumberEight calls through methods that return plain strings: memberships
 * as JSON text and ID sets as comma-separated lists. startRecording starts NumberEight and passes
 * the resulting token to Audiences, while stop and pause only forward to Audiences. deleteUserData
 * clears files under the app's numbereight folder directly instead of calling the SDK.
 */
package ai.numbereight.audiencesunity;

import ai.numbereight.audiences.Audiences;
import ai.numbereight.audiences.Membership;
import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.common.Log;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AudiencesPlugin {
    private static final String LOG_TAG = "AudiencesPlugin";

    /**
     * Appends the delimiter after each item and then cuts the last copy off, so {a, b} with ","
     * builds "a,b," and trims to "a,b". The empty case returns early because the trim would start
     * at a negative index.
     */
    private static String join(CharSequence delimiter, Collection<String> set) {
        if (set.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (CharSequence c : set) {
            sb.append(c).append(delimiter);
        }
        int length = sb.length();
        sb.delete(length - delimiter.length(), length);
        return sb.toString();
    }

    void startRecording(Context context, String androidAPIKey) {
        Log.i(LOG_TAG, "Starting NumberEight Audiences Recording");
        NumberEight.APIToken token = NumberEight.start(androidAPIKey, context, ConsentOptions.useConsentManager());
        Audiences.startRecording(token);
    }

    void stopRecording() {
        Log.i(LOG_TAG, "Stopping NumberEight Audiences Recording");
        Audiences.stopRecording();
    }

    void pauseRecording() {
        Log.i(LOG_TAG, "Pausing NumberEight Audiences Recording");
        Audiences.pauseRecording();
    }

    String getCurrentMemberships() {
        Set<Membership> currentMemberships = Audiences.getCurrentMemberships();
        JSONObject root = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            // The array is attached to root before it is filled, so if one membership fails to
            // serialize, the entries already added still appear in the output.
            root.put("memberships", array);
            for (Membership m : currentMemberships) {
                array.put(new JSONObject(m.serialize()));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to encode memberships as JSON", e);
        }

        // Renames every iab_ids occurrence in the finished text, whether it is a key or part of a
        // value.
        return root.toString().replaceAll("iab_ids", "iabIds");
    }

    String getCurrentIds() {
        return join(",", Audiences.getCurrentIds());
    }

    String getCurrentExtendedIds() {
        return join(",", Audiences.getCurrentExtendedIds());
    }

    String getCurrentIabIds() {
        return join(",", Audiences.getCurrentIabIds());
    }

    String getCurrentExtendedIabIds() {
        return join(",", Audiences.getCurrentExtendedIabIds());
    }

    String getDeviceId(Context context) {
        return NumberEight.getDeviceId(context);
    }

    /**
     * Walks the tree depth first and removes only files, so directories, f included, stay in
     * place. listFiles returns null when f is not a directory or cannot be read, which ends that
     * branch.
     */
    void delete(File f) {
        File[] files = f.listFiles();

        if (files == null) {
            return;
        }

        for (File child : files) {
            if (child.isDirectory()) {
                delete(child);
            } else {
                String childName = child.getName();
                // The size is read before deletion and truncated to whole kilobytes, so 1500 bytes
                // logs as 1KB.
                long fileSize = child.length() / 1024;

                boolean success = child.delete();

                Log.e(LOG_TAG, "Deleting file " + childName + " - " + fileSize + "KB: " + (success ? "SUCCESS" : "FAILED"));
            }
        }
    }

    void deleteUserData(Context context) {
        Log.i(LOG_TAG, "Deleting user data");
        File dataDir = new File(context.getFilesDir(), "numbereight").getAbsoluteFile();
        delete(dataDir);
    }
}
