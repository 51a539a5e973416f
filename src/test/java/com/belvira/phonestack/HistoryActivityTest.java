/*
 * Checks the history screen against the stub game server, limited to the current month and the two
 * before it, in GMT+9. The test first plays one game through server calls: one member joins,
 * another signs in and makes a group, the first joins it by QR code, and after 125.5 s on the
 * server's clock the group is stopped. It then opens the activity and steps backwards and forwards
 * through the months, checking the row contents, the month labels, which arrow buttons are visible
 * and when the empty view shows. Each click waits until the loading dialog closes before the
 * screen is read.
 */
package com.belvira.phonestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.phonestack.stubserver.PhoneStackServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The history of the last 3 months (GMT+9): this month's lost game, the month labels, their limits and the empty view. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Shifts a copy of the month by delta and formats it in US English in the calendar's own time
     * zone, so labels match what the screen computes for GMT+9.
     */
    private static String month(Calendar month, int delta, String pattern) {
        Calendar shown = (Calendar) month.clone();
        shown.add(Calendar.MONTH, delta);
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(shown.getTimeZone());
        return format.format(shown.getTime());
    }

    /**
     * The title shows the full month and year, and each arrow button shows the short name of the
     * month it leads to.
     */
    private static void assertMonth(HistoryActivity activity, Calendar month, int previous, int next) {
        View root = activity.getWindow().getDecorView();
        assertEquals(month(month, 0, "MMMM yyyy"), text(root, R.id.tv_current_month));
        assertEquals(month(month, -1, "MMM"), text(root, R.id.btn_previous));
        assertEquals(month(month, 1, "MMM"), text(root, R.id.btn_next));
        assertEquals(previous, root.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(next, root.findViewById(R.id.btn_next).getVisibility());
    }

    private static void click(HistoryActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click reloads that month's history, which is done once the loading dialog has
        // closed.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browsesThreeMonths() throws Exception {
        PhoneStackServer server = PhoneStackServer.start();
        // reset clears the stub server's data, so the played game is the only history.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Member 202 is registered first so it can later join the group by its code.
        TestSupport.call(app, "app_link/member/joinProc.as", "mem_id", "202", "nm", "Gina");
        TestSupport.signIn(app, "101", "Hank");
        String made = TestSupport.call(app, "app_link/make/makeProc.as", "mem_id", "101");
        String code = new JSONObject(made).getJSONArray("resultData").getJSONObject(0).getString("qr_cd");
        TestSupport.call(app, "app_link/make/joinProc.as", "mem_id", "202", "qr_cd", code);
        TestSupport.call(app, "app_link/make/startProc.as", "mem_id", "101", "tmr_grp_no", "1");
        // Advancing the server's clock by 125,500 ms makes the game last 2 min 5.5 s.
        server.advanceClock(125_500);
        TestSupport.call(app, "app_link/make/stopProc.as", "mem_id", "101", "tmr_grp_no", "1", "p_gbn", "G");

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_history);
        View noData = activity.findViewById(R.id.tv_no_data);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // 125.5 s is shown as 00:02:05, the half second dropped.
        assertEquals("00:02:05", text(row, R.id.tv_elapsed_time));
        // Both members took part, so the count is 2.
        assertEquals("2", text(row, R.id.tv_participant_count));
        assertEquals("Lose", text(row, R.id.tv_result));
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("GMT+0900"), Locale.US);
        // The current month is the newest one, so its next button is hidden.
        assertMonth(activity, month, View.VISIBLE, View.INVISIBLE);

        click(activity, R.id.btn_previous);
        month.add(Calendar.MONTH, -1);
        assertMonth(activity, month, View.VISIBLE, View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertSame(noData, list.getEmptyView());
        // The month before has no games, so the list is empty and its empty view is visible.
        assertEquals(View.VISIBLE, noData.getVisibility());

        click(activity, R.id.btn_previous);
        month.add(Calendar.MONTH, -1);
        // Two months back is the oldest month allowed, so its previous button is hidden.
        assertMonth(activity, month, View.INVISIBLE, View.VISIBLE);

        click(activity, R.id.btn_next);
        click(activity, R.id.btn_next);
        month.add(Calendar.MONTH, 2);
        assertMonth(activity, month, View.VISIBLE, View.INVISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        // Back in the current month the game row returns and the empty view is hidden again.
        assertEquals(View.GONE, noData.getVisibility());
    }
}
