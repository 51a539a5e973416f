/*
 * Stand-in for the GCM client library (GCMRegistrar), written for this project; not the real
 * library.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Registration without a GCM server: register makes a random id, keeps it and hands it to the
 * app's GCMIntentService as GCM would.
 */
public final class GCMRegistrar {

	private static final String PREFS_NAME = "com.google.android.gcm.stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/**
	 * Nothing to check: the stand-in works on any device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check: the stand-in needs no manifest entries.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The stored registration id, "" before registering.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Always false: the stand-in keeps no server flag.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	/**
	 * Stores a new random id and starts <package>.GCMIntentService with a registration intent
	 * carrying it. The sender ids are not used.
	 */
	public static void register(Context context, String... senderIds) {
		// The random id is stored at once. The real registrar asks the GCM service and receives
		// the id later.
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/**
	 * Stores the id ("" forgets it) and returns the one stored before.
	 */
	static String setRegistrationId(Context context, String regId) {
		String oldRegId = getRegistrationId(context);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, regId).commit();
		return oldRegId;
	}
}
