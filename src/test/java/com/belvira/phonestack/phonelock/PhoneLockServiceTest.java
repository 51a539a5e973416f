/*
 * Robolectric tests of PhoneLockService for a started two-member group. In setUp, guest Gina (202)
 * joins host Hank's group with its QR code, the host starts group "1" on the server, and the
 * service is created and started with the group id, the count and the host flag. One test ends the
 * lock by unlocking the phone, which gives up; the other ends it with a GROUP_STOPPED broadcast
 * for group "1". Both then check the lock preferences, that the service stopped itself, and that
 * MainActivity was launched carrying a ResultActivity redirect.
 */
package com.belvira.phonestack.phonelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.phonestack.HomeMainActivity;
import com.belvira.phonestack.MainActivity;
import com.belvira.phonestack.R;
import com.belvira.phonestack.ResultActivity;
import com.belvira.phonestack.TestSupport;
import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PreferenceKey;
import com.belvira.phonestack.stubserver.PhoneStackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The phone lock of a running group: unlocking gives up, the group's stop ends it, both open the result. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLockServiceTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    private ServiceController<PhoneLockService> mService;

    @Before
    public void setUp() throws Exception {
        PhoneStackServer.start().reset();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Gina is joined without signing in, so Hank, who signs in next, stays the current user.
        TestSupport.call(mApp, "app_link/member/joinProc.as", "mem_id", "202", "nm", "Gina");
        TestSupport.signIn(mApp, "101", "Hank");
        String code = data(TestSupport.call(mApp, "app_link/make/makeProc.as", "mem_id", "101")).getString("qr_cd");
        TestSupport.call(mApp, "app_link/make/joinProc.as", "mem_id", "202", "qr_cd", code);
        TestSupport.call(mApp, "app_link/make/startProc.as", "mem_id", "101", "tmr_grp_no", "1");
        Intent intent = new Intent(mApp, PhoneLockService.class).putExtra(CommonKey.GROUP_ID, "1")
                .putExtra(CommonKey.GROUP_PARTICIPANT_COUNT, 2).putExtra(CommonKey.IS_USER_HOST, true);
        mService = Robolectric.buildService(PhoneLockService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private static JSONObject data(String json) throws Exception {
        return new JSONObject(json).getJSONArray("resultData").getJSONObject(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Shared checks once a lock has ended. The lock state must be off, and the stop time must not
     * be before the start time; the defaults 0 and 1 make a missing time fail, since 0 >= 1 is
     * false. The service must have stopped itself, and MainActivity must carry a ResultActivity
     * intent for group "1" under REDIRECT_TO. Returns that intent so the caller can follow it.
     */
    private Intent stoppedLockRedirect() {
        assertFalse(mPrefs.getBoolean(PreferenceKey.LOCK_STATE, true));
        assertTrue(mPrefs.getLong(PreferenceKey.LOCK_STOPPED_TIME, 0) >= mPrefs.getLong(PreferenceKey.LOCK_STARTED_TIME, 1));
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Intent redirect = main.getParcelableExtra(CommonKey.REDIRECT_TO);
        assertEquals(ResultActivity.class.getName(), redirect.getComponent().getClassName());
        assertEquals("1", redirect.getStringExtra(CommonKey.GROUP_ID));
        return redirect;
    }

    @Test
    public void unlockGivesUpAndOpensResult() throws Exception {
        // Starting the service has already saved the group id, the count, the host flag, the lock
        // state and a start time to the default preferences.
        assertEquals("1", mPrefs.getString(PreferenceKey.JOINED_GROUP_ID, null));
        assertEquals(2, mPrefs.getInt(PreferenceKey.JOINED_GROUP_PARTICIPANT_COUNT, 0));
        assertTrue(mPrefs.getBoolean(PreferenceKey.IS_USER_HOST, false));
        assertTrue(mPrefs.getBoolean(PreferenceKey.LOCK_STATE, false));
        assertTrue(mPrefs.getLong(PreferenceKey.LOCK_STARTED_TIME, 0) > 0);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mApp);
        // A stop for another group ("2") must leave the lock running and open nothing.
        lbm.sendBroadcast(new Intent(CommonAction.GROUP_STOPPED).putExtra(CommonKey.GROUP_ID, "2"));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPrefs.getBoolean(PreferenceKey.LOCK_STATE, false));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        List<Intent> updates = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        };
        lbm.registerReceiver(receiver, new IntentFilter(CommonAction.RECORD_UPDATED));
        // The system's unlock broadcast makes the service give up. The test waits until the lock
        // state drops rather than checking at once.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.waitFor(() -> !mPrefs.getBoolean(PreferenceKey.LOCK_STATE, true));
        lbm.unregisterReceiver(receiver);
        // Exactly one RECORD_UPDATED local broadcast must come from the give-up.
        assertEquals(1, updates.size());
        // In the server's participant list the host is second (index 1) and, having given up, is
        // not the winner.
        JSONObject host = data(TestSupport.call(mApp, "json/result/result_json.as", "tmr_grp_no", "1"))
                .getJSONArray("ptcpt_list").getJSONObject(1);
        assertEquals("101", host.getString("mem_id"));
        assertEquals("N", host.getString("winner_yn"));
        Intent redirect = stoppedLockRedirect();

        // Given the redirect, HomeMainActivity starts ResultActivity with it, and that intent is
        // then run as its own activity.
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class,
                new Intent(mApp, HomeMainActivity.class).putExtra(CommonKey.REDIRECT_TO, redirect)).setup().get();
        Intent resultIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup().get();
        View root = result.getWindow().getDecorView();
        // The result screen fills in from the server, so the count of 2 is awaited before the
        // other fields are read.
        TestSupport.waitFor(() -> "2".equals(text(root, R.id.tv_participant_count)));
        assertEquals("Lose", text(root, R.id.tv_result));
        // Only the last digit may vary, because the lock lasted well under ten seconds.
        assertTrue(text(root, R.id.tv_elapsed_time).matches("00:00:0\\d"));
        ListView list = (ListView) result.findViewById(R.id.lv_participant_list);
        // Gina, who stayed locked, heads the list as winner; the host below shows as loser.
        View guestRow = list.getAdapter().getView(0, null, list);
        assertEquals("Gina", text(guestRow, R.id.tv_name));
        assertEquals("Win", text(guestRow, R.id.tv_message));
        assertEquals("Lose", text(list.getAdapter().getView(1, null, list), R.id.tv_message));
    }

    @Test
    public void ownGroupStoppedEndsLockWithoutGivingUp() throws Exception {
        // A stop for the lock's own group ends the lock through the same path as an unlock, with
        // the same preferences and redirect.
        LocalBroadcastManager.getInstance(mApp)
                .sendBroadcast(new Intent(CommonAction.GROUP_STOPPED).putExtra(CommonKey.GROUP_ID, "1"));
        shadowOf(Looper.getMainLooper()).idle();
        stoppedLockRedirect();
        // Nothing is given up here; the server's result query for group "1" must still answer with
        // resultCode "000".
        String answer = TestSupport.call(mApp, "json/result/result_json.as", "tmr_grp_no", "1");
        assertEquals("000", new JSONObject(answer).getString("resultCode"));
    }
}
