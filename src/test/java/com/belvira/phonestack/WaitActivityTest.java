/*
 * Robolectric tests of WaitActivity. Each test opens the room with open(), which gives group "1"
 * and host "100" as its only participant. Pushes go in through GCMIntentServiceTest.push. A lock
 * start is read back with assertLock as the next started PhoneLockService intent. Before each
 * test, setUp resets the server and calls GCMIntentServiceTest.resetLocalBroadcasts, so members
 * and groups from one test do not reach the next.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.phonelock.PhoneLockService;
import com.belvira.phonestack.stubserver.PhoneStackServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Waiting room: guests arrive by push, back is held once a guest is in, and Start or a start push locks. */
@RunWith(RobolectricTestRunner.class)
public class WaitActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PhoneStackServer.start().reset();
        GCMIntentServiceTest.resetLocalBroadcasts();
    }

    @Test
    public void guestPushAddsParticipantOnTopOnce() throws Exception {
        // With only the host in the list, back closes the room.
        WaitActivity lone = open(true);
        lone.onBackPressed();
        assertTrue(lone.isFinishing());

        WaitActivity room = open(true);
        // The same join is pushed twice, and a join naming group "2" and member 300 is pushed
        // once. Exactly one new row must result, so duplicates and other groups' pushes are
        // dropped.
        String bob = "{'code':21,'tmr_grp_no':'1','ptcpt_user':{'mem_id':'200','name':'bob','pto_path':''}}";
        GCMIntentServiceTest.push(bob);
        GCMIntentServiceTest.push(bob);
        GCMIntentServiceTest.push(bob.replace("'1'", "'2'").replace("200", "300"));
        ListView list = (ListView) room.findViewById(R.id.lv_participant_list);
        ListAdapter adapter = list.getAdapter();
        // A count of 2 is the host plus bob. Bob at index 0 shows that a newcomer goes on top and
        // the host moves to the bottom.
        assertEquals(2, adapter.getCount());
        assertEquals("200", ((GroupInfo.Participant) adapter.getItem(0)).googleId);
        assertEquals("2", ((TextView) room.findViewById(R.id.tv_participant_count)).getText().toString());
        // Only the host's row carries the host label; a guest's message text is empty.
        assertEquals("", message(adapter, list, 0));
        assertEquals(room.getString(R.string.label_host), message(adapter, list, 1));
        // Now that a guest is in, back no longer finishes the room.
        room.onBackPressed();
        assertFalse(room.isFinishing());
    }

    @Test
    public void hostStartLocksWithServerCount() throws Exception {
        // Alice signs in last, so she is the current user and matches the host "100" in open().
        TestSupport.signIn(mApp, "200", "bob");
        TestSupport.signIn(mApp, "100", "alice");
        // The QR code is taken from the first resultData row of the make answer, and bob joins
        // with it. The server then counts 2, although the local GroupInfo from open() lists only
        // alice.
        String made = TestSupport.call(mApp, "app_link/make/makeProc.as", "mem_id", "100");
        String code = new JSONObject(made).getJSONArray("resultData").getJSONObject(0).getString("qr_cd");
        TestSupport.call(mApp, "app_link/make/joinProc.as", "mem_id", "200", "qr_cd", code);
        WaitActivity room = open(true);
        room.findViewById(R.id.btn_start).performClick();
        // Start completes through a server request, so the test waits until the room finishes.
        TestSupport.waitFor(room::isFinishing);
        assertLock(2, true);
    }

    @Test
    public void guestLocksWhenItsGroupStarts() throws Exception {
        WaitActivity room = open(false);
        // A start push for group "2" must start no service. The start push for group "1" locks
        // with the count from the push, 3, not the local list size of 1.
        GCMIntentServiceTest.push("{'code':22,'tmr_grp_no':'2','ptcpt_cnt':5}");
        assertNull(shadowOf(mApp).getNextStartedService());
        GCMIntentServiceTest.push("{'code':22,'tmr_grp_no':'1','ptcpt_cnt':3}");
        assertTrue(room.isFinishing());
        assertLock(3, false);
    }

    /**
     * Builds the room as a caller would: the GroupInfo and the host flag go in as intent extras,
     * and setup() runs create, start and resume.
     */
    private WaitActivity open(boolean isHost) {
        GroupInfo group = new GroupInfo();
        group.groupId = "1";
        group.groupCode = "1234";
        GroupInfo.Participant host = new GroupInfo.Participant();
        host.googleId = "100";
        host.name = "alice";
        host.photoUrl = "";
        group.participantList.add(host);
        Intent intent = new Intent(mApp, WaitActivity.class).putExtra(CommonKey.GROUP_INFO, group)
                .putExtra(CommonKey.IS_USER_HOST, isHost);
        return Robolectric.buildActivity(WaitActivity.class, intent).setup().get();
    }

    /**
     * Passing null as convertView inflates a fresh row, so the text shows the adapter's current
     * item at that position.
     */
    private static String message(ListAdapter adapter, ListView list, int position) {
        TextView message = adapter.getView(position, null, list).findViewById(R.id.tv_message);
        return message.getText().toString();
    }

    private void assertLock(int participantCount, boolean isHost) {
        Intent lock = shadowOf(mApp).getNextStartedService();
        assertEquals(PhoneLockService.class.getName(), lock.getComponent().getClassName());
        assertEquals("1", lock.getStringExtra(CommonKey.GROUP_ID));
        assertEquals(participantCount, lock.getIntExtra(CommonKey.GROUP_PARTICIPANT_COUNT, 0));
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by chance.
        assertEquals(isHost, lock.getBooleanExtra(CommonKey.IS_USER_HOST, !isHost));
    }
}
