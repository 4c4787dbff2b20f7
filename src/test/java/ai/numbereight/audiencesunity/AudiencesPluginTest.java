/*
 * Checks the plug-in methods a game calls by name. The plug-in is started with a context and key,
 * and a commuting situation is published. Memberships then come back as one JSON string with
 * camelCase iabIds and lower-case liveness, and each id reader returns a plain string.
 */
package ai.numbereight.audiencesunity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.numbereight.audiences.AudiencesTest;
import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.types.NESituation;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudiencesPluginTest {
    private final AudiencesPlugin plugin = new AudiencesPlugin();

    @After
    public void tearDown() {
        plugin.stopRecording();
        NumberEight.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGameReadsMembershipsAsJsonWithIabIdsAndIdsAsLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Audiences keeps static parts between tests, so they are cleared before the plug-in
        // starts.
        AudiencesTest.reset();
        plugin.startRecording(context, "key");
        AudiencesTest.publish(NumberEight.kNETopicSituation, new NESituation("commuting"));

        assertEquals("{\"memberships\":[{\"id\":\"live-commuters\",\"name\":\"Commuters\","
                + "\"iabIds\":[{\"id\":\"102\",\"extensions\":[\"commute\"]}],\"liveness\":\"live\"}]}",
                plugin.getCurrentMemberships());
        // With one membership, each reader's string is just that entry, with the same suffixes as
        // the Java API.
        assertEquals("live-commuters", plugin.getCurrentIds());
        assertEquals("live-commuters|L", plugin.getCurrentExtendedIds());
        assertEquals("102", plugin.getCurrentIabIds());
        assertEquals("102|commute", plugin.getCurrentExtendedIabIds());
        assertEquals(NumberEight.getDeviceId(context), plugin.getDeviceId(context));
    }
}
