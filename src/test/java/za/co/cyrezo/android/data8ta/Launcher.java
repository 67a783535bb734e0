/*
 * Starts the platform replacement, builds the launcher activity and waits until it either starts
 * another activity or puts a fragment in its own content pane. It then prints the text of
 * whichever screen is showing, and the latest toast if there was one. The platform is stopped in a
 * finally block, so its port is freed even when a wait times out.
 */
package za.co.cyrezo.android.data8ta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.activity.Data8ta;

/**
 * Starts the app as its users do, here under Robolectric, against the platform replacement, and
 * prints what the screen shows (README: "Start the app"). Settings, as -D properties: device=MSISDN
 * (which seeded subscriber the device is), offnet=true, tablet=true.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("tablet")) {
            // Set before any activity is built, so the launcher and the main activity both inflate
            // their tablet resources.
            RuntimeEnvironment.setQualifiers("sw600dp-land");
        }
        // Only offnet=true passes FALSE. Without it, null goes through, so the settings cannot
        // pass TRUE.
        PlatformServer platform = Host.startPlatform(System.getProperty("device"),
                Boolean.getBoolean("offnet") ? Boolean.FALSE : null);
        try {
            final AuthenticationActivity launcher = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
            System.out.println("== " + launcher.getClass().getSimpleName() + " ==\nLoading. Please wait...");
            final Intent[] next = new Intent[1];
            // There are two ways out: a started activity means the launcher handed over, and a
            // fragment in R.id.content means it stayed on one of its own screens.
            Host.waitUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null
                    || launcher.getSupportFragmentManager().findFragmentById(R.id.content) != null);
            if (next[0] == null) {
                System.out.println("== " + launcher.getClass().getSimpleName() + " ==\n" + Host.screenText(launcher));
            } else {
                // Built from the captured intent, then idled so its menu is laid out before the
                // screen text is read.
                Data8ta main = Robolectric.buildActivity(Data8ta.class, next[0]).setup().get();
                Host.idle();
                System.out.println("== " + main.getClass().getSimpleName() + " (number " + main.getOnnetMsisdn()
                        + ", security level " + main.getSecurityLevel() + ") ==\n" + Host.screenText(main));
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            platform.stop();
        }
    }
}
