/*
 * Stand-in for the GCM client library (GCMBaseIntentService), written for this project; not the
 * real library.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes GCM intents to the subclass on the service's worker thread, with the application
 * context.
 */
public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids are not used.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	/**
	 * A registration intent goes to onRegistered, onUnregistered or onError by its extra, and
	 * keeps the stored id in step. A message intent goes to onMessage. Others are ignored.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				String oldRegId = GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else if (error != null) {
				// Errors go straight to onError with no retry, whereas the real library retries a
				// service-not-available error with backoff.
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			// Every message reaches onMessage; the real library hands deleted-messages notices to
			// onDeletedMessages.
			onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String regId);

	/**
	 * regId is the id stored before, now forgotten.
	 */
	protected abstract void onUnregistered(Context context, String regId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
