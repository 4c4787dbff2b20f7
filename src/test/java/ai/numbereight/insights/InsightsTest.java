/*
 * Robolectric tests of Insights recording. They cover sessions, events, markers and lifecycle rows
 * written to its database, uploads to the sessions path of a local server, consent, data removal
 * and filter rewriting. Each test points server.url at a new server and clears the static logger.
 * Teardown stops recording and the engine, idles the main looper and stops the server. The helpers
 * read sessiondata rows and uploaded bodies in a short form. They wait by polling while idling the
 * main looper, since callbacks and lifecycle work are posted there.
 */
package ai.numbereight.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.insights.logging.Database;
import ai.numbereight.insights.logging.InsightsLogger;
import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.common.exceptions.ConsentException;
import ai.numbereight.sdk.types.ConsentOptionsProperty;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEPlace;
import ai.numbereight.sdk.types.NEReachability;
import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.event.Event;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import kotlinx.coroutines.Job;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InsightsTest {
    private static final String UPLOADS = "/insights/v1/sessions";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** What onStart heard: "success" or the failure's class name. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Records each start outcome in heard, which start() polls to know the start has ended.
     */
    private final NumberEight.OnStartListener onStart = new NumberEight.OnStartListener() {
        @Override public void onSuccess() { heard.add("success"); }
        @Override public void onFailure(Exception ex) { heard.add(ex.getClass().getSimpleName()); }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        System.setProperty("server.url", server.url());
        clearLogger();
    }

    private static Field logger() throws NoSuchFieldException {
        Field logger = Insights.class.getDeclaredField("logger");
        logger.setAccessible(true);
        return logger;
    }

    /** Insights keeps its logger from test to test; each test starts with none. */
    public static void clearLogger() throws Exception {
        // The field is static, so a null receiver sets it.
        logger().set(null, null);
    }

    @After
    public void tearDown() {
        Insights.stopRecording();
        NumberEight.stop();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Topics as given, no filters, device "device", no upload for an hour. */
    private static RecordingConfig config(String... topics) {
        RecordingConfig config = new RecordingConfig();
        config.setDeviceId("device");
        config.setTopics(Arrays.asList(topics));
        config.setFilters(Map.of());
        config.setInitialUploadDelay(3_600_000L);
        config.setUploadInterval(3_600_000L);
        return config;
    }

    private void start(ConsentOptions consent, RecordingConfig config) {
        // Each start gets a fresh token from the engine with the given consent.
        Insights.startRecording(NumberEight.start("key", context, consent), config, onStart);
        // The outcome arrives asynchronously, so the helper returns only once the listener has
        // heard one.
        waitFor(() -> !heard.isEmpty());
    }

    private void start(RecordingConfig config) {
        start(ConsentOptions.withConsentToAll(), config);
        // Fails unless the one outcome heard is success.
        assertEquals(Arrays.asList("success"), heard);
    }

    public static void publish(String topic, NEType value) {
        NumberEight.getEngine().registerPublisher(topic).publish(new Event("test", value));
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                // Idles once more on success, so work posted as the condition became true has run
                // before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // 200 tries 25 ms apart give a limit of about five seconds.
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Waits until the logger has launched this many uploads and each has finished. */
    @SuppressWarnings("unchecked")
    private static void waitForUploads(int count) throws Exception {
        Field jobs = InsightsLogger.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        // The logger's list of launched upload jobs, read from the current static logger, so a
        // start must come first.
        List<Job> launched = (List<Job>) jobs.get(logger().get(null));
        // Waits for exactly count jobs, all of them completed; a further launch would keep this
        // false.
        waitFor(() -> launched.size() == count && launched.stream().allMatch(Job::isCompleted));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ai.numbereight.insights", Context.MODE_PRIVATE);
    }

    /** The rows of a table, each as its columns' strings. */
    public static List<List<String>> rows(String table) {
        List<List<String>> rows = new ArrayList<>();
        // Try-with-resources closes the cursor and the database helper after the copy.
        try (Database db = new Database(RuntimeEnvironment.getApplication());
             Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** A sessiondata row in short: a lifecycle id, "marker name", or the event's type and values. */
    private static String brief(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        JSONObject payload = json.getJSONObject("payload");
        switch (json.getString("type")) {
            // For example, the start row gives "start", a marker gives "marker level_up", and an
            // activity event gives "NEActivity[{"value":"walking"}]".
            case "lifecycle": return payload.getString("id");
            case "marker": return "marker " + payload.getString("name");
            default: return json.getString("type") + payload.getJSONArray("values");
        }
    }

    private List<String> briefs() throws Exception {
        List<String> briefs = new ArrayList<>();
        // Column 2 holds the row's JSON.
        for (List<String> row : rows("sessiondata")) briefs.add(brief(row.get(2)));
        return briefs;
    }

    private List<String> uploadedBriefs(int request) throws Exception {
        // Each uploaded row nests the same JSON under data, so the same short form applies.
        JSONArray rows = new JSONObject(server.received(UPLOADS).get(request).body).getJSONArray("rows");
        List<String> briefs = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) briefs.add(brief(rows.getJSONObject(i).getJSONObject("data").toString()));
        return briefs;
    }

    @Test
    public void recordingWritesTheSessionItsEventsHeartbeatsAndTheAppsLifecycle() throws Exception {
        start(config("activity"));
        assertTrue(Insights.INSTANCE.isRecording());
        String session = prefs().getString("lastSession", null);
        waitFor(() -> prefs().getString("lastHeartbeat", null) != null);
        // One metadata row: the session id, the package name and the configured device id.
        assertEquals(Arrays.asList(Arrays.asList(session, context.getPackageName(), "device")), rows("sessionmeta"));

        publish("activity", new NEActivity("walking"));
        // Place is not among the configured topics, so it leaves no row.
        publish("place", new NEPlace("home"));
        // Setting up and stopping an activity takes the app to the foreground and back.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        Insights.stopRecording();
        assertFalse(Insights.INSTANCE.isRecording());
        // Stopping clears the saved session.
        assertNull(prefs().getString("lastSession", null));

        assertEquals(Arrays.asList("start", "NEActivity[{\"value\":\"walking\"}]", "app_in_foreground",
                "app_in_background", "end"), briefs());
        // Row 1 is the activity event. Its session column matches, and its options column holds
        // mostProbableOnly.
        List<String> event = rows("sessiondata").get(1);
        assertEquals(session, event.get(1));
        assertEquals("{\"mostProbableOnly\":true}", event.get(3));
    }

    @Test
    public void markersGoToTheRunningSessionAndAreUploaded() throws Exception {
        // Without a running session, a marker is refused.
        assertFalse(Insights.addMarker("early"));
        start(config());
        // Tests that expect uploads publish an unmetered reachability first.
        publish("reachability", new NEReachability("wifi", false));
        Bundle parameters = new Bundle();
        parameters.putString("level", "3");

        assertTrue(Insights.addMarker("level_up", parameters));
        // The upload arrives after the marker, well before the hour-long timer.
        waitFor(() -> !server.received(UPLOADS).isEmpty());
        assertEquals(Arrays.asList("start", "marker level_up"), uploadedBriefs(0));
        JSONObject marker = new JSONObject(server.received(UPLOADS).get(0).body).getJSONArray("rows")
                .getJSONObject(1).getJSONObject("data").getJSONObject("payload");
        // The Bundle's parameters reach the upload as a JSON object.
        assertEquals("{\"level\":\"3\"}", marker.getJSONObject("parameters").toString());
    }

    @Test
    public void uploadsSendEachSessionOnTheTimerAndKeepWhatWasNotAccepted() throws Exception {
        server.answer(UPLOADS, 500, "{}");
        publish("reachability", new NEReachability("wifi", false));
        RecordingConfig config = config();
        // The first upload fires 100 ms after the start.
        config.setInitialUploadDelay(100L);
        start(config);
        String first = prefs().getString("lastSession", null);
        waitFor(() -> server.received(UPLOADS).size() == 1);
        // The refused upload leaves the start row in place.
        assertEquals(Arrays.asList("start"), briefs());

        server.answer(UPLOADS, 200, "{\"memberships\":[{\"id\":\"a\"}]}");
        Insights.stopRecording();
        heard.clear();
        // After this start, the first session is uploaded with its start and end rows, and the new
        // session with its start.
        start(config);
        String second = prefs().getString("lastSession", null);
        // Three requests in all, after which every accepted row is gone.
        waitFor(() -> server.received(UPLOADS).size() == 3 && rows("sessiondata").isEmpty());
        JSONObject body = new JSONObject(server.received(UPLOADS).get(1).body);
        assertEquals(first, body.getString("session"));
        assertEquals("device", body.getString("deviceId"));
        assertEquals(Arrays.asList("start", "end"), uploadedBriefs(1));
        assertEquals(Arrays.asList("start"), uploadedBriefs(2));
        assertEquals(second, rows("sessionmeta").get(0).get(0));
        // Only the running session's metadata remains, since the first session's last rows were
        // accepted.
        assertEquals(1, rows("sessionmeta").size());
        // The memberships in the accepted response are kept by AudiencesExtension.
        assertEquals("[{\"id\":\"a\"}]", AudiencesExtension.INSTANCE.getAudienceMemberships().toString());
    }

    @Test
    public void uploadsRunOneAtATimeSoEachRowIsSentOnce() throws Exception {
        publish("reachability", new NEReachability("wifi", false));
        RecordingConfig config = config();
        // With no delay, three uploads are launched here; whatever order they run in, each row
        // must be sent exactly once.
        config.setInitialUploadDelay(0L);
        start(config);
        assertTrue(Insights.addMarker("first"));
        assertTrue(Insights.addMarker("second"));
        waitForUploads(3);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < server.received(UPLOADS).size(); i++) sent.addAll(uploadedBriefs(i));
        // Concatenating all requests gives each row once and in order.
        assertEquals(Arrays.asList("start", "marker first", "marker second"), sent);
    }

    @Test
    public void aStoppedSessionsMetadataGoesOnceItsLastRowsAreAccepted() throws Exception {
        publish("reachability", new NEReachability("wifi", false));
        RecordingConfig config = config("activity");
        config.setInitialUploadDelay(300L);
        start(config);
        // The recording is stopped before the 300 ms timer fires, so the first upload carries the
        // whole session.
        Insights.stopRecording();
        waitForUploads(1);
        assertEquals(Arrays.asList("start", "end"), uploadedBriefs(0));
        // Once the end row is accepted, the session's metadata is deleted too.
        assertTrue(rows("sessiondata").isEmpty() && rows("sessionmeta").isEmpty());
    }

    @Test
    public void aStopWhileStartingEndsTheSessionAndSubscribesNothing() throws Exception {
        // A logger made directly, outside Insights, with its own token and the engine.
        InsightsLogger logger = new InsightsLogger(NumberEight.start("key", context, ConsentOptions.withConsentToAll()),
                NumberEight.getEngine());
        Field lock = InsightsLogger.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // Holding the logger's own lock means stop is called while the start is still pending.
        synchronized (lock.get(logger)) {
            logger.start(config("activity"), (success, error) -> { heard.add("started"); return Unit.INSTANCE; });
            logger.stop();
        }
        waitFor(() -> !heard.isEmpty());
        assertFalse(logger.isLogging());
        // Nothing was subscribed, so this publish leaves no row.
        publish("activity", new NEActivity("walking"));
        assertEquals(Arrays.asList("start", "end"), briefs());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void eachStartReplacesTheUploadTimerOfTheStartBefore() {
        start(config());
        long timers = timerThreads();
        for (int i = 0; i < 3; i++) {
            Insights.stopRecording();
            heard.clear();
            start(config());
        }
        // Each restart must leave no more timer threads than the first start did, so the stopped
        // timers' threads end.
        waitFor(() -> timerThreads() <= timers);
    }

    @Test
    public void dataRemovalClearsRowsAndPreferencesAndRestartsOnlyARunningRecording() throws Exception {
        start(config("activity"));
        publish("activity", new NEActivity("walking"));
        String first = prefs().getString("lastSession", null);

        // Deleting while recording starts a new session, whose start is the only row left.
        NumberEight.deleteUserData(context);
        waitFor(() -> prefs().getString("lastHeartbeat", null) != null);
        assertTrue(Insights.INSTANCE.isRecording());
        String second = prefs().getString("lastSession", null);
        assertFalse(first.equals(second));
        assertEquals(Arrays.asList("start"), briefs());
        assertEquals(second, rows("sessionmeta").get(0).get(0));

        // Once recording is paused, removal clears everything and recording does not resume.
        Insights.pauseRecording();
        NumberEight.deleteUserData(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Insights.INSTANCE.isRecording());
        assertTrue(rows("sessiondata").isEmpty() && rows("sessionmeta").isEmpty());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void mostProbableOnlyRewritesUniqueAndHysteresisFilters() throws Exception {
        RecordingConfig config = config("activity", "place", "time", "situation", "device_position");
        // Unique, hysteresis and moving-average filters; device_position has only movavg.
        config.setFilters(Map.of("activity", "movavg:20s|uniq", "place", "hyst:10s", "time", "uniq:5,all",
                "situation", "hysteresis:5m,3|uniq", "device_position", "movavg:10s"));
        ShadowLog.clear();
        start(config);
        HashSet<String> rewrites = new HashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InsightsLogger")) {
            // Only rewritten filters log a "Filter for" line. The fixed suffix is dropped to keep
            // the comparison short.
            if (item.msg.startsWith("Filter for ")) rewrites.add(item.msg.replace(" modified (mostProbableOnly = true)", ""));
        }
        // uniq and uniq:5 become uniq:1, and a hysteresis count becomes 1 or is added as ,1, while
        // movavg stays. device_position has nothing to rewrite and logs no line.
        assertEquals(new HashSet<>(Arrays.asList(
                "Filter for activity: movavg:20s|uniq => movavg:20s|uniq:1",
                "Filter for place: hyst:10s => hyst:10s,1",
                "Filter for time: uniq:5,all => uniq:1,all",
                "Filter for situation: hysteresis:5m,3|uniq => hysteresis:5m,1|uniq:1")), rewrites);
    }

    @Test
    public void withWifiOnlyAMeteredConnectionSkipsTheUpload() throws Exception {
        RecordingConfig config = config();
        config.setUploadWithWifiOnly(true);
        // The connection is cellular and metered before the start, so the first marker's upload is
        // skipped.
        publish("reachability", new NEReachability("cellular", true));
        start(config);
        assertTrue(Insights.addMarker("metered"));

        publish("reachability", new NEReachability("wifi", false));
        assertTrue(Insights.addMarker("wifi"));
        waitFor(() -> !server.received(UPLOADS).isEmpty() && rows("sessiondata").isEmpty());
        // A single request carries all three rows, the skipped ones included.
        assertEquals(1, server.received(UPLOADS).size());
        assertEquals(Arrays.asList("start", "marker metered", "marker wifi"), uploadedBriefs(0));
    }

    @Test
    public void anUnfinishedSessionIsClosedAtItsLastHeartbeat() throws Exception {
        // A session left without an end, with its last heartbeat time saved.
        prefs().edit().putString("lastSession", "OLD").putString("lastHeartbeat", "2024-05-01T09:30:00.000Z").commit();
        start(config());
        List<String> end = rows("sessiondata").get(0);
        // The end row closes the old session, and its column 4 holds the saved heartbeat time
        // rather than the current time.
        assertEquals(Arrays.asList("OLD", "2024-05-01T09:30:00.000Z"), Arrays.asList(end.get(1), end.get(4)));
        // The old session's end is written before the new start.
        assertEquals(Arrays.asList("end", "start"), briefs());
    }

    @Test
    public void recordingNeedsConsentAndFollowsItsChanges() throws Exception {
        ConsentOptions noReporting = ConsentOptions.withConsentToAll();
        noReporting.set(ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING, false);
        start(noReporting, config("activity"));
        // Refusing reporting consent fails the start with a ConsentException and writes nothing.
        assertEquals(Arrays.asList(ConsentException.class.getSimpleName()), heard);
        assertFalse(Insights.INSTANCE.isRecording());
        assertTrue(rows("sessiondata").isEmpty());

        // Granting consent later starts recording without another startRecording call.
        NumberEight.setConsentOptions(ConsentOptions.withConsentToAll());
        // Started once its heartbeats begin.
        waitFor(() -> prefs().getString("lastHeartbeat", null) != null);
        assertTrue(Insights.INSTANCE.isRecording());
        NumberEight.setConsentOptions(noReporting);
        // Withdrawing reporting consent stops recording at once and ends the session.
        assertFalse(Insights.INSTANCE.isRecording());
        assertEquals(Arrays.asList("start", "end"), briefs());
    }
}
