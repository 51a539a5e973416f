/*
 * Feeds push messages straight into GCMIntentService and records the local broadcasts that come
 * out. Each push URL-encodes a JSON body into the msg extra, calls onHandleIntent on a freshly
 * created service, then idles the main looper so queued broadcasts are delivered. Codes 21, 22 and
 * 23 map to the guest-joined, group-started and group-stopped actions with their group id and
 * extras. Two pushes with a field left out must produce no broadcast.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.model.GroupInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** GCM pushes 21, 22 and 23 become the app's local broadcasts; an incomplete push becomes none. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    @Before
    public void setUp() {
        // Clearing both cached broadcast managers before each test binds them to the current
        // application.
        resetLocalBroadcasts();
    }

    @Test
    public void pushesBecomeLocalBroadcasts() throws Exception {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(CommonAction.GROUP_GUEST_JOINED);
        filter.addAction(CommonAction.GROUP_STARTED);
        filter.addAction(CommonAction.GROUP_STOPPED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        push("{'code':21,'tmr_grp_no':'1','ptcpt_user':{'mem_id':'200','name':'bob','pto_path':'b.jpg'}}");
        push("{'code':22,'tmr_grp_no':'2','ptcpt_cnt':3}");
        push("{'code':23,'tmr_grp_no':'3'}");
        // This code 21 push has a participant without pto_path and must not broadcast.
        push("{'code':21,'tmr_grp_no':'1','ptcpt_user':{'mem_id':'200','name':'bob'}}");
        // This code 22 push has no ptcpt_cnt and must not broadcast.
        push("{'code':22,'tmr_grp_no':'2'}");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);

        // Only the three complete pushes produced broadcasts, in the order they were sent.
        assertEquals(3, received.size());
        assertEquals(CommonAction.GROUP_GUEST_JOINED, received.get(0).getAction());
        assertEquals("1", received.get(0).getStringExtra(CommonKey.GROUP_ID));
        GroupInfo.Participant guest = received.get(0).getParcelableExtra(CommonKey.GROUP_PARTICIPANT);
        // The participant's mem_id ends up in googleId, and its name and pto_path in name and
        // photoUrl.
        assertEquals("200 bob b.jpg", guest.googleId + " " + guest.name + " " + guest.photoUrl);
        assertEquals(CommonAction.GROUP_STARTED, received.get(1).getAction());
        assertEquals("2", received.get(1).getStringExtra(CommonKey.GROUP_ID));
        assertEquals(3, received.get(1).getIntExtra(CommonKey.GROUP_PARTICIPANT_COUNT, 0));
        assertEquals(CommonAction.GROUP_STOPPED, received.get(2).getAction());
        assertEquals("3", received.get(2).getStringExtra(CommonKey.GROUP_ID));
    }

    /**
     * Nulls LocalBroadcastManager's singleton and the service's static copy of it, so both are
     * rebuilt on next use.
     */
    static void resetLocalBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(GCMIntentService.class, "sLocalBroadcastManager", null);
    }

    static void push(String json) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", URLEncoder.encode(json.replace('\'', '"'), "UTF-8"));
        // onHandleIntent is called directly instead of going through startService.
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so it must be idled before the
        // receiver sees anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
