/*
 * Stand-in for Google Play services sign-in (GooglePlayServicesUtil), written for this project;
 * not the real library.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * The stand-in needs no Google Play services app, so it is always available.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * The stand-in reports no error, so none is one the user can fix.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		// Always false; the real method is true for fixable errors such as a missing services app.
		return false;
	}

	/**
	 * A plain dialog naming the error code. The request code is not used.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
