/*
 * Backoff task that waits the same number of milliseconds before every retry, whatever the retry
 * count.
 */
package com.belvira.commonlib.util.backofftask;

import android.content.Context;

public class ConstantBackoffTask extends BackoffTask {
    private int mConstantBackoffDelayMsec;

    public ConstantBackoffTask(Context context, BackoffWorker backoffWorker, int constantBackoffDelayMsec,
            int retryLimit, RetryLimitExceedListener retryLimitExceededListener) {
        super(context, backoffWorker, retryLimit, retryLimitExceededListener);
        mConstantBackoffDelayMsec = constantBackoffDelayMsec;
    }

    public ConstantBackoffTask(Context context, AsyncBackoffWorker asyncBackoffWorker,
            int constantBackoffDelayMsec, int retryLimit, RetryLimitExceedListener retryLimitExceededListener) {
        super(context, asyncBackoffWorker, retryLimit, retryLimitExceededListener);
        mConstantBackoffDelayMsec = constantBackoffDelayMsec;
    }

    /**
     * With a delay of 5000 ms, retries 1, 2 and 3 are each posted 5000 ms after the scheduleNext
     * call that triggered them.
     */
    @Override
    public long getNextRetryDelay(int retryCount) {
        return mConstantBackoffDelayMsec;
    }
}
