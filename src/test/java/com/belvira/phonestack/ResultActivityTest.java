/*
 * Runs the result screen for one server group of two. Setup registers Gina as 202 without signing
 * her in and signs in Hank as 101. Gina then creates and starts group 1 with Hank joined, and the
 * server clock moves 125.5 s. Stopping is left to each test, because the error test needs the
 * group still running when the screen first asks for it. The screen is opened with only the group
 * id and loads the rest from the server.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.commonlib.util.FileCache;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.stubserver.PhoneStackServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The result of a group of two that ran 125 s and that the other one gave up: shown, shared, retried. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        PhoneStackServer.start().reset();
        mApp = RuntimeEnvironment.getApplication();
        // Registers Gina on the server through the member call only, so Hank, signed in next, is
        // the current user.
        TestSupport.call(mApp, "app_link/member/joinProc.as", "mem_id", "202", "nm", "Gina");
        TestSupport.signIn(mApp, "101", "Hank");
        String made = TestSupport.call(mApp, "app_link/make/makeProc.as", "mem_id", "202");
        String code = new JSONObject(made).getJSONArray("resultData").getJSONObject(0).getString("qr_cd");
        TestSupport.call(mApp, "app_link/make/joinProc.as", "mem_id", "101", "qr_cd", code);
        TestSupport.call(mApp, "app_link/make/startProc.as", "mem_id", "202", "tmr_grp_no", "1");
        // 125.5 s shows as 00:02:05, with the half second dropped.
        PhoneStackServer.start().advanceClock(125_500);
    }

    private void stopGroup() throws Exception {
        // Gina, the host, stops with p_gbn G; the tests then expect Hank to be the winner.
        TestSupport.call(mApp, "app_link/make/stopProc.as", "mem_id", "202", "tmr_grp_no", "1", "p_gbn", "G");
    }

    private ResultActivity open() {
        Intent intent = new Intent(mApp, ResultActivity.class).putExtra(CommonKey.GROUP_ID, "1");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(ResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsResultAndSharesIt() throws Exception {
        stopGroup();
        ResultActivity activity = open();
        // Waits for the participant count and takes it as the sign the result has loaded.
        TestSupport.waitFor(() -> "2".equals(text(activity, R.id.tv_participant_count)));
        assertEquals("00:02:05", text(activity, R.id.tv_elapsed_time));
        assertEquals("Win", text(activity, R.id.tv_result));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ground).getVisibility());
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_participant_list)).getAdapter();
        // The signed-in user is the first item of the list.
        GroupInfo.Participant me = (GroupInfo.Participant) adapter.getItem(0);
        assertEquals("101", me.googleId);
        assertTrue(me.isWinner);
        assertFalse(((GroupInfo.Participant) adapter.getItem(1)).isWinner);

        View layoutForShare = activity.findViewById(R.id.layout_for_share);
        // Sharing writes a non-empty phonestack_result.png to the file cache and sends that file
        // with text.
        activity.findViewById(R.id.btn_share).performClick();
        File image = new FileCache(activity).getFileByFilename("phonestack_result.png");
        assertTrue(image.length() > 0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared text is message_share_result filled with 2, 2 and the shortened store URL.
        assertEquals(activity.getString(R.string.message_share_result, 2, 2,
                activity.getString(R.string.url_phonestack_in_google_play_web_shortened)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void errorOffersRetry() throws Exception {
        // Opened while the group still runs, the request fails, a retry dialog shows and the
        // ground layout stays hidden.
        ResultActivity activity = open();
        String retry = activity.getString(R.string.message_network_error_retry);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && retry.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_ground).getVisibility());
        // Stopping before the retry click lets the second request succeed.
        stopGroup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Win".equals(text(activity, R.id.tv_result)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ground).getVisibility());
    }
}
