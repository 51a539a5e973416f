/*
 * Stand-in for Google Play services sign-in (Plus), written for this project; not the real
 * library.
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Profile and account calls on a connected GoogleApiClient.
 */
public final class Plus {

	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	private Plus() {
	}

	public static final class PeopleApi {
		private PeopleApi() {
		}

		/**
		 * The signed-in account's profile, or null when the client is not connected.
		 */
		public static Person getCurrentPerson(GoogleApiClient client) {
			Account account = client.getAccount();
			return (account == null) ? null : new Person(account.name);
		}
	}

	public static final class AccountApi {
		private AccountApi() {
		}

		/**
		 * The signed-in account's name (its e-mail address), or null when not connected.
		 */
		public static String getAccountName(GoogleApiClient client) {
			Account account = client.getAccount();
			return (account == null) ? null : account.name;
		}

		/**
		 * The next connect fails with SIGN_IN_REQUIRED until the account chooser is started.
		 */
		public static void clearDefaultAccount(GoogleApiClient client) {
			GoogleApiClient.setDefaultAccountCleared(client.getContext(), true);
		}
	}
}
