package ai.numbereight.insightsunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.insights.Insights;
import ai.numbereight.insights.RecordingConfig;
import ai.numbereight.insights.logging.Database;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEPlace;
import ai.numbereight.sdk.types.event.Event;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.lang.reflect.Field;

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
        // Insights keeps its logger from test to test; each test starts with none.
        Field logger = Insights.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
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

    /** Waits for the recording's first heartbeat, which comes once its topics are subscribed. */
    private void waitForHeartbeat() throws InterruptedException {
        for (int i = 0; i < 200 && context.getSharedPreferences("ai.numbereight.insights", Context.MODE_PRIVATE)
                .getString("lastHeartbeat", null) == null; i++) Thread.sleep(25);
    }

    @Test
    public void aStartAfterThePauseRecordsTheNewConfigsTopics() throws Exception {
        JSONObject config = new JSONObject(plugin.defaultRecordingConfig()).put("deviceId", "player")
                .put("initialUploadDelay", 3600);
        plugin.startRecording(context, "key", config.put("topics", new JSONArray().put("activity")).toString());
        waitForHeartbeat();
        plugin.pauseRecording();
        plugin.startRecording(context, "key", config.put("topics", new JSONArray().put("place")).toString());
        waitForHeartbeat();
        NumberEight.getEngine().registerPublisher("activity").publish(new Event("test", new NEActivity("walking")));
        NumberEight.getEngine().registerPublisher("place").publish(new Event("test", new NEPlace("home")));

        StringBuilder recorded = new StringBuilder();
        try (Database db = new Database(context);
             Cursor c = db.getReadableDatabase().rawQuery("SELECT data FROM sessiondata", null)) {
            while (c.moveToNext()) recorded.append(c.getString(0));
        }
        assertTrue(recorded.toString(), recorded.indexOf("NEPlace") >= 0 && recorded.indexOf("NEActivity") < 0);
    }
}
