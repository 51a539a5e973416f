/*
 * Shows the outcome of a finished group. On creation it requests the group's final result by the
 * id passed in the intent. The success callback fills in the elapsed time, a win or lose label for
 * the current user and the participant list, then reveals the hidden result layout. A failed
 * request offers a retry dialog that sends the same request again. The share button draws the
 * result layout into a PNG in the file cache and sends it, with a text summary, through a send
 * intent; it reads the group info that the success callback stored.
 */
package com.belvira.phonestack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.commonlib.advancedui.AdvancedImageView;
import com.belvira.commonlib.util.FileCache;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.phonestack.adapter.ParticipantListAdapter;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.io.GroupInfoRequest;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.util.AccountUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ResultActivity extends AdvancedActionBarActivity implements View.OnClickListener {

	/**
	 * Set only by the success callback of the result request; the share path reads its elapsed
	 * time and participant list.
	 */
	private GroupInfo mGroupInfo;
	private ListView mLvParticipantList;
	private ParticipantListAdapter mParticipantListAdapter;
	private TextView mTvParticipantCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_result);

		String groupId = getIntent().getStringExtra(CommonKey.GROUP_ID);

		AdvancedImageView ivPhoto = (AdvancedImageView) findViewById(R.id.iv_photo);
		// The width declared in the layout for the image view is used as the pixel size for the
		// sized photo URL.
		int photoSizePx = ivPhoto.getLayoutParams().width;
		ivPhoto.setImageUrl(AccountUtil.getCurrentUser(this).getSizedPhotoUrl(photoSizePx), getImageLoader());

		mLvParticipantList = (ListView) findViewById(R.id.lv_participant_list);
		mParticipantListAdapter = new ParticipantListAdapter(this, true);
		mLvParticipantList.setAdapter(mParticipantListAdapter);
		mTvParticipantCount = (TextView) findViewById(R.id.tv_participant_count);
		mTvParticipantCount.setText(String.valueOf(mParticipantListAdapter.getCount()));
		findViewById(R.id.btn_share).setOnClickListener(this);
		// Hidden until the result has been loaded
		findViewById(R.id.layout_ground).setVisibility(View.INVISIBLE);

		// The callbacks capture the group id, so a retry from the error dialog asks for the same
		// group.
		requestFinishResult(groupId);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share:
			shareClicked();
			break;

		default:
			break;
		}
	}

	private void requestFinishResult(final String groupId) {
		GroupInfoRequest.newFinishResultRequest(this, groupId, new FinishCallback<GroupInfo>() {

			@Override
			public void onSuccess(GroupInfo result) {
				mGroupInfo = result;

				// elapsedTime is treated as milliseconds. For 3,725,000 the hours are 1, the
				// minutes 62 % 60 = 2 and the seconds 3725 % 60 = 5, shown as 01:02:05. Hours are
				// not wrapped, so long games show more than 24.
				int hour = (int) (mGroupInfo.elapsedTime / 1000 / 60 / 60);
				int min = (int) (mGroupInfo.elapsedTime / 1000 / 60) % 60;
				int sec = (int) (mGroupInfo.elapsedTime / 1000) % 60;
				String formattedTime = String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
				((TextView) findViewById(R.id.tv_elapsed_time)).setText(formattedTime);

				// Stays false when the current user's id is not in the list, so such a user sees
				// the lose label.
				boolean isWinner = false;
				String myGoogleId = AccountUtil.getCurrentUser(getThis()).googleId;
				for (GroupInfo.Participant participant : mGroupInfo.participantList) {
					// The first participant whose Google id matches decides the label; any later
					// match is not checked.
					if (myGoogleId.equals(participant.googleId)) {
						isWinner = participant.isWinner;
						break;
					}
				}
				TextView tvResult = (TextView) findViewById(R.id.tv_result);
				if (isWinner) {
					tvResult.setText(R.string.label_win);
					tvResult.setTextColor(getResources().getColor(R.color.primary));
				} else {
					tvResult.setText(R.string.label_lose);
					tvResult.setTextColor(getResources().getColor(R.color.gray));
				}

				// Participants are added to the adapter only here; the count label and the hidden
				// result layout are updated right after.
				mParticipantListAdapter.addAll(mGroupInfo.participantList);
				mTvParticipantCount.setText(String.valueOf(mParticipantListAdapter.getCount()));
				findViewById(R.id.layout_ground).setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(FinishCallback.ErrorReason reason) {
				// The dialog cannot be dismissed with back. OK calls requestFinishResult again
				// with the same id, so the retry can repeat. Cancel leaves the result layout
				// invisible.
				AlertDialog.Builder builder = new AlertDialog.Builder(getThis());
				builder.setMessage(R.string.message_network_error_retry).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestFinishResult(groupId);
							}
						}).setNegativeButton(R.string.button_cancel, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}).execute();
	}

	private void shareClicked() {
		// Render the result layout into a bitmap to share as an image
		ViewGroup layoutForShare = (ViewGroup) findViewById(R.id.layout_for_share);
		// The bitmap takes the layout's current measured size, so the layout must already have
		// been laid out; ARGB_8888 keeps the alpha channel.
		Bitmap bitmap = Bitmap
				.createBitmap(layoutForShare.getWidth(), layoutForShare.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		layoutForShare.draw(canvas);

		FileCache fileCache = new FileCache(this);
		// A fixed file name means each share overwrites the previous image.
		File shareImageFile = fileCache.getFileByFilename("phonestack_result.png");
		FileOutputStream fos = null;
		boolean result = false;
		try {
			fos = new FileOutputStream(shareImageFile);
			// result becomes true only when compress reports success; a file that cannot be opened
			// leaves it false and leads to the error toast.
			result = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
		} catch (FileNotFoundException e) {
			loge(e);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
			// Recycled in the finally block whether or not the write succeeded, because the bitmap
			// is not used again after this point.
			bitmap.recycle();
		}

		if (!result) {
			showToast(R.string.message_image_process_error, Toast.LENGTH_SHORT);
		} else {
			Uri shareImageUri = Uri.fromFile(shareImageFile);

			// Whole minutes are truncated: 3,725,000 ms gives 62.
			int elapsedMinutes = (int) (mGroupInfo.elapsedTime / 1000 / 60);
			int participantCount = mGroupInfo.participantList.size();
			String downloadURL = getString(R.string.url_phonestack_in_google_play_web_shortened);
			String shareText = getString(R.string.message_share_result, elapsedMinutes, participantCount, downloadURL);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// Starts the receiving app in a new task.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.setType("image/png");
			shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
		}

	}

}
