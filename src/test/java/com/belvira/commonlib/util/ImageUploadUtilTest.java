/*
 * Exercises the image download, caching and upload helpers against servers on the loopback
 * interface. An HttpServer on a free port records each request as method, content type and body,
 * and answers with whatever bytes mReply holds at that moment. The loader tests follow one URL
 * from network to memory cache to file cache, then check that file descriptors are not leaked,
 * that truncated downloads are discarded and that cache file names are computed consistently
 * across threads. The upload-helper tests drive the pick menu through Robolectric's dialog
 * shadows, decode scaled and rotated images written to temporary files, and compare a multipart
 * upload byte for byte with the file sent.
 */
package com.belvira.commonlib.util;

import static com.belvira.phonestack.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belvira.commonlib.advancedui.AdvancedImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** ImageLoader with its caches, and ImageUploadUtil's pick menu, scaling, rotation and upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadUtilTest {
    /**
     * Robolectric's shadows route the pick-menu intents and upload dialogs through this activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The handler runs on server threads while tests read from JUnit's thread, so a copy-on-write
     * list is used.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();
    private HttpServer mServer;
    /**
     * Volatile so the server thread sees the reply set by the test; it must be set before any
     * request, since the handler reads its length.
     */
    private volatile byte[] mReply;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() later reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            // The body is decoded as ISO-8859-1 so every byte maps to one char, letting binary
            // uploads be compared exactly.
            mRequests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            ex.sendResponseHeaders(200, mReply.length);
            ex.getResponseBody().write(mReply);
            ex.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Test
    public void imageIsDownloadedOnceThenServedFromMemoryAndFileCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6 by 4 PNG makes the decoded size easy to tell apart from the 12 by 8 sizes used
        // below.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        mReply = png.toByteArray();
        String url = url("/p.png");
        ImageLoader loader = new ImageLoader(mActivity);
        AdvancedImageView view = new AdvancedImageView(mActivity);
        view.setImageUrl(url, loader);
        // The download runs off the main thread, so the test polls until the drawable appears.
        waitFor(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(4, shown.getHeight());
        ImageView second = new ImageView(mActivity);
        loader.DisplayImage(url, second);
        // With the bitmap now in memory, DisplayImage sets it straight away, and the very same
        // instance is expected.
        assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // Dropping the memory cache forces the next display to decode from the file written by the
        // first download.
        loader.memoryCache.clear();
        ImageView third = new ImageView(mActivity);
        loader.DisplayImage(url, third);
        waitFor(() -> third.getDrawable() != null);
        assertEquals(6, third.getDrawable().getIntrinsicWidth());
        // All three displays together made one network request.
        assertEquals(1, mRequests.size());
        File cached = new FileCache(mActivity).getFileByURL(url);
        assertTrue(cached.exists());
        loader.clearCache();
        // clearCache also removes the files written for downloaded URLs.
        assertFalse(cached.exists());

        MemoryCache cache = new MemoryCache();
        ImageLoader.ResizedBitmap reduced = loader.new ResizedBitmap();
        reduced.bitmap = shown;
        // The entry claims a 12 by 8 original scaled down to the 6 by 4 bitmap it holds.
        reduced.originalWidthPx = 12;
        reduced.originalHeightPx = 8;
        cache.put("r", reduced);
        // A request for 6 by 4 can be met by the reduced bitmap, so the entry is returned.
        assertSame(reduced, cache.get("r", 6, 4));
        // 7 pixels is wider than the stored 6, so the cache must report a miss.
        assertNull(cache.get("r", 7, 4));
        // A request of 0 by 0 is expected to miss as well.
        assertNull(cache.get("r", 0, 0));
    }

    @Test
    public void decodingFromTheFileCacheLeavesNoFileOpen() throws Exception {
        String url = url("/c.png");
        // The image is seeded straight into the file cache, so no download is needed.
        try (FileOutputStream out = new FileOutputStream(new FileCache(mActivity).getFileByURL(url))) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageLoader loader = new ImageLoader(mActivity);
        // Counting entries in /proc/self/fd measures how many file descriptors the process holds.
        int openBefore = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            loader.memoryCache.clear();
            ImageView view = new ImageView(mActivity);
            loader.DisplayImage(url, view);
            waitFor(() -> view.getDrawable() != null);
        }
        // Twenty decodes that each left a file open would add at least twenty descriptors.
        assertTrue(new File("/proc/self/fd").list().length - openBefore < 20);
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void downloadCutShortLeavesNoFileInTheCache() throws Exception {
        // A raw socket is used so the reply can be broken off mid-body, which HttpServer would not
        // do.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads request lines up to the blank line that ends the headers.
                while (!request.readLine().isEmpty()) {}
                // The reply announces chunked encoding and sends one 10-byte chunk (hex a) but
                // never the final zero-length chunk, so the closed socket cuts the body short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
            } catch (IOException e) {}
        }).start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
        ImageLoader loader = new ImageLoader(mActivity);
        loader.DisplayImage(url, new ImageView(mActivity));
        // Shutting down and awaiting the executor waits until the failed download task has ended.
        loader.executorService.shutdown();
        assertTrue(loader.executorService.awaitTermination(10, TimeUnit.SECONDS));
        // A partly written file must not remain under the URL's cache name.
        assertFalse(new FileCache(mActivity).getFileByURL(url).exists());
        server.close();
    }

    @Test
    public void fileNamesStayRightWhenLoaderThreadsHashAtOnce() throws Exception {
        FileCache cache = new FileCache(mActivity);
        List<Thread> threads = new ArrayList<Thread>();
        AtomicInteger wrong = new AtomicInteger();
        for (int t = 0; t < 5; t++) {
            String url = "http://i/" + t + ".png";
            // Each URL's expected file is computed on this thread before any worker starts.
            File expected = cache.getFileByURL(url);
            threads.add(new Thread(() -> {
                // Five threads each hash their own URL 5000 times at once; any differing result is
                // counted.
                for (int i = 0; i < 5000; i++) {
                    if (!expected.equals(cache.getFileByURL(url))) wrong.incrementAndGet();
                }
            }));
        }
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join();
        assertEquals(0, wrong.get());
    }

    private IntentForResult pick(int item) {
        // Opens the Camera/Album menu, checks its two items in that order, clicks one and returns
        // the activity it started for a result.
        ImageUploadUtil.showPickImageMenu(mActivity, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Camera", "Album"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    @Test
    public void pickMenuStartsCameraFirstAndAlbumSecond() {
        // The camera intent is checked with the app's target SDK set to 30.
        mActivity.getApplicationInfo().targetSdkVersion = 30;
        IntentForResult camera = pick(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(ImageUploadUtil.REQUEST_PICK_FROM_CAMERA, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write its photo to a file whose path ends in _TEMP1.
        assertTrue(output.getPath().endsWith("_TEMP1"));
        IntentForResult album = pick(1);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(MediaStore.Images.Media.CONTENT_TYPE, album.intent.getType());
        assertEquals(ImageUploadUtil.REQUEST_PICK_FROM_ALBUM, album.requestCode);
    }

    /**
     * Writes a blank w by h PNG to a new temporary file and returns its path.
     */
    private String write(int w, int h) throws Exception {
        File file = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Scales with a maximum of 100 and reports the decoded result as WxH.
     */
    private String scaled(int w, int h, boolean enlarge, boolean square) throws Exception {
        Bitmap b = BitmapFactory.decodeFile(ImageUploadUtil.getScaledImagePath(mActivity, write(w, h), 100, enlarge, square));
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void scaleKeepsRatioWithinMax() throws Exception {
        // The longer side is capped at 100 and the other keeps the ratio: 400x200 becomes 100x50.
        assertEquals("100x50", scaled(400, 200, false, false));
        assertEquals("50x100", scaled(200, 400, false, false));
        // With the square flag, the 400x200 source yields a 100x100 image.
        assertEquals("100x100", scaled(400, 200, false, true));
        // A 40x20 image already fits, so it stays 40x20 unless enlarging is asked for, which gives
        // 100x50.
        assertEquals("40x20", scaled(40, 20, false, false));
        assertEquals("100x50", scaled(40, 20, true, false));
        // Makes decoding of unreadable data fail, so the missing path below yields null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(ImageUploadUtil.getScaledImagePath(mActivity, write(1, 1) + ".missing", 100, false, false));
    }

    @Test
    public void rotateTurnsAQuarterAndOverwritesTheFile() throws Exception {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // A single red pixel in the top-left corner shows where the turn takes it.
        source.setPixel(0, 0, Color.RED);
        String path = write(1, 1);
        // With false, the top-left pixel of the 40x20 source ends at (19, 0), the top-right of a
        // 20x40 result: a clockwise quarter turn.
        assertEquals(Color.RED, ImageUploadUtil.rotateImage(source, path, false).getPixel(19, 0));
        // The rotated image is also written over the file at path, replacing its 1x1 content.
        Bitmap onDisk = BitmapFactory.decodeStream(new FileInputStream(path));
        assertEquals(20, onDisk.getWidth());
        assertEquals(40, onDisk.getHeight());
        // With true, the pixel ends at (0, 39), the bottom-left: a quarter turn the other way.
        assertEquals(Color.RED, ImageUploadUtil.rotateImage(source, path, true).getPixel(0, 39));
    }

    @Test
    public void uploadSendsMultipartImageAndAnswersPhotoPath() throws Exception {
        // resultCode 100 with a pto_path entry is the reply the helper treats as success.
        mReply = "{\"resultCode\":\"100\",\"resultMsg\":\"\",\"resultData\":[{\"pto_path\":\"http://i/p.jpg\"}]}".getBytes();
        String path = write(30, 20);
        ArrayList<String> got = new ArrayList<String>();
        FinishCallback<String> callback = new FinishCallback<String>() {
            @Override
            public void onSuccess(String result) {
                got.add(result);
            }

            @Override
            public void onError(ErrorReason errorReason) {
                got.add("error");
            }
        };
        ImageUploadUtil.uploadImageFile(mActivity, url("/up"), path, "me.png", callback);
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog is up while the upload runs and must be closed once the callback fires.
        assertTrue(loading.isShowing());
        waitFor(() -> got.size() == 1);
        assertFalse(loading.isShowing());
        assertEquals("http://i/p.jpg", got.get(0));
        String file = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        // The expected request is a POST whose multipart body uses the ***** boundary and holds
        // one part named pto_path, with the given file name and the file's raw bytes.
        assertEquals("POST multipart/form-data;boundary=*****\n--*****\r\nContent-Disposition: form-data; "
                + "name=\"pto_path\";filename=\"me.png\"\r\n\r\n" + file + "\r\n--*****--\r\n", mRequests.get(0));
        // Any other result code, here 000, must end in onError.
        mReply = "{\"resultCode\":\"000\",\"resultMsg\":\"\"}".getBytes();
        ImageUploadUtil.uploadImageFile(mActivity, url("/up"), path, "me.png", callback);
        waitFor(() -> got.size() == 2);
        assertEquals("error", got.get(1));
    }
}
