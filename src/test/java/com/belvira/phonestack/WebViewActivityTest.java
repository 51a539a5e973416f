/*
 * Tests WebViewActivity started with title and URL extras. The action bar must show the title, and
 * the WebView (the first child of the content view) must load the URL. The back key must step back
 * through the WebView's history before it closes the activity.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web page screen: titled page, and back through the page history before closing. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "http://live.server.example:8015/asp/pst/json/cs/service_view.as";

    /**
     * Sends a full down-and-up pair, as a real key press delivers, so the activity sees the back
     * key on whichever event it handles.
     */
    private static void pressBack(WebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsTitledPageAndStepsBackThroughHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("com.belvira.phonestack.key.ACTIVITY_TITLE", "Terms of Service")
                .putExtra("com.belvira.phonestack.key.ACTIVITY_PAGE_URL", URL);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms of Service", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // Two history entries leave exactly one page to go back to. The first back calls goBack
        // once and keeps the screen open; the second, with no page behind, finishes it.
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "#next");
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
