/*
 * Exercises the sign-in screen with Robolectric's account manager and the stub server. A Google
 * account on the device signs in, the user is stored, the member is registered on the server, any
 * redirect is passed on to home and push registration starts. Other tests cover the account
 * chooser when a tap comes while connecting, a network failure that leaves the user on the screen,
 * the intro pager and the clickable terms links. reset runs both before and after each test, so
 * server state, static registration state and proxy properties never carry over.
 */
package com.belvira.phonestack;

import static com.belvira.phonestack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.belvira.phonestack.model.UserInfo;
import com.belvira.phonestack.stubserver.PhoneStackServer;
import com.belvira.phonestack.util.AccountUtil;
import com.google.android.gms.plus.model.people.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sign-in with the device's Google account, the intro pager and the terms and privacy links. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The raw extra key, written out so the test depends on the key string itself.
     */
    private static final String REDIRECT = "com.belvira.phonestack.key.REDIRECT_TO";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        PhoneStackServer.start().reset();
        GCMBasicInfo.sRegistrationId = "";
        ((AtomicBoolean) ReflectionHelpers.getStaticField(GCMIntentService.class, "sIsGCMRegistering")).set(false);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private LoginActivity launchWithAccount(Intent intent) {
        // Adds a com.google account to the shadow account manager before setup, so the screen
        // finds a device account when it starts.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("alice@example.com", "com.google"));
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void signsInWithDeviceAccountAndGoesHome() throws Exception {
        Intent redirect = new Intent(mApp, HistoryActivity.class);
        LoginActivity activity = launchWithAccount(new Intent(mApp, LoginActivity.class).putExtra(REDIRECT, redirect));
        // Sign-in finishes asynchronously; the screen finishing marks its end.
        waitFor(activity::isFinishing);

        // The expected id comes from a Person built from the same email, so it is not written out
        // here.
        String id = new Person("alice@example.com").getId();
        UserInfo user = AccountUtil.getCurrentUser(mApp);
        assertEquals(id, user.googleId);
        assertEquals("alice", user.name);
        assertEquals("alice@example.com", user.email);
        assertEquals(2, user.gender);
        // The id is also kept in the default shared preferences under this key.
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("com.belvira.phonestack.USER_GOOGLE_ID", null));
        // Asking the stub server for the member's record shows that sign-in registered the member
        // there.
        assertTrue(TestSupport.call(mApp, "json/record/record_json.as", "mem_id", id).contains("\"100\""));

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), home.getComponent().getClassName());
        // Home receives the redirect with its target unchanged.
        assertEquals(redirect.getComponent(), ((Intent) home.getParcelableExtra(REDIRECT)).getComponent());
        // Push registration is started on the application after home; it is polled because it may
        // come later.
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent registration = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
    }

    @Test
    public void loginTapWhileConnectIsPendingOpensAccountChooserWhenSignInIsRequired() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        // The click is posted before start, so it runs in the idle below, after start has begun
        // connecting.
        new Handler(Looper.getMainLooper()).post(() -> controller.get().findViewById(R.id.btn_google_login).performClick());
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The chooser is the platform's account chooser for com.google accounts, started for
        // result with request code 1.
        assertEquals(1, chooser.requestCode);
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false,
                null, null, null, null).getComponent(), chooser.intent.getComponent());
    }

    @Test
    public void joinErrorShowsNetworkToastAndStays() {
        // Routes HTTP through a local proxy address the test expects to fail, so the member call
        // errors.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        LoginActivity activity = launchWithAccount(null);
        waitFor(() -> "A network error occurred.".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast the screen stays open, starts nothing and stores no user id.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("com.belvira.phonestack.USER_GOOGLE_ID", null));
    }

    @Test
    public void introPagerShowsLoginPanelOnLastPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The ViewPager sits in a field of the custom view with this id and is reached by
        // reflection.
        ViewPager pager = ReflectionHelpers.getField(activity.findViewById(R.id.view_pager), "mPager");
        View login = activity.findViewById(R.id.layout_login);
        assertEquals(3, pager.getAdapter().getCount());
        // On the middle page the login panel stays invisible, and it turns visible only on the
        // last of the three pages. Each page change gets a second of main-looper time.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, login.getVisibility());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, login.getVisibility());
    }

    @Test
    public void termsAndPrivacyLinksOpenWebPages() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both pages share this URL prefix; each label must open its own page below it.
        String prefix = "http://live.server.example:8015/asp/pst/json/cs/";
        assertLinkOpens(activity, "Terms of Service", prefix + "service_view.as");
        assertLinkOpens(activity, "Privacy Policy", prefix + "privacy_view.as");
    }

    /**
     * Finds the ClickableSpan over the label's text and requires exactly one. Clicking it must
     * start the web view activity with the label as its title and the given page URL.
     */
    private static void assertLinkOpens(LoginActivity activity, String label, String url) {
        TextView links = activity.findViewById(R.id.tv_terms_privacy_policy);
        Spanned text = (Spanned) links.getText();
        int at = text.toString().indexOf(label);
        ClickableSpan[] spans = text.getSpans(at, at + label.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(links);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(label, page.getStringExtra("com.belvira.phonestack.key.ACTIVITY_TITLE"));
        assertEquals(url, page.getStringExtra("com.belvira.phonestack.key.ACTIVITY_PAGE_URL"));
    }
}
