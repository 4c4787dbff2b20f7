package ai.numbereight.insightsunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.insights.Insights;
import ai.numbereight.insights.RecordingConfig;
import ai.numbereight.sdk.NumberEight;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsightsPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final InsightsPlugin plugin = new InsightsPlugin();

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
        expected.setInitialUploadDelay(3_600_000L);
        assertEquals(expected, Insights.INSTANCE.getConfig());
        for (int i = 0; i < 200 && !Insights.INSTANCE.isRecording(); i++) Thread.sleep(25);
        assertTrue(Insights.INSTANCE.isRecording());
    }
}
