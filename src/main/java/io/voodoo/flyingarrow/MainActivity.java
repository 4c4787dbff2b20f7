/*
 * Launch activity for a Unity game: it records launcher start-up timing with StartTimeStats, lets
 * the Unity base activity build the player, runs the save-restoring step, then posts a splash
 * screen onto the player view.
 */
package io.voodoo.flyingarrow;

import android.os.Bundle;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.utils.Logger;
import com.sellerel.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;
import io.voodoo.splashscreen.VoodooSplashScreen;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Since this is false, the splash always gets null instead of STUDIO_LOGO.
     */
    private static final boolean HAS_STUDIO_LOGO = false;
    private static final String STUDIO_LOGO = "studio.png";
    private static final String VOODOO_SAUCE_VERSION = "4.0.0b0";

    /**
     * Milliseconds to wait after onCreate before showing the splash screen.
     */
    private static final long START_SPLASH_SCREEN_DELAY_MILLIS = 300;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/flyingarrow/MainActivity;->onCreate(Landroid/os/Bundle;)V");
        // Sets the launching flag that onStart or onDestroy clears later.
        StartTimeStats.getInstance().setLaunching(true, StartTimeStats.LaunchStatus.LauncherActivity);

        // Must come before the later steps, which use mUnityPlayer from the Unity base activity.
        super.onCreate(savedInstanceState);

        // Restores the bundled saves; it runs only once per install.
        SavesRestoringPortable.DoSmth(this);

        // Show the splash screen shortly after the Unity player has been created
        mUnityPlayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                VoodooSplashScreen.show(mUnityPlayer, HAS_STUDIO_LOGO ? STUDIO_LOGO : null, VOODOO_SAUCE_VERSION);
            }
        }, START_SPLASH_SCREEN_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/flyingarrow/MainActivity;->onDestroy()V");
        super.onDestroy();
        // Clears the launching flag here too, so a destroy that never reached onStart still ends
        // launching.
        StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
    }

    @Override
    protected void onStart() {
        Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/flyingarrow/MainActivity;->onStart()V");
        super.onStart();
        // The activity is now visible, so launching ends.
        StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
    }
}
