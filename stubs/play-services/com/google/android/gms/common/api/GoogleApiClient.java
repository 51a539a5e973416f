/*
 * Stand-in for Google Play services sign-in (GoogleApiClient), written for this project; not the
 * real library.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in with the device's first Google account (AccountManager, type "com.google"). connect()
 * reports on the main looper: onConnected(null) when there is such an account and the default
 * account is not cleared, otherwise onConnectionFailed with SIGN_IN_REQUIRED.
 */
public class GoogleApiClient {

	private static final String PREFS_NAME = "com.google.android.gms.stand_in";
	private static final String KEY_DEFAULT_ACCOUNT_CLEARED = "default_account_cleared";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * Accepted and ignored: the stand-in has one API.
		 */
		public Builder addApi(String api) {
			return this;
		}

		/**
		 * Accepted and ignored: the stand-in asks for no scopes.
		 */
		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * The stand-in always uses the default account.
		 */
		public Builder useDefaultAccount() {
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(mContext);
			client.mConnectionCallbacks.addAll(mConnectionCallbacks);
			client.mFailedListeners.addAll(mFailedListeners);
			return client;
		}
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
	/**
	 * The signed-in account while connected, else null.
	 */
	private Account mAccount;
	private boolean mIsConnecting;

	private final Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			finishConnect();
		}
	};

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	/**
	 * Does nothing while connected or connecting. The outcome is posted to the main looper.
	 */
	public void connect() {
		if (mIsConnecting || mAccount != null) {
			return;
		}
		mIsConnecting = true;
		mHandler.post(mConnectRunnable);
	}

	/**
	 * Also drops a pending connect, whose outcome is then never reported.
	 */
	public void disconnect() {
		mHandler.removeCallbacks(mConnectRunnable);
		mIsConnecting = false;
		mAccount = null;
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	public boolean isConnecting() {
		return mIsConnecting;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		mConnectionCallbacks.add(callbacks);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		mFailedListeners.add(listener);
	}

	/**
	 * Stand-in only, for Plus: the signed-in account, or null when not connected.
	 */
	public Account getAccount() {
		return mAccount;
	}

	/**
	 * Stand-in only, for Plus.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Stand-in only: a cleared default account makes connect fail until the account chooser has
	 * been started. Kept in the app's shared preferences, so it outlives a restart.
	 */
	public static void setDefaultAccountCleared(Context context, boolean cleared) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_DEFAULT_ACCOUNT_CLEARED, cleared).commit();
	}

	private void finishConnect() {
		mIsConnecting = false;
		boolean isCleared = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_DEFAULT_ACCOUNT_CLEARED, false);
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		if (!isCleared && accounts.length > 0) {
			mAccount = accounts[0];
			for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
				callbacks.onConnected(null);
			}
		} else {
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
			for (OnConnectionFailedListener listener : mFailedListeners) {
				listener.onConnectionFailed(result);
			}
		}
	}
}
