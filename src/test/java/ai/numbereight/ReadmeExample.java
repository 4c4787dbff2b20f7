package ai.numbereight;

import ai.numbereight.sdk.NumberEight;
import ai.numbereight.sdk.types.NEActivity;
import ai.numbereight.sdk.types.NESituation;
import ai.numbereight.sdk.types.event.Event;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the game scripts' part, under Robolectric. It starts the SDK through both
 * plug-ins, publishes context values as the device would, and prints what the game reads.
 * Run it with: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Object insights = plugin("ai.numbereight.insightsunity.InsightsPlugin");
        Object audiences = plugin("ai.numbereight.audiencesunity.AudiencesPlugin");

        // The default config with this device's id, which the plug-in's config requires.
        String config = new JSONObject((String) call(insights, "defaultRecordingConfig"))
                .put("deviceId", call(insights, "getDeviceId", context)).toString();
        System.out.println("Insights config: " + config);
        call(insights, "startRecording", context, "YOUR_KEY", config);
        call(audiences, "startRecording", context, "YOUR_KEY");

        // What the device senses: the user runs, on the way to work.
        NumberEight.getEngine().registerPublisher("activity").publish(new Event("device", new NEActivity("running")));
        NumberEight.getEngine().registerPublisher("situation").publish(new Event("device", new NESituation("commuting")));

        for (String read : new String[] {"getCurrentMemberships", "getCurrentIds", "getCurrentExtendedIds",
                "getCurrentIabIds", "getCurrentExtendedIabIds"}) {
            System.out.println(read + ": " + call(audiences, read));
        }
        System.out.println("getDeviceId: " + call(audiences, "getDeviceId", context));

        call(audiences, "stopRecording");
        call(insights, "stopRecording");
    }

    /** The plug-ins are package-private: the game's scripts reach them by name, as Unity does. */
    private static Object plugin(String name) throws Exception {
        Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object call(Object plugin, String name, Object... args) throws Exception {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
