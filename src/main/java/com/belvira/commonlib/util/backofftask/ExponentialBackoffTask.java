/*
 * Backoff task whose delay doubles with each retry, starting from the initial delay given to
 * either constructor.
 */
package com.belvira.commonlib.util.backofftask;

import android.content.Context;

public class ExponentialBackoffTask extends BackoffTask {
    private int mInitialBackoffDelayMillis;

    public ExponentialBackoffTask(Context context, BackoffWorker backoffWorker, int initialBackoffDelayMsec,
            int retryLimit, RetryLimitExceedListener retryLimitExceededListener) {
        super(context, backoffWorker, retryLimit, retryLimitExceededListener);
        mInitialBackoffDelayMillis = initialBackoffDelayMsec;
    }

    public ExponentialBackoffTask(Context context, AsyncBackoffWorker asyncBackoffWorker,
            int initialBackoffDelayMsec, int retryLimit, RetryLimitExceedListener retryLimitExceededListener) {
        super(context, asyncBackoffWorker, retryLimit, retryLimitExceededListener);
        mInitialBackoffDelayMillis = initialBackoffDelayMsec;
    }

    /**
     * retryCount is 1 on the first retry, so the shift is 0 then. With 10000 ms, retries 1, 2 and
     * 3 wait 10000, 20000 and 40000 ms, and retry 8 waits 1280000 ms.
     */
    @Override
    protected long getNextRetryDelay(int retryCount) {
        return mInitialBackoffDelayMillis << (retryCount - 1);
    }
}
