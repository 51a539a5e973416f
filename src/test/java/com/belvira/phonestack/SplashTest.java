/*
 * Covers the splash outcomes that stop short of sign-in, and the cases that do go on, with the
 * stub server set to report a latest version or a maintenance message. launch sets up MainActivity
 * and gives the main looper a second. waitForAlert then waits until the screen either finishes or
 * shows a real alert, and requires the alert. Proxy properties set by the network test are cleared
 * after each test.
 */
package com.belvira.phonestack;

import static com.belvira.phonestack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;

import com.belvira.phonestack.stubserver.PhoneStackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Splash outcomes besides going on to sign-in: forced update, network error, maintenance. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void setUp() {
        PhoneStackServer.start().reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main-looper time lets work posted with a delay during startup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static AlertDialog waitForAlert(MainActivity activity) {
        // A ProgressDialog is also an AlertDialog, so it does not end the wait. Finishing does end
        // it, so a wrong outcome fails at once on the assert below instead of timing out.
        waitFor(() -> activity.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerForcedVersionShowsUpdateDialog() {
        // A newer forced version stops the splash with an update dialog that names both versions.
        PhoneStackServer.start().setLatestVersion("1.0.1", true);
        AlertDialog dialog = waitForAlert(launch());
        assertEquals("Version 1.0.1 is available", shadowOf(dialog).getTitle().toString());
        assertEquals("You are using version 1.0.0. Please update PhoneStack to go on.",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        // Parts compare as numbers: 10 > 9, so 1.10.0 is newer than 1.9.0, where a text comparison
        // would put "1.9" after "1.10".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        PhoneStackServer.start().setLatestVersion("1.10.0", true);
        assertEquals("Version 1.10.0 is available", shadowOf(waitForAlert(launch())).getTitle().toString());
    }

    @Test
    public void unforcedOrOlderVersionGoesOnToLogin() {
        // Both a newer unforced version and an older forced one go on to login. The server is not
        // reset between rounds; each round sets the latest version anew.
        for (Object[] latest : new Object[][] {{"1.0.1", false}, {"0.9.9", true}}) {
            PhoneStackServer.start().setLatestVersion((String) latest[0], (Boolean) latest[1]);
            MainActivity activity = launch();
            waitFor(activity::isFinishing);
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void networkErrorShowsToastAndFinishes() {
        // Routes HTTP through a local proxy address the test expects to fail, so the version check
        // errors.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        MainActivity activity = launch();
        waitFor(activity::isFinishing);
        assertEquals("A network error occurred.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void maintenanceShowsServerMessage() {
        // The maintenance text from the server is shown unchanged as the dialog message.
        PhoneStackServer.start().setMaintenanceMessage("Back at 10:00");
        AlertDialog dialog = waitForAlert(launch());
        assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
        assertEquals("Back at 10:00", shadowOf(dialog).getMessage().toString());
    }
}
