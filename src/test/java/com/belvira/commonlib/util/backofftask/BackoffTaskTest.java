/*
 * Checks the delays and limits of the two backoff task variants on Robolectric's paused main
 * looper. Each test's worker counts its runs in mRuns and reports success once a chosen run is
 * reached; the limit callback counts into mExceeded. After each run the test reads how far ahead
 * the next main-looper task is scheduled and advances the clock by exactly that much, so every
 * retry delay is checked in order.
 */
package com.belvira.commonlib.util.backofftask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** Retry delays and the retry limit of the backoff tasks. */
@RunWith(RobolectricTestRunner.class)
public class BackoffTaskTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());
    private final int[] mRuns = new int[1];
    private final int[] mExceeded = new int[1];

    @Before
    public void setUp() {
        // The inline executor runs the AsyncTask's background work on the calling thread, so only
        // the looper decides when retries happen.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private BackoffTask.BackoffWorker failUntil(int run) {
        // The worker succeeds from run number `run` onward; 99 is never reached in these tests, so
        // that worker always fails.
        return context -> ++mRuns[0] >= run;
    }

    private void expectRetryAfter(long delayMillis) {
        mLooper.idle();
        // The gap between the next scheduled task and the current uptime is the retry delay just
        // chosen.
        assertEquals(delayMillis, mLooper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        mLooper.idleFor(Duration.ofMillis(delayMillis));
    }

    private void expectEnd(int runs, int exceeded) {
        mLooper.idle();
        assertEquals(runs, mRuns[0]);
        assertEquals(exceeded, mExceeded[0]);
        // A zero next-task time means nothing else is queued, so no further retry will come.
        assertEquals(Duration.ZERO, mLooper.getNextScheduledTaskTime());
    }

    @Test
    public void exponentialDoublesUntilTheLimitThenNotifies() {
        // Base delay 1000 ms with a limit of 3: retries after 1000, 2000 and 4000 ms give four
        // runs in all, then the limit callback fires once.
        new ExponentialBackoffTask(mContext, failUntil(99), 1000, 3, () -> mExceeded[0]++).execute();
        expectRetryAfter(1000);
        expectRetryAfter(2000);
        expectRetryAfter(4000);
        expectEnd(4, 1);
    }

    @Test
    public void constantKeepsItsDelayAndStopsOnSuccess() {
        // The third run succeeds, so two retries of 500 ms each are all that happen and the limit
        // callback never fires.
        new ConstantBackoffTask(mContext, failUntil(3), 500, 5, () -> mExceeded[0]++).execute();
        expectRetryAfter(500);
        expectRetryAfter(500);
        expectEnd(3, 0);
    }
}
