/*
 * Tests the settings screen: the account summary and version, logging out, and switching server
 * mode behind a confirm dialog. Preferences are clicked by calling their click listener directly.
 * A restart is checked as a start of MainActivity with the new-task and clear-task flags. The
 * logout test goes on into a fresh login screen to show that, with the user cleared, sign-in waits
 * for the account chooser instead of going on by itself.
 */
package com.belvira.phonestack;

import static com.belvira.phonestack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.stubserver.PhoneStackServer;
import com.belvira.phonestack.util.AccountUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: account and version shown, logging out, and switching between test and live server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Only these two bits are checked; other flags on the restart intent are allowed.
     */
    private static final int RESTART_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    @Before
    public void setUp() {
        PhoneStackServer.start().reset();
    }

    /**
     * Looks up the preference by its key string and calls its click listener, then idles the main
     * looper so posted work runs; this throws if the preference has no listener.
     */
    private static void click(SettingsActivity settings, int keyId) {
        Preference preference = settings.findPreference(settings.getString(keyId));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRestarted(Activity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(RESTART_FLAGS, restart.getFlags() & RESTART_FLAGS);
    }

    @Test
    public void showsAccountThenLogsOutUntilAccountIsChosenAgain() throws Exception {
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("alice@example.com", "com.google"));
        TestSupport.signIn(mApp, "4242", "alice");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary is the name with the id in parentheses, then the email on a second line.
        assertEquals("alice (4242)\nalice@example.com",
                settings.findPreference(settings.getString(R.string.pref_google_account_key)).getSummary());
        assertEquals("1.0.0", settings.findPreference(settings.getString(R.string.pref_version_key)).getSummary());

        click(settings, R.string.pref_logout_key);
        assertTrue(settings.isFinishing());
        // A current user is still returned, but its id is null, and the stored id key is removed.
        assertNull(AccountUtil.getCurrentUser(mApp).googleId);
        assertFalse(mPrefs.contains("com.belvira.phonestack.USER_GOOGLE_ID"));
        assertRestarted(settings);

        // A new login screen shows its panel and starts nothing by itself, although a device
        // account exists.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_ground).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.btn_google_login).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // Returning RESULT_OK with an empty intent from the chooser is enough for sign-in to
        // finish and go home.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        waitFor(login::isFinishing);
        assertEquals(HomeMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modeSwitchAppliesOnlyWhenConfirmed() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.string.pref_change_mode_key);
        // Cancelling the confirm dialog writes no mode preference and does not restart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mPrefs.contains("com.belvira.phonestack.IS_TEST_MODE"));
        assertNull(shadowOf(settings).getNextStartedActivity());

        click(settings, R.string.pref_change_mode_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch to the test server? You will be logged out.", shadowOf(dialog).getMessage().toString());
        // Confirming stores test mode and restarts. From then on the URL prefix points to the test
        // server and the version carries the RT suffix.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPrefs.getBoolean("com.belvira.phonestack.IS_TEST_MODE", false));
        assertRestarted(settings);
        assertEquals("http://test.server.example:8015/asp/pst/", PhoneStackConfig.getURLPrefix(mApp));
        assertEquals("1.0.0 (RT)", PhoneStackConfig.getVersion(mApp, true));
    }
}
