/*
 * Drives InsightsPlugin's string-based entry points under Robolectric and checks what reaches
 * NumberEight and the shared Insights.INSTANCE. Each config starts as defaultRecordingConfig(), is
 * edited as a JSONObject, and goes back to startRecording as a string. setUp clears InsightsTest's
 * logger. tearDown stops the plugin's recording, then NumberEight, then idles the main looper so
 * queued stop work runs before the next test: the plugin is new for each test, but
 * Insights.INSTANCE is not.
 */
package ai.numbereight.insightsunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.insights.Insights;
import ai.numbereight.insights.InsightsTest;
import ai.numbereight.insights.RecordingConfig;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEPlace;

import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsightsPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final InsightsPlugin plugin = new InsightsPlugin();

    @Before
    public void setUp() throws Exception {
        InsightsTest.clearLogger();
    }

    @After
    public void tearDown() {
        plugin.stopRecording();
        NumberEight.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDefaultConfigReadsBackOnceGivenADeviceId() throws Exception {
        String json = plugin.defaultRecordingConfig();
        JSONObject defaults = new JSONObject(json);
        // Defaults are in seconds: 3 before the first upload, then one upload every 300.
        assertEquals(3, defaults.getInt("initialUploadDelay"));
        assertEquals(300, defaults.getInt("uploadInterval"));
        // The default has no device id (null drops the key), so it is malformed: the SDK starts, Insights doesn't.
        plugin.startRecording(context, "key", json);
        assertTrue(NumberEight.isStarted());
        assertNull(Insights.INSTANCE.getConfig());

        // Times are in seconds; an hour keeps the first upload out of the other tests.
        plugin.startRecording(context, "key", defaults.put("deviceId", "player").put("initialUploadDelay", 3600).toString());
        RecordingConfig expected = new RecordingConfig();
        expected.setDeviceId("player");
        // The plugin turns seconds into milliseconds, so 3600 s becomes 3,600,000 ms.
        expected.setInitialUploadDelay(3_600_000L);
        // The expected config sets only these two fields, so equality also shows that every other
        // default in the JSON matches RecordingConfig's own.
        assertEquals(expected, Insights.INSTANCE.getConfig());
        // Recording starts asynchronously, so isRecording is polled before it is asserted.
        InsightsTest.waitFor(Insights.INSTANCE::isRecording);
        assertTrue(Insights.INSTANCE.isRecording());
    }

    /** Waits for the recording's first heartbeat, which comes once its topics are subscribed. */
    private void waitForHeartbeat() {
        // Polls until the Insights preferences hold any non-null lastHeartbeat string.
        InsightsTest.waitFor(() -> context.getSharedPreferences("ai.numbereight.insights", Context.MODE_PRIVATE)
                .getString("lastHeartbeat", null) != null);
    }

    @Test
    public void aStartAfterThePauseRecordsTheNewConfigsTopics() throws Exception {
        JSONObject config = new JSONObject(plugin.defaultRecordingConfig()).put("deviceId", "player")
                .put("initialUploadDelay", 3600);
        plugin.startRecording(context, "key", config.put("topics", new JSONArray().put("activity")).toString());
        waitForHeartbeat();
        plugin.pauseRecording();
        // JSONObject.put replaces the topics array, so this second start asks for place only, with
        // the same device id and delay.
        plugin.startRecording(context, "key", config.put("topics", new JSONArray().put("place")).toString());
        waitForHeartbeat();
        // Both topics are published after the restart, and only the place value may reach the
        // recording.
        InsightsTest.publish("activity", new NEActivity("walking"));
        InsightsTest.publish("place", new NEPlace("home"));

        StringBuilder recorded = new StringBuilder();
        // Joins the third column of every sessiondata row, so both type names can be searched in
        // one string, which also serves as the failure message.
        for (List<String> row : InsightsTest.rows("sessiondata")) recorded.append(row.get(2));
        assertTrue(recorded.toString(), recorded.indexOf("NEPlace") >= 0 && recorded.indexOf("NEActivity") < 0);
    }
}
