/*
 * Started with a group id, the service records the joined group and the lock start in default
 * shared preferences, then listens for the system's user-present broadcast and the local
 * group-stopped broadcast. An unlock sends a finish request and ends the lock only once the server
 * accepts it; a stop for this group ends it at once. Ending the lock stores the stop time,
 * announces updated records, opens the result screen and stops the service, whose onDestroy
 * unregisters both receivers. mIsLocked guards both receivers so that only the first ending acts.
 */
package com.belvira.phonestack.phonelock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.MainActivity;
import com.belvira.phonestack.ResultActivity;
import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PreferenceKey;
import com.belvira.phonestack.io.GroupInfoRequest;
import com.belvira.phonestack.util.AccountUtil;

/**
 * Keeps this phone's lock while its group is stacked. Unlocking the phone gives up, and the lock
 * ends when the server has taken that, or when the group is stopped by someone else; then the
 * result opens.
 */
public class PhoneLockService extends Service {
    private static final String LOG_TAG = PhoneLockService.class.getName();

    private String mGroupId;
    private boolean mIsLocked;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mGroupId = intent.getStringExtra(CommonKey.GROUP_ID);
        mIsLocked = true;

        // commit writes synchronously, so the preferences hold the group before any receiver or
        // screen reads them.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(PreferenceKey.JOINED_GROUP_ID, mGroupId)
                .putInt(PreferenceKey.JOINED_GROUP_PARTICIPANT_COUNT,
                        intent.getIntExtra(CommonKey.GROUP_PARTICIPANT_COUNT, 0))
                .putBoolean(PreferenceKey.IS_USER_HOST, intent.getBooleanExtra(CommonKey.IS_USER_HOST, false))
                .putBoolean(PreferenceKey.LOCK_STATE, mIsLocked)
                .putLong(PreferenceKey.LOCK_STARTED_TIME, System.currentTimeMillis())
                .commit();

        registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGroupStoppedReceiver,
                new IntentFilter(CommonAction.GROUP_STOPPED));

        // The service is not restarted after its process is killed; the preferences written above
        // persist either way.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are registered only in onStartCommand, which also sets mGroupId, so a service
        // that never got a start command skips unregistering.
        if (mGroupId != null) {
            unregisterReceiver(mUserPresentReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupStoppedReceiver);
        }
        super.onDestroy();
    }

    /**
     * Stores the stop, refreshes the records and opens the result through MainActivity, which goes
     * straight on to a running home.
     */
    private void stopLock() {
        // Cleared first so that a second unlock or stop broadcast arriving before stopSelf takes
        // effect is ignored.
        mIsLocked = false;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PreferenceKey.LOCK_STATE, mIsLocked)
                .putLong(PreferenceKey.LOCK_STOPPED_TIME, System.currentTimeMillis())
                .commit();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CommonAction.RECORD_UPDATED));

        Intent resultIntent = new Intent(getApplicationContext(), ResultActivity.class);
        resultIntent.putExtra(CommonKey.GROUP_ID, mGroupId);
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.putExtra(CommonKey.REDIRECT_TO, resultIntent);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);

        stopSelf();
    }

    /**
     * The phone was unlocked while stacked: this user gave up.
     */
    private BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsLocked) {
                return;
            }
            // Runs without the loading dialog that execute() shows. A failure is only logged: the
            // lock stays on, and the next unlock sends the request again.
            GroupInfoRequest.newFinishRequest(PhoneLockService.this, 1,
                    AccountUtil.getCurrentUser(PhoneLockService.this).googleId, mGroupId,
                    new FinishCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    stopLock();
                }

                @Override
                public void onError(ErrorReason reason) {
                    LogUtil.e(LOG_TAG, "Finish request failed: " + reason.message);
                }
            }).execute(false);
        }
    };

    /**
     * Someone else in this group gave up.
     */
    private BroadcastReceiver mGroupStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops for other groups are ignored.
            if (mIsLocked && mGroupId.equals(intent.getStringExtra(CommonKey.GROUP_ID))) {
                stopLock();
            }
        }
    };
}
