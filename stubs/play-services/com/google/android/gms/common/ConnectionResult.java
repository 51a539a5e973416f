/*
 * Stand-in for Google Play services sign-in (ConnectionResult), written for this project; not the
 * real library.
 */
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Outcome of a failed connect. SIGN_IN_REQUIRED and RESOLUTION_REQUIRED let the user choose a
 * Google account again.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int RESOLUTION_REQUIRED = 6;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		// Decided by the error code alone; the real class also needs a pending-intent resolution.
		return mErrorCode == SIGN_IN_REQUIRED || mErrorCode == RESOLUTION_REQUIRED;
	}

	/**
	 * Starts the system's account chooser for result and lets later connects sign in again.
	 * Does nothing when there is no resolution.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			return;
		}
		// Opens the account chooser directly instead of a resolution's intent sender.
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
				false, null, null, null, null);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
		GoogleApiClient.setDefaultAccountCleared(activity, false);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mErrorCode + ", hasResolution=" + hasResolution() + "}";
	}
}
