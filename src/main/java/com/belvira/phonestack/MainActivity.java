/*
 * Runs the splash screen that checks whether the app version is still allowed, then hands off to
 * LoginActivity. When the home screen is already running and a redirect intent came in, it
 * forwards that intent to home and skips the check. Otherwise it waits one second, fetches the
 * latest version from the server, and either shows a non-cancelable update dialog or opens
 * LoginActivity carrying the redirect intent.
 */
package com.belvira.phonestack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.belvira.commonlib.advancedui.AdvancedActivity;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.StringUtil;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.io.SettingInfoRequest;
import com.belvira.phonestack.util.ActivityUtil;

import java.math.BigInteger;

public class MainActivity extends AdvancedActivity {

    private static final int SPLASH_DELAY_MILLIS = 1000;
    
    private Intent mRedirectIntent;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		if(intent != null) {
			mRedirectIntent = intent.getParcelableExtra(CommonKey.REDIRECT_TO);
			
			if(ActivityUtil.isHomeAlreadyRunning(this) && mRedirectIntent != null) {
				ActivityUtil.moveToHome(this, mRedirectIntent);
		    	finish();
		    	return;
			}
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The activity may have finished during the delay, for example after Back, and
				// then no request is sent.
				if(isFinishing()) return;
				requestVersion();
			}
		}, SPLASH_DELAY_MILLIS);
	}
	
	private void requestVersion() {
		final String currentVersion = PhoneStackConfig.getVersion(this, false);
		// A version that cannot be read is treated like a network failure and ends the splash
		// screen.
		if(currentVersion == null) {
			showNetworkErrorToast();
			finish();
			return;
		}
		SettingInfoRequest.newVersionRequest(this, currentVersion, new FinishCallback<SettingInfoRequest.VersionResult>() {
			@Override
			public void onSuccess(SettingInfoRequest.VersionResult result) {
				logi("current version=" + PhoneStackConfig.getVersion(getThis(), true));
				logi("newest version=" + result.latestVersion);
				logi("forced update=" + result.isForcedUpdateNeeded);
				// Versions compare part by part as numbers. The dialog appears only when the latest
				// version is newer than the current one and the server demands an update. Otherwise
				// login continues.
				if(compareVersions(result.latestVersion, currentVersion) > 0 && result.isForcedUpdateNeeded) {
					logw("Must be updated");
					showVersionAlert(currentVersion, result.latestVersion);
				} else {
					moveNext();
				}
			}
			@Override
			public void onError(FinishCallback.ErrorReason errorReason) {
				showNetworkErrorToast();
				finish();
			}
			@Override
			public void onCancel() {
				finish();
			}
		}).execute();
	}
	
	/**
	 * Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9. A missing or
	 * digitless part counts as 0.
	 */
	private static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		// Runs over the longer list, and a missing part counts as 0. For example, "2.0" against
		// "2" compares 2 with 2 and then 0 with 0, which gives 0.
		for(int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int diff = getVersionPart(parts1, i).compareTo(getVersionPart(parts2, i));
			if(diff != 0) return diff;
		}
		return 0;
	}
	
	private static BigInteger getVersionPart(String[] parts, int index) {
		String digits = (index < parts.length) ? StringUtil.getNumberOnlyString(parts[index]) : "";
		// BigInteger parses a digit run of any length without overflow.
		return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
	}
	
	private void showVersionAlert(String currentVersion, String latestVersion) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_dialog_update_available, latestVersion))
    		   .setMessage(getString(R.string.message_update_newer_version, currentVersion))
               .setCancelable(false)
    		   .setPositiveButton(R.string.button_update_now, new DialogInterface.OnClickListener() {
    		       public void onClick(DialogInterface dialog, int id) {
        				Uri uri = Uri.parse(getString(R.string.url_phonestack_in_google_play_app));
        				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        				startActivity(intent);
        				// Ends the process after the store opens, so the outdated app cannot go on
        				// from this dialog.
        				System.exit(0);
    		       }});
		builder.create().show();
	}
	
	private void moveNext() {
		Intent newIntent = new Intent(getApplicationContext(), LoginActivity.class);
		// CLEAR_TOP reuses a LoginActivity already in the task and closes the activities above it
		// instead of stacking another copy.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(mRedirectIntent != null) {
			newIntent.putExtra(CommonKey.REDIRECT_TO, mRedirectIntent);
		}
		startActivity(newIntent);
		finish();
	}
}
