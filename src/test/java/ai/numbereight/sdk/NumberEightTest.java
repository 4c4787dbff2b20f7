/*
 * Exercises NumberEight's static API under Robolectric: starting and stopping, consent,
 * subscriptions, snapshots, user-data deletion, preference watching, HTTP and device ids. Values
 * enter through publish(), which registers a publisher for the topic on the engine and sends it an
 * Event built from "test" and the value. The assertions right after each publish show that
 * subscribers and snapshotters get the value before the call returns. tearDown stops NumberEight
 * and then idles the main looper, because isRunning drops only after the work that stop posts
 * there has run.
 */
package ai.numbereight.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.insights.InsightsTest;
import ai.numbereight.sdk.common.exceptions.ConsentException;
import ai.numbereight.sdk.common.snapshots.JSONFormatter;
import ai.numbereight.sdk.common.snapshots.QueryStringFormatter;
import ai.numbereight.sdk.common.snapshots.Snapshotter;
import ai.numbereight.sdk.platform.CacheService;
import ai.numbereight.sdk.platform.HTTPRequest;
import ai.numbereight.sdk.platform.NEHTTPMethod;
import ai.numbereight.sdk.types.ConsentOptionsProperty;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NEPlace;
import ai.numbereight.sdk.types.NEType;
import ai.numbereight.sdk.types.event.Event;
import ai.numbereight.sdk.types.event.Glimpse;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberEightTest {
    private static final String ACTIVITY = NumberEight.kNETopicActivity;
    private static final String PLACE = NumberEight.kNETopicPlace;

    /** The contexts the data provider was asked to remove data with. */
    private static final List<Context> removed = new ArrayList<>();
    /** Data providers can't be removed, so this one stays registered from test to test. */
    private static final NumberEight.DataProvider provider = removed::add;

    /** What a start listener heard: "success", or the failure's class name. */
    private static class Recorder implements NumberEight.OnStartListener {
        final List<String> heard = new ArrayList<>();
        @Override public void onSuccess() { heard.add("success"); }
        /**
         * Only the simple class name is kept, so tests compare it with
         * ConsentException.class.getSimpleName().
         */
        @Override public void onFailure(Exception ex) { heard.add(ex.getClass().getSimpleName()); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs the tasks already due on the main looper, where stop and reload finish their work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void publish(String topic, NEType value) {
        NumberEight.getEngine().registerPublisher(topic).publish(new Event("test", value));
    }

    private NumberEight.APIToken start(ConsentOptions consent, NumberEight.OnStartListener onStart) {
        return NumberEight.start("key", context, consent, onStart);
    }

    @Before
    public void setUp() {
        // removed is static so that the static provider lambda can append to it; it is emptied
        // here so each test counts only its own deletions.
        removed.clear();
        // The same provider is added again before every test, and the deletion test expects
        // exactly one call per deletion.
        NumberEight.addDataProvider(provider);
    }

    @After
    public void tearDown() {
        NumberEight.stop();
        idle();
    }

    @Test
    public void startReturnsATokenAndRunsUntilStopped() {
        NumberEight.APIToken token = NumberEight.start("key", context, ConsentOptions.withConsentToAll());
        assertEquals("key", token.getKey());
        assertSame(context, token.getContext());
        // With full consent, both flags are already true when start returns, before any idle.
        assertTrue(NumberEight.isStarted() && NumberEight.isRunning());

        NumberEight.stop();
        // isStarted drops at once, while isRunning stays true until the main looper runs the work
        // that stop posted.
        assertFalse(NumberEight.isStarted());
        idle();
        assertFalse(NumberEight.isRunning());

        // A reload after stop does nothing.
        NumberEight.reload();
        idle();
        assertFalse(NumberEight.isRunning());
    }

    @Test
    public void startListenersHearOnceAndLateOnesAtOnce() {
        Recorder first = new Recorder();
        start(ConsentOptions.withConsentToAll(), first);
        // A second start with no listener, and then a reload, must not make the first listener
        // hear success again.
        start(ConsentOptions.withConsentToAll(), null);
        NumberEight.reload();
        idle();
        assertEquals(Arrays.asList("success"), first.heard);

        Recorder late = new Recorder();
        NumberEight.addOnStartListener(late);
        // A listener added after success is called inside addOnStartListener itself, with no idle
        // needed.
        assertEquals(Arrays.asList("success"), late.heard);
    }

    @Test
    public void startWithoutConsentFailsUntilConsentIsGivenAndReloaded() {
        Recorder listener = new Recorder();
        start(ConsentOptions.withConsentToNone(), listener);
        // The failure arrives during start itself, yet isStarted is true and only isRunning is
        // false.
        assertEquals(Arrays.asList(ConsentException.class.getSimpleName()), listener.heard);
        assertTrue(NumberEight.isStarted());
        assertFalse(NumberEight.isRunning());

        List<Glimpse<NEActivity>> heard = new ArrayList<>();
        // This subscription is made while nothing runs, so the publish below reaches no one.
        NumberEight ne = new NumberEight().onActivityUpdated(heard::add);
        publish(ACTIVITY, new NEActivity("walking"));
        assertTrue(heard.isEmpty());

        NumberEight.setConsentOptions(ConsentOptions.withConsentToAll());
        NumberEight.reload();
        idle();
        // After consent and a reload, the same subscription gets the next event without being made
        // again.
        assertTrue(NumberEight.isRunning());
        publish(ACTIVITY, new NEActivity("running"));
        assertEquals(1, heard.size());
        assertEquals("running", heard.get(0).getMostProbable().getValue());
        ne.unsubscribeFromAll();
    }

    @Test
    public void subscriptionsDeliverGlimpsesUntilUnsubscribed() {
        start(ConsentOptions.withConsentToAll(), null);
        List<Glimpse<NEActivity>> activities = new ArrayList<>();
        List<Glimpse<NEPlace>> places = new ArrayList<>();
        // Both subscriptions are chained on one NumberEight, which is later used to unsubscribe;
        // the explicit NEPlace type argument types the generic subscribeTo.
        NumberEight ne = new NumberEight().onActivityUpdated(activities::add)
                .<NEPlace>subscribeTo(PLACE, places::add);

        NEActivity walking = new NEActivity("walking");
        publish(ACTIVITY, walking);
        publish(PLACE, new NEPlace("home"));
        assertEquals(1, activities.size());
        // The glimpse carries the very instance that was published as its most probable value,
        // along with the topic it came on.
        assertSame(walking, activities.get(0).getMostProbable());
        assertEquals(ACTIVITY, activities.get(0).getTopic());
        assertEquals("home", places.get(0).getMostProbable().getValue());

        // Dropping the activity subscription leaves the place one in place, so activities stays at
        // 1 while places grows to 2.
        ne.unsubscribeFromActivity();
        publish(ACTIVITY, new NEActivity("running"));
        publish(PLACE, new NEPlace("work"));
        assertEquals(1, activities.size());
        assertEquals(2, places.size());

        // After unsubscribeFromAll, the place handler hears nothing more, so places stays at 2.
        ne.unsubscribeFromAll();
        publish(PLACE, new NEPlace("shop"));
        assertEquals(2, places.size());
    }

    @Test
    public void consentIsReadBackAndChangesReachListenersUntilRemoved() {
        List<ConsentOptions> heard = new ArrayList<>();
        NumberEight.OnConsentChangeListener listener = heard::add;
        NumberEight.addOnConsentChangeListener(listener);

        ConsentOptions options = ConsentOptions.withConsentToAll();
        // Only storage is withdrawn; processing stays allowed, as the assertions below read back.
        options.set(ConsentOptionsProperty.ALLOW_STORAGE, false);
        NumberEight.setConsentOptions(options);
        assertFalse(NumberEight.getConsentOptions().get(ConsentOptionsProperty.ALLOW_STORAGE));
        assertTrue(NumberEight.getConsentOptions().get(ConsentOptionsProperty.ALLOW_PROCESSING));
        // The listener heard exactly one change, equal to the options that were set, before
        // setConsentOptions returned.
        assertEquals(Arrays.asList(options), heard);
        // Withdrawing storage alone is enough to fail hasRequiredConsent, which is passed the
        // Kotlin companion object.
        assertFalse(heard.get(0).hasRequiredConsent(NumberEight.Companion));

        NumberEight.removeOnConsentChangeListener(listener);
        NumberEight.setConsentOptions(ConsentOptions.withConsentToAll());
        // The second change comes after the listener was removed, so the list still holds one
        // entry.
        assertEquals(1, heard.size());
    }

    @Test
    public void snapshotsHoldTheLatestValuesInEachForm() throws Exception {
        start(ConsentOptions.withConsentToAll(), null);
        Snapshotter snapshotter = NumberEight.makeSnapshotter(Arrays.asList(ACTIVITY, PLACE));
        publish(ACTIVITY, new NEActivity("walking"));
        // The later value replaces the earlier one, so the snapshot shows running, not walking.
        publish(ACTIVITY, new NEActivity("running"));
        publish(PLACE, new NEPlace("home"));

        Snapshotter.Snapshot<String> snapshot = snapshotter.takeSnapshot();
        // toDict maps each topic to its value's string form, with one entry per topic.
        assertEquals(Map.of(ACTIVITY, "running", PLACE, "home"), snapshot.toDict());
        JSONObject json = new JSONObject(snapshot.toString());
        assertEquals("running", json.getString(ACTIVITY));
        assertEquals(2, json.length());
        // JSONFormatter(2) gives the same text as org.json's toString with an indent of 2.
        assertEquals(json.toString(2), snapshot.toString(new JSONFormatter<>(2)));
        // The order of the query string's pairs isn't fixed, so the pairs are split on & and
        // compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("activity=running", "place=home")),
                new HashSet<>(Arrays.asList(snapshot.toString(new QueryStringFormatter<>()).split("&"))));

        // Paused, it keeps what it had.
        snapshotter.pause();
        publish(PLACE, new NEPlace("work"));
        assertEquals("home", snapshotter.takeSnapshot().toDict().get(PLACE));
    }

    @Test
    public void deletingUserDataErasesAndRestartsOnlyWhatRan() throws Exception {
        start(ConsentOptions.withConsentToAll(), null);
        // Files.writeString needs the folder to exist, so this relies on start having made
        // numbereight/engine.
        File file = new File(context.getFilesDir(), "numbereight/engine/state");
        Files.writeString(file.toPath(), "x");
        String id = NumberEight.getDeviceId(context);

        NumberEight.deleteUserData(context);
        // Deleting while running calls the provider once with the context, removes the engine file
        // and changes the device id, yet leaves NumberEight started and running.
        assertEquals(Arrays.asList(context), removed);
        assertFalse(file.exists());
        assertNotEquals(id, NumberEight.getDeviceId(context));
        assertTrue(NumberEight.isStarted() && NumberEight.isRunning());

        NumberEight.stop();
        idle();
        // Deleting after stop still calls the provider, making 2 calls in all, but starts nothing.
        NumberEight.deleteUserData(context);
        assertEquals(2, removed.size());
        assertFalse(NumberEight.isStarted() || NumberEight.isRunning());
    }

    @Test
    public void aWatchedKeyReportsTheHostAppsNonStringValues() {
        start(ConsentOptions.withConsentToAll(), null);
        List<String> changes = new ArrayList<>();
        CacheService.Observer observer = CacheService.INSTANCE.observe("flag", CacheService.Visibility.SHARED, changes::add);
        // The host app's default preferences file is named after the package plus _preferences; a
        // boolean true written there reaches the observer as the string 1.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flag", true).commit();
        // The change reaches the observer through the main looper, so the looper is idled before
        // the observer is cancelled.
        idle();
        observer.cancel();
        assertEquals(Arrays.asList("1"), changes);
    }

    @Test
    public void aReplyWhoseBodyBreaksOffReachesTheCallerAsAFailure() throws Exception {
        start(ConsentOptions.withConsentToAll(), null);
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads the request headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) { }
                    // Announces a 100-byte body but sends only 3 bytes; the socket closes at the
                    // end of the try, which cuts the body off.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\ncut".getBytes());
                } catch (IOException ignored) { }
            }).start();
            // The reply arrives on another thread, so the list must be safe to read from the test
            // thread.
            List<Integer> statuses = new CopyOnWriteArrayList<>();
            HTTPRequest request = new HTTPRequest();
            request.setMethod(NEHTTPMethod.GET);
            request.setPath("http://localhost:" + server.getLocalPort() + "/cut");
            request.call(response -> statuses.add(response.statusCode));
            InsightsTest.waitFor(() -> !statuses.isEmpty());
            // Although the server sent status 200, the broken body reaches the callback once, as
            // status 500.
            assertEquals(Arrays.asList(500), statuses);
        }
    }

    @Test
    public void theDeviceIdIsKeptAndTheVendorIdKnown() {
        String id = NumberEight.getDeviceId(context);
        // Uppercase hex in 8-4-4-4-12 groups, the UUID layout.
        assertTrue(id.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
        // A second call returns the same id, without any start.
        assertEquals(id, NumberEight.getDeviceId(context));
        assertEquals(0, NumberEight.getIABVendorId());
    }
}
