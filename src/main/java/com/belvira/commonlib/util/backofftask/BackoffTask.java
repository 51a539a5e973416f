/*
 * Runs a worker on a background AsyncTask and retries it after delays chosen by a subclass, up to
 * a retry limit. A BackoffWorker reports success by returning true. On false, onPostExecute on the
 * main thread calls scheduleNext, which counts the retry, asks getNextRetryDelay for the wait and
 * posts execute again. An AsyncBackoffWorker returns nothing, so its retries happen only when
 * outside code calls scheduleNext. The retry count is shared by all attempts and is never reset.
 */
package com.belvira.commonlib.util.backofftask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public abstract class BackoffTask {
    private static final String TAG = BackoffTask.class.getName();

    private BackoffWorker mBackoffWorker;
    private AsyncBackoffWorker mAsyncBackoffWorker;
    private Context mContext;
    /**
     * Zero means no limit. Otherwise a limit of 3 allows the first run plus 3 retries, because the
     * count reaches 4 only on the fourth failure.
     */
    private int mRetryLimit;
    private RetryLimitExceedListener mRetryLimitExceedListener;
    private int mRetryCount;

    public BackoffTask(Context context, BackoffWorker backoffWorker, int retryCountLimit,
            RetryLimitExceedListener retryLimitExceededListener) {
        mContext = context;
        mBackoffWorker = backoffWorker;
        mRetryLimit = retryCountLimit;
        mRetryLimitExceedListener = retryLimitExceededListener;
        mRetryCount = 0;
    }

    public BackoffTask(Context context, AsyncBackoffWorker asyncBackoffWorker,
            int retryCountLimit, RetryLimitExceedListener retryLimitExceededListener) {
        mContext = context;
        mAsyncBackoffWorker = asyncBackoffWorker;
        mRetryLimit = retryCountLimit;
        mRetryLimitExceedListener = retryLimitExceededListener;
        mRetryCount = 0;
    }

    /**
     * Each constructor sets exactly one worker kind, so at most one branch runs.
     */
    public void execute() {
        if (mBackoffWorker != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return mBackoffWorker.doWork(mContext);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        Log.i(TAG, "Backoff finished");
                    }
                    else {
                        scheduleNext();
                    }
                }
            }.execute();
        }
        else if (mAsyncBackoffWorker != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mAsyncBackoffWorker.doAsyncWork(mContext);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Synchronized so that concurrent callers each count once. Every call after the limit
     * increments the count again and fires the listener again.
     */
    public synchronized void scheduleNext() {
        mRetryCount++;
        if (mRetryLimit != 0 && mRetryCount > mRetryLimit) {
            Log.d(TAG, "Backoff retry limit exceeded");
            if (mRetryLimitExceedListener != null) {
                mRetryLimitExceedListener.onRetryLimitExceed();
            }
            return;
        }
        long nextRetryDelay = getNextRetryDelay(mRetryCount);
        Log.d(TAG, "Retrying backoff...");
        Log.d(TAG, "Retry count=" + mRetryCount + ", next delay(msec)=" + nextRetryDelay);
        // Posting to the context's main looper makes each retry call execute from the main thread,
        // where AsyncTask is started.
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }, nextRetryDelay);
    }

    protected abstract long getNextRetryDelay(int retryCount);

    public interface BackoffWorker {
        public boolean doWork(Context context);
    }

    public interface AsyncBackoffWorker {
        public void doAsyncWork(Context context);
    }

    public interface RetryLimitExceedListener {
        public void onRetryLimitExceed();
    }
}
