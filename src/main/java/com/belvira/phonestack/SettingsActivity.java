/*
 * Shows the app's preferences from an XML resource. It fills the summaries for the signed-in
 * Google account and the app version. It also attaches click handlers that open the terms and
 * privacy pages, start a mailto contact intent, switch between test and live mode, or log out.
 * Both the mode switch and logout clear the stored current user and restart the app. Logout first
 * connects a Google API client, so the default Google account can be cleared once the connection
 * is up. A failed connection only dismisses the loading dialog.
 */
package com.belvira.phonestack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.belvira.commonlib.util.DialogUtil;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.common.PreferenceKey;
import com.belvira.phonestack.model.UserInfo;
import com.belvira.phonestack.util.AccountUtil;
import com.belvira.phonestack.util.ActivityUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);

		UserInfo currentUser = AccountUtil.getCurrentUser(this);
		// For name N, id 42 and email e@x, the summary is "N (42)" with e@x on a second line; a
		// null or empty email leaves only the first line.
		String googleAccountInfo = currentUser.name + " (" + currentUser.googleId + ")";
		if (currentUser.email != null && currentUser.email.length() > 0)
			googleAccountInfo += "\n" + currentUser.email;
		findPreference(getString(R.string.pref_google_account_key)).setSummary(googleAccountInfo);
		findPreference(getString(R.string.pref_version_key)).setSummary(PhoneStackConfig.getVersion(this, false));

		findPreference(getString(R.string.pref_terms_of_service_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						ActivityUtil.moveToTermsOfService(SettingsActivity.this);
						// Returning true marks the click as handled, as each handler here does.
						return true;
					}
				});

		findPreference(getString(R.string.pref_privacy_policy_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						ActivityUtil.moveToPrivacyPolicy(SettingsActivity.this);
						return true;
					}
				});

		findPreference(getString(R.string.pref_logout_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						logout();
						return true;
					}
				});

		findPreference(getString(R.string.pref_change_mode_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showChangeModeAlert();
						return true;
					}
				});

		findPreference(getString(R.string.pref_contact_us_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens whichever app handles mailto links, addressed to the contact email
						// string resource.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
								+ getString(R.string.email_contact_us)));
						startActivity(intent);
						return true;
					}
				});
	}

	private void showChangeModeAlert() {
		// Captured as final, so the OK handler stores the opposite of the mode that was read when
		// the dialog was built.
		final boolean isTestMode = PhoneStackConfig.isTestMode(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(isTestMode ? R.string.message_confirm_switch_to_live_mode
				: R.string.message_confirm_switch_to_test_mode).setCancelable(true)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The current user is cleared before the flag changes, so the restarted
						// app starts with no user from the previous mode.
						AccountUtil.clearCurrentUser(SettingsActivity.this);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
						// commit writes synchronously, so the new mode is stored before restartApp
						// runs.
						pref.edit().putBoolean(PreferenceKey.IS_TEST_MODE, !isTestMode).commit();
						ActivityUtil.restartApp(SettingsActivity.this);
					}
				}).setNegativeButton(R.string.button_cancel, null);
		AlertDialog dialog = builder.create();
		// Touching outside the dialog, pressing back or pressing Cancel dismisses it with no
		// change.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	private void logout() {
		// useDefaultAccount ties the client to the account chosen earlier, which is the one
		// cleared once the client connects.
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).useDefaultAccount().build();

		final DialogUtil.LoadingDialogManager ldm = new DialogUtil.LoadingDialogManager(this);

		googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

			@Override
			public void onConnectionSuspended(int cause) {
				LogUtil.d(this, "onConnectionSuspended");
				// After a suspension the client reconnects, which leads back to onConnected and
				// completes the logout.
				googleApiClient.connect();
			}

			@Override
			public void onConnected(Bundle connectionHint) {
				LogUtil.d(this, "onConnected");
				ldm.dismiss(null);
				// The default account is cleared while the client is connected, and only then
				// disconnected. After that the local user is removed, the app is restarted and
				// this screen is closed.
				Plus.AccountApi.clearDefaultAccount(googleApiClient);
				googleApiClient.disconnect();

				AccountUtil.clearCurrentUser(SettingsActivity.this);
				ActivityUtil.restartApp(SettingsActivity.this);
				finish();
			}
		});
		googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				LogUtil.d(this, "onConnectionFailed");
				// Only the loading dialog is dismissed; no user data is cleared, so the user stays
				// signed in.
				ldm.dismiss(null);
			}
		});
		googleApiClient.connect();
		// connect() returns before any callback runs, so the dialog is shown first and then
		// dismissed by whichever callback arrives.
		ldm.show(null);
	}
}
