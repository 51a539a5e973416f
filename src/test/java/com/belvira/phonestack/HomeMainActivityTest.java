/*
 * Drives the home screen against the in-process stub server. Each test signs members in and shapes
 * server state through direct calls, then builds the activity and checks what it shows or starts.
 * Started activities are read with a helper that pops them, so each check sees the next start in
 * launch order. Every test begins with the server and the local broadcasts reset. The push-key
 * test also puts back the static registration id it clears, since static values persist across
 * tests in one process.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.stubserver.PhoneStackServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/** Home: server records, invite, settings, redirects, creating a group, and the push-key gate on create/join. */
@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets the shared stub server before every test so each one starts from the same server
        // state.
        PhoneStackServer.start().reset();
        // Drops broadcasts left queued by earlier tests, using the helper of the GCM service
        // tests.
        GCMIntentServiceTest.resetLocalBroadcasts();
    }

    @Test
    public void showsRecordsAsServerComputed() throws Exception {
        TestSupport.signIn(mApp, "200", "bob");
        // The member signed in last is the current user, so alice is the one the screen shows and
        // the one who hosts below.
        TestSupport.signIn(mApp, "100", "alice");
        String code = result(TestSupport.call(mApp, "app_link/make/makeProc.as", "mem_id", "100")).getString("qr_cd");
        TestSupport.call(mApp, "app_link/make/joinProc.as", "mem_id", "200", "qr_cd", code);
        TestSupport.call(mApp, "app_link/make/startProc.as", "mem_id", "100", "tmr_grp_no", "1");
        // Moves the server clock 61.5 s between start and stop. In whole seconds that is a best
        // record of 00:01:01, and in whole minutes a total of 00D 00H 01M.
        PhoneStackServer.start().advanceClock(61_500);
        // Bob stops with p_gbn G, and the assertions then expect 1 win and 0 losses for alice.
        TestSupport.call(mApp, "app_link/make/stopProc.as", "mem_id", "200", "tmr_grp_no", "1", "p_gbn", "G");

        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        // Records load asynchronously, so the test waits until the lose count has any text and
        // takes that as the sign the values arrived.
        TestSupport.waitFor(() -> !text(home, R.id.tv_lose_count).isEmpty());
        assertEquals("00D 00H 01M", text(home, R.id.tv_total_saving_time));
        assertEquals("00:01:01", text(home, R.id.tv_best_record));
        assertEquals("1", text(home, R.id.tv_win_count));
        assertEquals("0", text(home, R.id.tv_lose_count));
    }

    @Test
    public void invitesOpensSettingsAndFollowsRedirects() throws Exception {
        TestSupport.signIn(mApp, "100", "alice");
        Intent start = new Intent(mApp, HomeMainActivity.class)
                .putExtra(CommonKey.REDIRECT_TO, new Intent(mApp, HistoryActivity.class));
        // The REDIRECT_TO extra makes setup start its target at once, so History is the first
        // started activity.
        ActivityController<HomeMainActivity> controller =
                Robolectric.buildActivity(HomeMainActivity.class, start).setup();
        HomeMainActivity home = controller.get();
        assertEquals(HistoryActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Inviting sends an ACTION_SEND whose text carries the shortened store URL.
        home.findViewById(R.id.btn_invite_friends).performClick();
        Intent share = nextStarted(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains(home.getString(R.string.url_phonestack_in_google_play_web_shortened)));

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // A redirect in a later intent is followed as well, not only one in the launch intent.
        controller.newIntent(new Intent().putExtra(CommonKey.REDIRECT_TO, new Intent(mApp, ResultActivity.class)));
        assertEquals(ResultActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void createOpensWaitingRoomWithServerGroup() throws Exception {
        TestSupport.signIn(mApp, "200", "bob");
        TestSupport.signIn(mApp, "100", "alice");
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        home.findViewById(R.id.btn_create).performClick();
        // Creating goes through the server off the main thread, so the test polls with peek, which
        // leaves the intent queued for the read below.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent sent = nextStarted(home);
        assertEquals(WaitActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra(CommonKey.IS_USER_HOST, false));

        // Writes the intent to a parcel and reads it back, so the GroupInfo checked is the one a
        // real delivery would rebuild rather than the same object.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        GroupInfo group = received.getParcelableExtra(CommonKey.GROUP_INFO);
        // The new group holds only its host.
        assertEquals(1, group.participantList.size());
        assertEquals("100", group.participantList.get(0).googleId);
        // Bob joining with the group's code gets the same tmr_grp_no back, which shows that the
        // code and the id name one server group.
        String joined = TestSupport.call(mApp, "app_link/make/joinProc.as", "mem_id", "200", "qr_cd", group.groupCode);
        assertEquals(group.groupId, result(joined).getString("tmr_grp_no"));

        // The waiting room is built from the rebuilt intent, as a real delivery would pass it.
        WaitActivity room = Robolectric.buildActivity(WaitActivity.class, received).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) room.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // Copies the QR bitmap's pixels row by row and decodes them with ZXing; the decoded text
        // must equal the group code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
        assertEquals(group.groupCode, new QRCodeReader().decode(image).getText());
        assertEquals(group.groupCode, text(room, R.id.tv_group_code));
    }

    @Test
    public void createAndJoinWaitForPushKeyOnServer() throws Exception {
        TestSupport.signIn(mApp, "100", "alice");
        // Clearing the id and both static flags makes registration start from scratch instead of
        // seeing state left by another test.
        GCMBasicInfo.sRegistrationId = "";
        ReflectionHelpers.<AtomicBoolean>getStaticField(GCMIntentService.class, "sIsGCMRegistering").set(false);
        ReflectionHelpers.<AtomicBoolean>getStaticField(GCMIntentService.class, "sIsPushKeyUpdating").set(false);
        GCMIntentService.registerGCM(mApp);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        // Create and join stay disabled while the server has no push key for the user.
        assertFalse(home.findViewById(R.id.btn_create).isEnabled());
        assertFalse(home.findViewById(R.id.btn_join).isEnabled());

        // registerGCM only queues a service start; the test runs the service itself by passing the
        // queued intent to onHandleIntent.
        TestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Robolectric.buildService(GCMIntentService.class).create().get()
                .onHandleIntent(shadowOf(mApp).getNextStartedService());
        // Both buttons turn on only once the key has reached the server.
        TestSupport.waitFor(() -> home.findViewById(R.id.btn_create).isEnabled()
                && home.findViewById(R.id.btn_join).isEnabled());
        // Puts the static id back so the id obtained here does not reach later tests in the same
        // process.
        GCMBasicInfo.sRegistrationId = "";
    }

    /**
     * Returns the first object of a server reply's resultData array; throws if the reply has no
     * such array or element.
     */
    private static JSONObject result(String json) throws Exception {
        return new JSONObject(json).getJSONArray("resultData").getJSONObject(0);
    }

    /**
     * Pops the next started activity, so repeated calls walk the starts in order and return null
     * once none are left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
