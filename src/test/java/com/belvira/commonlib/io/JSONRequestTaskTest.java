/*
 * A JDK HttpServer on a free loopback port counts each hit and either returns mReply or echoes the
 * method, raw query, Content-Type and body; requests to /slow are held until the gate opens. The
 * tests check parameter encoding, the mapping from result codes to results, loading dialogs and
 * their cancel, delayed starts and cancelling.
 */
package com.belvira.commonlib.io;

import static com.belvira.phonestack.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.belvira.commonlib.advancedui.AdvancedActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** HTTPRequest and JSONRequestTask against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class JSONRequestTaskTest {
    /**
     * Concrete subclass so that Robolectric can build an AdvancedActivity host.
     */
    public static class HostActivity extends AdvancedActivity {
    }

    /**
     * Holds /slow requests until a test or tearDown counts it down; once open it stays open, so
     * later /slow requests return at once.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer mServer;
    /**
     * Written on the test thread and read on the server's thread, hence volatile; null selects the
     * echo reply.
     */
    private volatile String mReply;
    private final AtomicInteger mHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, and url reads the chosen one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            mHits.incrementAndGet();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                mGate.await(ex.getRequestURI().getPath().equals("/slow") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] out = (mReply != null ? mReply : ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery()
                    + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Opening the gate releases any handler still holding a /slow request, so no server thread
        // stays blocked for up to ten seconds.
        mGate.countDown();
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Test
    public void httpRequestSendsQueryForGetAndFormBodyForPost() throws Exception {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "1");
        params.put("b", "x y&");
        // A space and an ampersand are form-encoded as + and %26; a GET carries them in the query
        // with no Content-Type or body.
        assertEquals("GET|a=1&b=x+y%26|null|", HTTPRequest.execute(url("/e"), params, HTTPRequest.REQUEST_METHOD_GET));
        assertEquals("POST|null|application/x-www-form-urlencoded; charset=utf-8|a=1&b=x+y%26",
                HTTPRequest.execute(url("/e"), params, HTTPRequest.REQUEST_METHOD_POST));
        assertEquals("GET|null|null|", HTTPRequest.executeHTTPRequest(url("/e")));
    }

    private JSONRequestTask task(Activity context, int type, String path) {
        JSONRequestTask task = new JSONRequestTask(context, type);
        task.setFullURL(url(path));
        // The default listener fails the test if completion is reported; tests that expect a
        // result replace it.
        task.setOnCompleteListener(result -> fail("complete called"));
        return task;
    }

    /**
     * Runs one request without a loading dialog against the canned reply and blocks until it
     * completes.
     */
    private JSONRequestTaskResult run(int type, String reply) {
        mReply = reply;
        JSONRequestTaskResult[] out = new JSONRequestTaskResult[1];
        JSONRequestTask task = task(mActivity, type, "/json");
        task.setOnCompleteListener(result -> out[0] = result);
        task.execute(false);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void resultCodesMapToResults() throws Exception {
        String data = "{\"resultCode\":\"100\",\"resultMsg\":\"\",\"resultData\":[{\"x\":1},{\"x\":2}]}";
        // Code 100 gives RESULT_OK, and a single-object request keeps the first element of a
        // resultData array.
        JSONRequestTaskResult r = run(JSONRequestTask.REQUEST_SINGLE_OBJECT, data);
        assertEquals(JSONRequestTask.RESULT_OK, r.result);
        assertEquals(1, r.resultData.getInt("x"));
        // A list request keeps the whole array and leaves resultData null.
        r = run(JSONRequestTask.REQUEST_OBJECT_LIST, data);
        assertEquals(2, r.resultDataList.length());
        assertNull(r.resultData);
        // Codes 101 and 300 both give RESULT_NO_DATA; with 300 and no resultData field, resultData
        // stays null.
        r = run(JSONRequestTask.REQUEST_OBJECT_LIST, "{\"resultCode\":\"101\",\"resultMsg\":\"\",\"resultData\":[]}");
        assertEquals(JSONRequestTask.RESULT_NO_DATA, r.result);
        r = run(JSONRequestTask.REQUEST_SINGLE_OBJECT, "{\"resultCode\":\"300\",\"resultMsg\":\"\"}");
        assertEquals(JSONRequestTask.RESULT_NO_DATA, r.result);
        assertNull(r.resultData);
        // Code 000 and an unparseable body both give RESULT_ERROR.
        assertEquals(JSONRequestTask.RESULT_ERROR, run(0, "{\"resultCode\":\"000\",\"resultMsg\":\"\"}").result);
        assertEquals(JSONRequestTask.RESULT_ERROR, run(0, "not json").result);

        // Code 900 shows the message in an alert dialog with its HTML tags rendered away.
        mReply = "{\"resultCode\":\"900\",\"resultMsg\":\"Back at <b>noon</b>\"}";
        task(mActivity, 0, "/json").execute(false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Back at noon", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void loadingDialogShowsWhileRunningAndItsCancelCancelsAllTasks() {
        mReply = "{\"resultCode\":\"100\",\"resultMsg\":\"\"}";
        boolean[] done = new boolean[1];
        JSONRequestTask plain = task(mActivity, 0, "/json");
        plain.setOnCompleteListener(result -> done[0] = true);
        // execute() with no argument shows a loading dialog while the request runs and dismisses
        // it on completion.
        plain.execute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> done[0]);
        assertFalse(dialog.isShowing());

        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        int[] cancels = new int[1];
        // Two tasks on an AdvancedActivity host record two dialog shows; cancelling the latest
        // dialog cancels both, and opening the gate lets the held requests finish.
        for (int i = 0; i < 2; i++) {
            JSONRequestTask task = task(host, 0, "/slow");
            task.setOnCancelListener(() -> cancels[0]++);
            task.execute();
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog shared = ShadowDialog.getLatestDialog();
        shared.cancel();
        mGate.countDown();
        waitFor(() -> cancels[0] == 2);
        assertFalse(shared.isShowing());
    }

    @Test
    public void setDelayHoldsTheRequestAndCancelDuringTheWaitEndsIt() throws Exception {
        mReply = "{\"resultCode\":\"100\",\"resultMsg\":\"\"}";
        boolean[] done = new boolean[1];
        JSONRequestTask delayed = task(mActivity, 0, "/json");
        delayed.setOnCompleteListener(result -> done[0] = true);
        // The request waits 800 ms before it is sent, so the server has seen nothing at 400 ms.
        delayed.setDelay(800);
        delayed.execute(false);
        Thread.sleep(400);
        assertEquals(0, mHits.get());
        waitFor(() -> done[0]);
        assertEquals(1, mHits.get());

        JSONRequestTask cancelled = task(mActivity, 0, "/json");
        cancelled.setOnCancelListener(() -> done[0] = false);
        // A 60-second delay keeps the request waiting; cancel(true) during it fires the cancel
        // listener, and the hit count stays at 1.
        cancelled.setDelay(60000);
        cancelled.execute(false);
        cancelled.cancel(true);
        waitFor(() -> !done[0]);
        assertEquals(1, mHits.get());
    }

    @Test
    public void cancellingATaskThatShowedNoDialogLeavesTheHostsDialogShowing() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showLoadingDialog(null);
        Dialog other = ShadowDialog.getLatestDialog();
        boolean[] cancelled = new boolean[1];
        JSONRequestTask task = task(host, 0, "/slow");
        task.setOnCancelListener(() -> cancelled[0] = true);
        // Started with execute(false), the task shows no dialog, so cancelling it must leave the
        // host's own dialog up.
        task.execute(false);
        task.cancel(true);
        mGate.countDown();
        waitFor(() -> cancelled[0]);
        assertTrue(other.isShowing());
    }
}
