/*
 * Robolectric tests of Audiences against a local HTTP server. They cover live memberships derived
 * from published context, the read counts kept for reporting, day reports uploaded to the reports
 * path, and data removal. Each test first clears the static parts of Audiences and Insights by
 * reflection and points server.url at a new server. Teardown stops recording and the engine, runs
 * the main looper's pending work and stops the server. Background uploads are observed by polling
 * the server's received requests or the reporter's uploading flag, with a limit of about five
 * seconds.
 */
package ai.numbereight.audiences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.audiences.live.ObservationsDatabase;
import ai.numbereight.audiences.telemetry.AudiencesReporter;
import ai.numbereight.audiences.telemetry.ReportApiClient;
import ai.numbereight.audiences.telemetry.ReportingDatabase;
import ai.numbereight.insights.Insights;
import ai.numbereight.insights.RecordingConfig;
import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEPlace;
import ai.numbereight.sdk.types.NESituation;
import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.event.Event;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudiencesTest {
    private static final String REPORTS = "/audiences/reports";
    /**
     * A habitual membership with no IAB ids, used to seed a past day's usage.
     */
    private static final Membership GAMERS = new Membership("gamers", "Gamers", List.of(), Liveness.HABITUAL);

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private NumberEight.APIToken token;

    /**
     * Audiences and Insights keep their parts for the process: each test starts from none, with an
     * Insights config whose upload timer stays quiet through the other tests.
     */
    public static void reset() throws Exception {
        RecordingConfig config = new RecordingConfig();
        // One hour in milliseconds, far longer than any test runs.
        config.setInitialUploadDelay(3_600_000L);
        // Each row holds a class, one of its static fields and the value to put there. Reflection
        // reaches the private fields, and the null receiver marks them as static.
        Object[][] fields = {{Audiences.class, "apiToken", null}, {Audiences.class, "audiencesReporter", null},
                {Audiences.class, "liveAudiences", null}, {Insights.class, "logger", null}, {Insights.class, "config", config}};
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    public static void publish(String topic, NEType value) {
        NumberEight.getEngine().registerPublisher(topic).publish(new Event("test", value));
    }

    /**
     * Formats in UTC so the date does not follow the machine's zone. day(0) is today and day(1) is
     * the date 86,400,000 ms earlier. The long literal keeps the multiplication from overflowing
     * int for large day counts.
     */
    static String day(int daysAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries 25 ms apart, about five seconds. The final assert turns a timeout into
        // a test failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    private static long rows(SQLiteOpenHelper database, String table) {
        return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), table);
    }

    private void start() {
        // The token is kept so tests can call startRecording again, which starts a new upload
        // attempt.
        token = NumberEight.start("key", context, ConsentOptions.withConsentToAll());
        Audiences.startRecording(token);
    }

    /** Yesterday's usage, counted twice, as a reporter of an earlier day left it. */
    private void usedYesterday() {
        NumberEight.APIToken token = NumberEight.start("key", context, ConsentOptions.withConsentToAll());
        AudiencesReporter reporter = new AudiencesReporter(token, new ReportApiClient(token));
        Date yesterday = new Date(System.currentTimeMillis() - 86_400_000L);
        // Two setUp calls for the same day leave a count of 2, which the reporting tests expect in
        // the uploaded usage.
        reporter.setUp(Set.of(GAMERS), true, yesterday);
        reporter.setUp(Set.of(GAMERS), true, yesterday);
    }

    private JSONArray sentDays(int request) throws Exception {
        // The index is zero-based, so waiting for more than request reports makes entry request
        // present before it is read.
        await(() -> server.received(REPORTS).size() > request);
        return new JSONObject(server.received(REPORTS).get(request).body).getJSONArray("days");
    }

    /** Waits for the reporter's upload to end: a start while it runs skips its own upload. */
    private static void awaitNoUpload() throws Exception {
        Field field = Audiences.class.getDeclaredField("audiencesReporter");
        field.setAccessible(true);
        // Reads the reporter held in the private static field of Audiences. It is set only after a
        // start, so call this after one.
        AudiencesReporter reporter = (AudiencesReporter) field.get(null);
        await(() -> !reporter.getUploading().get());
    }

    private Set<String> extendedIds() {
        // A set, since the extended ids are compared without regard to order.
        return new HashSet<>(Audiences.getCurrentExtendedIds());
    }

    @Before
    public void setUp() throws Exception {
        reset();
        server = new StandInServer();
        System.setProperty("server.url", server.url());
    }

    @After
    public void tearDown() {
        Audiences.stopRecording();
        NumberEight.stop();
        // Runs the work still posted on the main looper, so none of it reaches the next test.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    @Test
    public void recordingNeedsConsentThenRecordsObservationsUnderTheAudiencesId() {
        List<String> heard = new ArrayList<>();
        NumberEight.OnStartListener listener = new NumberEight.OnStartListener() {
            @Override public void onSuccess() { heard.add("success"); }
            @Override public void onFailure(Exception ex) { heard.add(ex.getClass().getSimpleName()); }
        };
        // Without consent, the failure reaches the listener as a ConsentException.
        Audiences.startRecording(NumberEight.start("key", context, ConsentOptions.withConsentToNone()), listener);
        assertEquals(List.of("ConsentException"), heard);

        heard.clear();
        Audiences.startRecording(NumberEight.start("key", context, ConsentOptions.withConsentToAll()), listener);
        // Compared as a set, so a success heard more than once still passes.
        assertEquals(Set.of("success"), new HashSet<>(heard));
        String id = context.getSharedPreferences(Audiences.PREFS_NAME, 0).getString("audiencesId", null);
        // The audiences id stored in preferences is the device id, and Insights is configured with
        // the same id.
        assertEquals(NumberEight.getDeviceId(context), id);
        assertEquals(id, Insights.INSTANCE.getConfig().getDeviceId());

        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        publish(NumberEight.kNETopicPlace, new NEPlace("home"));
        // Running plus home yields one observation: live-joggers with today's date.
        assertEquals("live-joggers " + day(0), DatabaseUtils.stringForQuery(new ObservationsDatabase(context)
                .getReadableDatabase(), "SELECT group_concat(audience_id || ' ' || date) FROM observations", null));
    }

    @Test
    public void membershipsAndTheirIdsComeFromTheLiveAudiencesAndEachReadIsCounted() {
        start();
        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        publish(NumberEight.kNETopicSituation, new NESituation("commuting"));

        assertEquals(Set.of(
                new Membership("live-joggers", "Joggers", List.of(new IABAudience("101", List.of())), Liveness.LIVE),
                new Membership("live-commuters", "Commuters", List.of(new IABAudience("102", List.of("commute"))), Liveness.LIVE)),
                Audiences.getCurrentMemberships());
        // Ids come back as an ordered list, with commuters before joggers.
        assertEquals(List.of("live-commuters", "live-joggers"), new ArrayList<>(Audiences.getCurrentIds()));
        assertEquals(Set.of("live-commuters|L", "live-joggers|L"), extendedIds());
        assertEquals(Set.of("101", "102"), Audiences.getCurrentIabIds());
        assertEquals(Set.of("101", "102|commute"), Audiences.getCurrentExtendedIabIds());
        // The five reads above (memberships, ids, extended ids, IAB ids, extended IAB ids) each
        // count once. That gives 5 for live-joggers at age 0 today.
        assertEquals("5", DatabaseUtils.stringForQuery(new ReportingDatabase(context).getReadableDatabase(),
                "SELECT count FROM audiencereporting WHERE date = ? AND audience_id = 'live-joggers' AND age = 0",
                new String[] {day(0)}));
    }

    @Test
    public void reportingSendsEachDaysUsageAndMarksItUploaded() throws Exception {
        usedYesterday();
        start();
        JSONObject sent = sentDays(0).getJSONObject(0);
        assertEquals(day(1), sent.getString("date"));
        // 36 characters is the hyphenated text form of a UUID.
        assertEquals(36, sent.getString("uuid").length());
        // The two setUp calls from usedYesterday appear as count 2.
        assertEquals("[{\"audience_id\":\"gamers\",\"count\":2,\"age\":4}]", sent.getJSONArray("usages").toString());

        ReportingDatabase database = new ReportingDatabase(context);
        // The day is marked uploaded in the background, so the test polls for an uploaded_at
        // value.
        await(() -> DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "audiencedays", "uploaded_at IS NOT NULL") == 1);
        awaitNoUpload();
        Audiences.startRecording(token);
        Thread.sleep(300);
        // An uploaded day is not sent again: the restart adds no request within 300 ms.
        assertEquals(1, server.received(REPORTS).size());
    }

    @Test
    public void dataRemovalDeletesTheIdTheUsageAndTheObservations() {
        start();
        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        Audiences.getCurrentMemberships();
        assertNotNull(context.getSharedPreferences(Audiences.PREFS_NAME, 0).getString("audiencesId", null));

        // One call clears the preferences and the observation and reporting tables.
        NumberEight.deleteUserData(context);
        assertTrue(context.getSharedPreferences(Audiences.PREFS_NAME, 0).getAll().isEmpty());
        assertEquals(0, rows(new ObservationsDatabase(context), "observations"));
        assertEquals(0, rows(new ReportingDatabase(context), "audiencereporting"));
        assertEquals(0, rows(new ReportingDatabase(context), "audiencedays"));
    }

    @Test
    public void livenessComesFromTheAgeAndFromWhatIsActiveNow() {
        ObservationsDatabase observations = new ObservationsDatabase(context);
        // Observations from today, 10 days ago and 40 days ago.
        String[][] seen = {{"live-joggers", day(0)}, {"live-commuters", day(10)}, {"live-home-leisure", day(40)}};
        for (String[] row : seen) {
            observations.getWritableDatabase().execSQL("INSERT INTO observations VALUES (?, ?)", row);
        }
        start();
        // The 40-day-old observation gives no entry, while today's and the 10-day-old one carry T
        // and M.
        assertEquals(Set.of("live-joggers|T", "live-commuters|M"), extendedIds());

        // A newer observation of commuters, 3 days old, moves its suffix from M to W. Publishing
        // running then makes joggers live.
        observations.getWritableDatabase().execSQL("INSERT INTO observations VALUES ('live-commuters', ?)", new String[] {day(3)});
        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        assertEquals(Set.of("live-joggers|L", "live-commuters|W"), extendedIds());
    }

    @Test
    public void liveEntriesWinOverInsightsOnesOfTheSameAudience() {
        start();
        // Memberships written straight into preferences, in their stored JSON form.
        context.getSharedPreferences(Audiences.PREFS_NAME, 0).edit().putString("memberships", "["
                + "{\"id\":\"live-joggers\",\"name\":\"Joggers\",\"iab_ids\":[],\"liveness\":\"habitual\"},"
                + "{\"id\":\"gamers\",\"name\":\"Gamers\",\"iab_ids\":[],\"liveness\":\"habitual\"}]").commit();
        assertEquals(Set.of("live-joggers|H", "gamers|H"), extendedIds());

        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        // The live entry replaces the stored one with the same id, so joggers appears once, as L.
        assertEquals(Set.of("live-joggers|L", "gamers|H"), extendedIds());
    }

    @Test
    public void oneUploadRunsAtATimeAndARefusedReportIsKept() throws Exception {
        // Every report is refused with status 500.
        server.answer(REPORTS, 500, "{}");
        usedYesterday();
        synchronized (server) { // holds the stand-in's answer, so the first upload stays in flight
            start();
            // This second start runs while the first upload is held, so it skips its own upload.
            Audiences.startRecording(token);
        }
        sentDays(0);
        Thread.sleep(300);
        // Only the held upload reached the server within 300 ms.
        assertEquals(1, server.received(REPORTS).size());

        Audiences.startRecording(token);
        // The refused day was kept, so the next start sends it again as the second request.
        assertEquals(day(1), sentDays(1).getJSONObject(0).getString("date"));
    }

    @Test
    public void onlyCompleteDaysAreSent() throws Exception {
        start();
        publish(NumberEight.kNETopicActivity, new NEActivity("running"));
        // This read records today's usage, which must stay out of the report.
        Audiences.getCurrentMemberships();
        usedYesterday();
        // The upload started by start() must end first, or the next start would skip its own
        // upload.
        awaitNoUpload();
        Audiences.startRecording(token);

        JSONArray days = sentDays(0);
        // Today is not complete, so only yesterday is in the report.
        assertEquals(1, days.length());
        assertEquals(day(1), days.getJSONObject(0).getString("date"));
    }
}
