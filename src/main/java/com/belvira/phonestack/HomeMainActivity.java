/*
 * Home screen for the signed-in user: it shows their photo and name, fetches a records summary,
 * and offers entry points to history, a share-based invite, creating a group and joining one.
 * Creating posts a request and, on success, opens WaitActivity as host with the current user added
 * to the returned participant list. The create and join buttons start disabled until the push key
 * update finishes. A local broadcast receiver, registered in onCreate and removed in onDestroy,
 * re-enables them and reloads the records when they change. An intent stored under
 * CommonKey.REDIRECT_TO is started on first creation and on each later intent.
 */
package com.belvira.phonestack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.commonlib.advancedui.AdvancedImageView;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.io.GroupInfoRequest;
import com.belvira.phonestack.io.UserInfoRequest;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.model.UserInfo;
import com.belvira.phonestack.util.AccountUtil;

import java.util.Locale;

public class HomeMainActivity extends AdvancedActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_main);

        // set user information
        AdvancedImageView ivPhoto = (AdvancedImageView) findViewById(R.id.iv_photo);
        // The view's declared layout width is used as the pixel size of the requested photo URL.
        int photoSizePx = ivPhoto.getLayoutParams().width;
        ivPhoto.setImageUrl(AccountUtil.getCurrentUser(this).getSizedPhotoUrl(photoSizePx),
                getImageLoader());

        ((TextView) findViewById(R.id.tv_name)).setText(AccountUtil.getCurrentUser(this).name);

        // get views
        ViewGroup layoutRecords = (ViewGroup) findViewById(R.id.layout_records);
        Button btnInviteFriends = (Button) findViewById(R.id.btn_invite_friends);
        Button btnCreate = (Button) findViewById(R.id.btn_create);
        Button btnJoin = (Button) findViewById(R.id.btn_join);

        // set click listeners
        layoutRecords.setOnClickListener(this);
        btnInviteFriends.setOnClickListener(this);
        btnCreate.setOnClickListener(this);
        btnJoin.setOnClickListener(this);

        // Registering before the push key check below means a completion broadcast sent after that
        // check still reaches the receiver and enables the buttons.
        registerBroadcastReceiver();

        // disable buttons if push key is not updated
        if (!GCMIntentService.isPushKeyUpdateCompleted()) {
            btnCreate.setEnabled(false);
            btnJoin.setEnabled(false);
        }

        requestRecords();

        // A non-null state means the activity is being recreated, so the redirect was already
        // started once and is not replayed.
        if (savedInstanceState == null) {
            startRedirectActivity(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an existing instance are checked for a redirect as well.
        startRedirectActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stays active while the activity
        // is stopped and records refresh even then.
        unregisterBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.layout_records:
                recordsClicked();
                break;
            case R.id.btn_invite_friends:
                inviteFriendsClicked();
                break;
            case R.id.btn_create:
                createClicked();
                break;
            case R.id.btn_join:
                joinClicked();
                break;
        }
    }

    private void recordsClicked() {
        // start history activity
        Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
        startActivity(intent);
    }

    private void inviteFriendsClicked() {
        // The shortened store link is passed as the format argument of the invite message.
        String shareText = getString(R.string.message_invite_friends,
                getString(R.string.url_phonestack_in_google_play_web_shortened));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    private void createClicked() {
        GroupInfoRequest.newCreateRequest(this, AccountUtil.getCurrentUser(this).googleId,
                new FinishCallback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo result) {
                logi("groupId=" + result.groupId);
                logi("groupCode=" + result.groupCode);

                // add this user to participant list
                UserInfo currentUser = AccountUtil.getCurrentUser(getThis());
                // The user is appended on the client, so the participant list handed to
                // WaitActivity includes the host; putting GroupInfo in the intent requires it to
                // be Serializable or Parcelable.
                GroupInfo.Participant participant = new GroupInfo.Participant();
                participant.googleId = currentUser.googleId;
                participant.name = currentUser.name;
                participant.photoUrl = currentUser.photoUrl;
                result.participantList.add(participant);

                // start wait activity
                Intent intent = new Intent(getApplicationContext(), WaitActivity.class);
                intent.putExtra(CommonKey.GROUP_INFO, result);
                // true marks this user as the group's host; JoinActivity passes false.
                intent.putExtra(CommonKey.IS_USER_HOST, true);
                startActivity(intent);
            }

            @Override
            public void onError(ErrorReason reason) {
                showNetworkErrorToast();
            }
        }).execute();
    }

    private void joinClicked() {
        // start join activity
        Intent intent = new Intent(getApplicationContext(), JoinActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the screen that MainActivity or LoginActivity handed on, such as a finished group's
     * result.
     */
    private void startRedirectActivity(Intent intent) {
        // The extra holds a complete Intent; when it is absent nothing is started.
        Intent redirectIntent = intent.getParcelableExtra(CommonKey.REDIRECT_TO);
        if (redirectIntent != null) {
            startActivity(redirectIntent);
        }
    }

    private void requestRecords() {
        UserInfoRequest.newRecordsRequest(this, AccountUtil.getCurrentUser(this).googleId,
                new FinishCallback<UserInfoRequest.RecordsResult>() {
            @Override
            public void onSuccess(UserInfoRequest.RecordsResult result) {
                // total saving time
                int totalDay = (int) (result.totalSavingTime / 1000 / 60 / 60 / 24);
                int totalHour = (int) (result.totalSavingTime / 1000 / 60 / 60) % 24;
                int totalMin = (int) (result.totalSavingTime / 1000 / 60) % 60;
                // Totals are in milliseconds and seconds are dropped: 93,780,000 ms is 1 day, 2 h
                // and 3 min, shown as "01D 02H 03M".
                String totalSavingTime = String.format(Locale.US, "%02dD %02dH %02dM",
                        totalDay, totalHour, totalMin);
                ((TextView) findViewById(R.id.tv_total_saving_time)).setText(totalSavingTime);

                // best record
                int bestHour = (int) (result.bestRecord / 1000 / 60 / 60);
                int bestMin = (int) (result.bestRecord / 1000 / 60) % 60;
                int bestSec = (int) (result.bestRecord / 1000) % 60;
                // Hours are not wrapped at 24 here, so 90,000,000 ms prints "25:00:00".
                String bestRecord = String.format(Locale.US, "%02d:%02d:%02d",
                        bestHour, bestMin, bestSec);
                ((TextView) findViewById(R.id.tv_best_record)).setText(bestRecord);

                // win/lose count
                ((TextView) findViewById(R.id.tv_win_count)).setText(String
                        .valueOf(result.winCount));
                ((TextView) findViewById(R.id.tv_lose_count)).setText(String
                        .valueOf(result.loseCount));
            }

            @Override
            public void onError(ErrorReason reason) {
                // On failure the summary fields keep whatever they showed before.
                showNetworkErrorToast();
            }
        }).execute();
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonAction.PUSH_KEY_UPDATE_COMPLETED);
        filter.addAction(CommonAction.RECORD_UPDATED);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mReceiver);
    }

    /**
     * Initialised with the instance, so the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // push key update completed
            // enable buttons - create, join
            if (CommonAction.PUSH_KEY_UPDATE_COMPLETED.equals(action)) {
                // The buttons are looked up again because onCreate kept them only in local
                // variables.
                findViewById(R.id.btn_create).setEnabled(true);
                findViewById(R.id.btn_join).setEnabled(true);
            }
            // record updated
            // update records
            else if (CommonAction.RECORD_UPDATED.equals(action)) {
                // Each RECORD_UPDATED broadcast sends a fresh records request, whose callback
                // rewrites all four summary fields.
                requestRecords();
            }
        }
    };
}
