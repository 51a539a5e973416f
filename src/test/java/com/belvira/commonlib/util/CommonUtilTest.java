/*
 * Checks the behaviour of several shared helpers through their public results, each test running
 * on one Robolectric activity. The relative-time test pins the clock to noon on 15 June 2024 and
 * reads the text for offsets on both sides of each unit boundary. The loading-dialog test shows
 * that overlapping show calls share one dialog until every caller dismisses, and that a cancel
 * reaches all registered listeners. The remaining tests drive two animators to completion on the
 * paused main looper, then check the string parsers and the subset check on small inputs.
 */
package com.belvira.commonlib.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/** DateUtil, DialogUtil.LoadingDialogManager, AnimatorUtil, StringUtil and CollectionUtil. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    /**
     * A fully set-up activity gives the helpers a real context, dialog window and content view.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Formats a time that lies deltaMillis away from now, so negative deltas read as the past and
     * positive ones as the future.
     */
    private String relative(long now, long deltaMillis) {
        return DateUtil.getRelativeTimeSpanString(mActivity, now + deltaMillis, now);
    }

    @Test
    public void relativeTimeSpanCountsUnitsAndCalendarDays() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so now is exactly 12:00:00.000 and every
        // boundary below is exact.
        calendar.clear();
        calendar.set(2024, Calendar.JUNE, 15, 12, 0);
        long now = calendar.getTimeInMillis();
        long minute = 60_000L;
        long hour = 60 * minute;
        // 59 seconds is under a minute, so no unit is counted yet.
        assertEquals("just now", relative(now, -59_000));
        assertEquals("1 minute ago", relative(now, -minute));
        // 59 min 59 s still rounds down to 59 minutes rather than up to an hour.
        assertEquals("59 minutes ago", relative(now, -59 * minute - 59_000));
        assertEquals("3 hours ago", relative(now, -3 * hour));
        // 25 hours before noon on 15 June is 11:00 on 14 June, one calendar day back.
        assertEquals("yesterday", relative(now, -25 * hour));
        // 47 hours back is 13:00 on 13 June: two calendar days back, although less than two full
        // days have passed.
        assertEquals("2 days ago", relative(now, -47 * hour));
        assertEquals("7 days ago", relative(now, -7 * 24 * hour));
        // Eight days back falls past the seven-day relative range, so the plain date is expected
        // instead.
        assertEquals("Jun 7, 2024", relative(now, -8 * 24 * hour));
        assertEquals("in 2 hours", relative(now, 2 * hour));
    }

    @Test
    public void loadingDialogManagerSharesOneDialogUntilTheLastDismissOrACancel() {
        DialogUtil.LoadingDialogManager manager = new DialogUtil.LoadingDialogManager(mActivity);
        int[] cancels = new int[2];
        DialogInterface.OnCancelListener first = dialog -> cancels[0]++;
        DialogInterface.OnCancelListener second = dialog -> cancels[1]++;
        manager.show(first);
        manager.show(second);
        // The second show must reuse the first dialog, so only one dialog has been shown so far.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        manager.dismiss(first);
        // One caller is still registered, so the first dismiss must leave the dialog up.
        assertTrue(dialog.isShowing());
        manager.dismiss(second);
        assertFalse(dialog.isShowing());

        manager.show(first);
        manager.show(second);
        dialog = ShadowDialog.getLatestDialog();
        // A cancel ends the shared dialog for every caller at once, unlike dismiss.
        dialog.cancel();
        // Dialog delivers its cancel callback through a posted message, so the looper must run
        // before the counters change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancels[0]);
        assertEquals(1, cancels[1]);
        manager.dismiss(first);
        manager.show(null);
        // The earlier dialogs are closed, so show(null) opens a third one even without a listener.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void heightAndAlphaAnimatorsReachTheirEndValues() {
        FrameLayout parent = new FrameLayout(mActivity);
        View view = new View(mActivity);
        // Height 0 in the layout params is the animators' starting point; setContentView attaches
        // the view so layout applies the new height.
        parent.addView(view, new FrameLayout.LayoutParams(10, 0));
        mActivity.setContentView(parent);
        AnimatorUtil.newHeightAnimator(view, 0, 80, 300).start();
        AnimatorUtil.newAlphaAnimator(view, 0, 1, 300).start();
        // The alpha animator applies its start value at once, before any frame has run.
        assertEquals(0f, view.getAlpha(), 0f);
        // Advancing 500 ms passes the 300 ms duration, so both animators have reached their end
        // values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(80, view.getHeight());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void stringAndCollectionHelpers() {
        assertEquals("123", StringUtil.getNumberOnlyString("a1-2b3"));
        // Only ASCII letters and digits remain; the accented letter is dropped along with the
        // punctuation.
        assertEquals("a1B2", StringUtil.getAlphaNumOnlyString("a-1 B_2!é"));
        // Entries are split on '|' and keys on '='.
        HashMap<String, String> entries = StringUtil.parseTypeValueEntries("a=1|b|c=x=y");
        assertEquals(3, entries.size());
        assertEquals("1", entries.get("a"));
        assertTrue(entries.containsKey("b"));
        // A bare key with no '=' is still stored, mapped to null.
        assertNull(entries.get("b"));
        // With two '=' only the text between the first and second is kept as the value.
        assertEquals("x", entries.get("c"));
        // Duplicates on the left need only one match, and order does not matter.
        assertTrue(CollectionUtil.isSubsetOf(Arrays.asList(1, 2, 2), Arrays.asList(3, 2, 1)));
        assertTrue(CollectionUtil.isSubsetOf(Collections.<Integer>emptyList(), Arrays.asList(1)));
        assertFalse(CollectionUtil.isSubsetOf(Arrays.asList(1, 4), Arrays.asList(1, 2)));
    }
}
