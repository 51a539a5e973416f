/*
 * Stand-in for the Android host's launcher: starts the app under Robolectric the way a phone
 * would, with the stand-in server of stubs/server. Run with: mvn test -Dtest=PhoneStackLauncher
 */
package com.belvira.phonestack.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvira.phonestack.MainActivity;
import com.belvira.phonestack.stubserver.PhoneStackServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStackLauncher {
    private static final long SETTLE_MILLIS = 3000;

    private int mScreenCount;

    @Test
    public void launch() throws Exception {
        PhoneStackServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));

        Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<? extends Activity> top = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();

        long quietSince = System.currentTimeMillis();
        // Unlike a phone, the run ends once 3 s pass with no new service or activity start, and
        // queued starts are polled about every 150 ms.
        while (System.currentTimeMillis() - quietSince < SETTLE_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);

            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
                quietSince = System.currentTimeMillis();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                showScreen(top.get());
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> previous = top;
                top = Robolectric.buildActivity(cls, next).setup();
                // There is no back stack: only a finishing screen is destroyed, and other screens
                // are never paused or stopped.
                if (previous.get().isFinishing()) {
                    previous.pause().stop().destroy();
                }
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                System.out.println("(outside the app) " + next);
            }
        }
        showScreen(top.get());
    }

    /** Prints the activity's name and visible texts, and writes a PNG of it under target/screens. */
    private void showScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("== Screen " + (++mScreenCount) + ": " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " [" + activity.getTitle() + "]" : ""));
        for (String text : texts) {
            System.out.println("   " + text);
        }

        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, mScreenCount + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   (picture: " + file.getPath() + ")");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
