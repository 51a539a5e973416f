/*
 * Checks that the join screen accepts a group code either typed and confirmed with the done action
 * or read from a QR code in a camera frame, and then opens the waiting room as a guest. openGroup
 * makes a group on the stub server as alice and leaves bob signed in, so the screen joins as bob.
 * The scan path feeds a made-up frame straight into the camera's preview callback. It then idles
 * the decode thread and the main thread so the decoded code reaches the screen.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.stubserver.PhoneStackServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Joining a group by a typed code and by a QR code in the camera preview. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PhoneStackServer.start().reset();
    }

    @Test
    public void joinsByTypedCode() throws Exception {
        String code = openGroup();
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        EditText edit = (EditText) join.findViewById(R.id.edit_group_code);
        // A three-digit code is turned down with the invalid-code toast, and no dialog appears.
        edit.setText("123");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(join.getString(R.string.message_invalid_invitation_code), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Builds a well-formed code that differs from the real one: "0042" gives "0043" and "9999"
        // wraps to "0000", while %04d keeps four digits.
        edit.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String notExist = join.getString(R.string.message_invitation_code_not_exist);
        // The server's answer comes later, so the test waits for an alert with the not-exist
        // message, and nothing has been started.
        TestSupport.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && notExist.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        assertNull(shadowOf(join).getNextStartedActivity());

        edit.setText(code);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertJoinedAsGuest(join, code);
    }

    @Test
    public void joinsByScannedCode() throws Exception {
        String code = openGroup();
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // Calls surfaceCreated directly with the preview's holder so the screen opens its camera
        // as on a device.
        join.surfaceCreated(((SurfaceView) join.findViewById(R.id.preview_view)).getHolder());
        // Reaches the camera and the decode thread by reflection so frames can be injected and the
        // decoder's looper idled.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(join, "mCameraManager"), "mCamera");
        HandlerThread decoder = ReflectionHelpers.getField(ReflectionHelpers.getField(join, "mCaptureHandler"),
                "mDecodeThread");
        EditText edit = (EditText) join.findViewById(R.id.edit_group_code);

        // A frame without a QR code decodes to nothing: the field stays empty and nothing starts.
        scan(camera, decoder, null);
        assertEquals("", edit.getText().toString());
        assertNull(shadowOf(join).getNextStartedActivity());

        // Half a second on the main looper lets the work that follows a decode run before the
        // toast is read.
        scan(camera, decoder, "12");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(join.getString(R.string.message_invalid_invitation_code), ShadowToast.getTextOfLatestToast());

        // A valid code is first written into the field; joining follows once the main looper moves
        // on.
        scan(camera, decoder, code);
        assertEquals(code, edit.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertJoinedAsGuest(join, code);
    }

    private String openGroup() throws Exception {
        TestSupport.signIn(mApp, "100", "alice");
        String made = TestSupport.call(mApp, "app_link/make/makeProc.as", "mem_id", "100");
        TestSupport.signIn(mApp, "200", "bob");
        // Returns the qr_cd the server gave the new group.
        return new JSONObject(made).getJSONArray("resultData").getJSONObject(0).getString("qr_cd");
    }

    private static void scan(Camera camera, HandlerThread decoder, String code) throws Exception {
        // A 640x480 frame in the YUV 4:2:0 layout: 640*480 = 307200 luma bytes followed by half as
        // many chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // The luma plane is all white, and chroma is set to 128, its neutral value.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        if (code != null) {
            // Encodes the code as a 360x360 matrix and paints its dark modules black into the luma
            // plane at x 140, y 60. That centers it: (640-360)/2 = 140 and (480-360)/2 = 60.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 360, 360);
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 360; x++) {
                    if (matrix.get(x, y)) frame[(60 + y) * 640 + 140 + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback the screen registered, then drops that
        // callback from the shadow, so a later scan reaches the decoder only if the screen
        // registers again.
        shadowOf(camera).invokePreviewCallback(frame);
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        // Idles the decode thread first so the frame is decoded, then the main thread so the
        // result posted there is handled.
        shadowOf(decoder.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the waiting room to start, then checks a guest join: not host, group 1 with the
     * given code, the signed-in bob listed first and alice second, and the join screen finishing.
     */
    private void assertJoinedAsGuest(JoinActivity join, String code) {
        TestSupport.waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent wait = shadowOf(join).getNextStartedActivity();
        assertEquals(WaitActivity.class.getName(), wait.getComponent().getClassName());
        assertFalse(wait.getBooleanExtra(CommonKey.IS_USER_HOST, true));
        GroupInfo group = wait.getParcelableExtra(CommonKey.GROUP_INFO);
        // Compares id and code in one string so that a failure shows both.
        assertEquals("1 " + code, group.groupId + " " + group.groupCode);
        assertEquals("200", group.participantList.get(0).googleId);
        assertEquals("100", group.participantList.get(1).googleId);
        assertTrue(join.isFinishing());
    }
}
