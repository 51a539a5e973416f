/*
 * Waiting room for a group before it starts. It takes the group info and whether the user is the
 * host from the intent, shows the group code as text and as a QR code, and lists the participants.
 * A local broadcast receiver, registered in onCreate and unregistered in onDestroy, adds newly
 * joined guests and reacts when the group starts. The host starts the group through a server
 * request from the start button; guests start when the started broadcast for their group arrives.
 * Both paths end in startLock, which launches the phone lock service and closes this screen.
 */
package com.belvira.phonestack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.commonlib.util.BarcodeUtil;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.phonestack.adapter.ParticipantListAdapter;
import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.io.GroupInfoRequest;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.phonelock.PhoneLockService;
import com.belvira.phonestack.util.AccountUtil;
import com.google.zxing.BarcodeFormat;

public class WaitActivity extends AdvancedActionBarActivity implements View.OnClickListener {

	private ImageView mIvQRCode;
	/**
	 * Backs the list shown by the adapter; the receiver changes its participantList in place and
	 * then hands it back to the adapter.
	 */
	private GroupInfo mGroupInfo;
	private boolean mIsUserHost;
	private ListView mLvParticipantList;
	private ParticipantListAdapter mParticipantListAdapter;
	private TextView mTvParticipantCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_wait);

		Intent intent = getIntent();
		mGroupInfo = (GroupInfo) intent.getParcelableExtra(CommonKey.GROUP_INFO);
		mIsUserHost = intent.getBooleanExtra(CommonKey.IS_USER_HOST, false);

		mIvQRCode = (ImageView) findViewById(R.id.iv_qrcode);

		// The QR bitmap is generated at the width and height declared in the layout for the image
		// view.
		int qrcodeWidth = mIvQRCode.getLayoutParams().width;
		int qrcodeHeight = mIvQRCode.getLayoutParams().height;
		int qrcodeBackgroundColor = Color.WHITE;
		int qrcodeForegroundColor = getResources().getColor(R.color.dark_gray);
		Bitmap qrcodeBitmap = BarcodeUtil.createBarcodeBitmap(mGroupInfo.groupCode, BarcodeFormat.QR_CODE, qrcodeWidth,
				qrcodeHeight, qrcodeBackgroundColor, qrcodeForegroundColor);
		// A null bitmap from the generator is reported with the network error toast; the code text
		// below is still shown.
		if (qrcodeBitmap != null) {
			mIvQRCode.setImageBitmap(qrcodeBitmap);
		} else {
			showNetworkErrorToast();
		}
		((TextView) findViewById(R.id.tv_group_code)).setText(mGroupInfo.groupCode);

		mLvParticipantList = (ListView) findViewById(R.id.lv_participant_list);
		mParticipantListAdapter = new ParticipantListAdapter(this);
		mParticipantListAdapter.addAll(mGroupInfo.participantList);
		mLvParticipantList.setAdapter(mParticipantListAdapter);

		mTvParticipantCount = (TextView) findViewById(R.id.tv_participant_count);
		mTvParticipantCount.setText(String.valueOf(mParticipantListAdapter.getCount()));

		// The host keeps the host footer and gets the start button; a guest keeps only the guest
		// footer and has no start action.
		if (mIsUserHost) {
			findViewById(R.id.layout_footer_guest).setVisibility(View.GONE);
			findViewById(R.id.btn_start).setOnClickListener(this);
		} else {
			findViewById(R.id.layout_footer_host).setVisibility(View.GONE);
		}

		registerBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only a BitmapDrawable holds the generated QR bitmap; if generation failed the view may
		// hold no drawable, and instanceof is false for null.
		if (mIvQRCode.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mIvQRCode.getDrawable()).getBitmap();
			if (bitmap != null)
				bitmap.recycle();
		}

		// Matches the registration in onCreate, so the receiver stops updating this activity once
		// it is destroyed.
		unregisterBroadcastReceiver();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	// Only the host may leave, and only while no one else has joined
	@Override
	public void onBackPressed() {
		// With the host alone the count is 1 and back works; at 2 or more, or for any guest, the
		// press is ignored.
		if (mIsUserHost && mParticipantListAdapter.getCount() < 2)
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			startClicked();
			break;

		default:
			break;
		}
	}

	private void startClicked() {
		GroupInfoRequest.newStartRequest(this, AccountUtil.getCurrentUser(this).googleId, mGroupInfo.groupId,
				new FinishCallback<Integer>() {

					@Override
					public void onSuccess(Integer result) {
						// The participant count returned by the server is unboxed here and passed
						// on to the lock service.
						int participantCount = result;
						startLock(participantCount);
					}

					@Override
					public void onError(FinishCallback.ErrorReason reason) {
						showNetworkErrorToast();
					}
				}).execute();
	}

	private void startLock(int participantCount) {
		Intent intent = new Intent(getApplicationContext(), PhoneLockService.class);
		intent.putExtra(CommonKey.GROUP_ID, mGroupInfo.groupId);
		intent.putExtra(CommonKey.GROUP_PARTICIPANT_COUNT, participantCount);
		intent.putExtra(CommonKey.IS_USER_HOST, mIsUserHost);
		startService(intent);
		// finish runs right after the service starts, so the waiting screen does not stay in the
		// back stack.
		finish();
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(CommonAction.GROUP_GUEST_JOINED);
		filter.addAction(CommonAction.GROUP_STARTED);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(mReceiver);
	}

	/**
	 * Created along with the activity instance, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CommonAction.GROUP_GUEST_JOINED.equals(action)) {
				String groupId = intent.getStringExtra(CommonKey.GROUP_ID);
				// Broadcasts for other groups are ignored; the match uses the group id carried in
				// the intent.
				if (mGroupInfo.groupId.equals(groupId)) {
					GroupInfo.Participant newParticipant = (GroupInfo.Participant) intent
							.getParcelableExtra(CommonKey.GROUP_PARTICIPANT);

					// Skip participants that are already listed
					boolean isExist = false;
					for (GroupInfo.Participant participant : mGroupInfo.participantList) {
						// Matching is by Google id, so a repeated join broadcast for someone
						// already listed changes nothing.
						if (participant.googleId.equals(newParticipant.googleId)) {
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						// A new guest goes to the head of the list, so the latest joiner is shown
						// first; the count label then follows the adapter.
						mGroupInfo.participantList.add(0, newParticipant);
						mParticipantListAdapter.setData(mGroupInfo.participantList);
						mTvParticipantCount.setText(String.valueOf(mParticipantListAdapter.getCount()));
					}
				}
			} else if (CommonAction.GROUP_STARTED.equals(action)) {
				String groupId = intent.getStringExtra(CommonKey.GROUP_ID);
				if (mGroupInfo.groupId.equals(groupId)) {
					// A missing count extra defaults to 0, which is passed on to the lock service
					// unchanged.
					int participantCount = intent.getIntExtra(CommonKey.GROUP_PARTICIPANT_COUNT, 0);
					startLock(participantCount);
				}
			}

		}
	};

}
