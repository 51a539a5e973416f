/*
 * Receives GCM callbacks and drives two retried jobs: registering the device with GCM, and sending
 * the registration ID to the app server as the user's push key. registerGCM starts a backoff task
 * whose async worker calls GCMRegistrar.register. The result arrives later in onRegistered,
 * onError or onUnregistered, which either end the job or call scheduleNext on the shared task. A
 * registration leads to requestPushKeyUpdate, which posts the ID and retries on failure. Two
 * AtomicBoolean flags stop either job from starting twice, and incoming messages become local
 * broadcasts for group events.
 */
package com.belvira.phonestack;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belvira.commonlib.io.HTTPRequest;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.commonlib.util.backofftask.BackoffTask;
import com.belvira.commonlib.util.backofftask.ExponentialBackoffTask;
import com.belvira.phonestack.common.CommonAction;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.util.AccountUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String LOG_TAG = GCMIntentService.class.getName();

	/**
	 * With a 10 s start and doubling, the 8 retries wait 10, 20, 40 and so on up to 1280 s, which
	 * is 2550 s in total before giving up.
	 */
	private static final int BACKOFF_RETRY_LIMIT = 8;
	private static final int INITIAL_BACKOFF_DELAY_MILLIS = 10 * 1000;

	/**
	 * Set only while a registration job runs. Every path that ends the job sets it back to null.
	 */
	private static BackoffTask sGCMRegisterBackoffTask;

	/**
	 * Cleared only when the server accepts the key or the retries run out.
	 */
	private static AtomicBoolean sIsPushKeyUpdating = new AtomicBoolean(false);
	private static AtomicBoolean sIsGCMRegistering = new AtomicBoolean(false);

	private static LocalBroadcastManager sLocalBroadcastManager;

	/**
	 * Values of the integer "code" field in incoming messages; each maps to one local broadcast
	 * action, and other codes are ignored.
	 */
	private static final int PUSH_CODE_GROUP_GUEST_JOINED = 21;
	private static final int PUSH_CODE_GROUP_STARTED = 22;
	private static final int PUSH_CODE_GROUP_STOPPED = 23;

	public GCMIntentService() {
		super(GCMBasicInfo.PROJECT_ID);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		LogUtil.i(LOG_TAG, "GCM Registered: RegistrationID=" + regId);
		GCMBasicInfo.sRegistrationId = regId;

		// getAndSet ends the backoff only if a registerGCM job was running; the key update is sent
		// in either case.
		if (sIsGCMRegistering.getAndSet(false)) {
			LogUtil.i(LOG_TAG, "Backoff finished");
			sGCMRegisterBackoffTask = null;
		}

		requestPushKeyUpdate(this);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		LogUtil.i(LOG_TAG, "GCM Unregistered: RegistrationID=" + regId);
		// Cleared first, so a key update sent from here carries an empty push key.
		GCMBasicInfo.sRegistrationId = "";

		if (!sIsGCMRegistering.get() || sGCMRegisterBackoffTask == null) {
			// 未登録でregisterGCM()の起動を受けていない場合, regId をサーバーに送る
			requestPushKeyUpdate(context);
		}
		else {
			// GCMRegisterBackoff task が走っている
			sGCMRegisterBackoffTask.scheduleNext();
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The payload is URL-encoded JSON.
		String urlEncodedMessage = intent.getStringExtra("msg");
		String jsonMessage;
		try {
			jsonMessage = URLDecoder.decode(urlEncodedMessage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(LOG_TAG, e);
			return;
		}

		LogUtil.i(LOG_TAG, "GCM Message received: Message=" + jsonMessage);
		try {
			JSONObject json = new JSONObject(jsonMessage);

			// A missing or mistyped field throws JSONException, caught below, so no broadcast is
			// sent for that message.
			int pushCode = json.getInt("code");
			switch (pushCode) {
			case PUSH_CODE_GROUP_GUEST_JOINED:
				{
					String groupId = json.getString("tmr_grp_no");
					JSONObject participant = json.getJSONObject("ptcpt_user");
					GroupInfo.Participant newParticipant = new GroupInfo.Participant();
					newParticipant.googleId = participant.getString("mem_id");
					newParticipant.name = participant.getString("name");
					newParticipant.photoUrl = participant.getString("pto_path");
					Intent i = new Intent(CommonAction.GROUP_GUEST_JOINED);
					i.putExtra(CommonKey.GROUP_ID, groupId);
					i.putExtra(CommonKey.GROUP_PARTICIPANT, newParticipant);
					sendLocalBroadcast(context, i);
				}
				break;
			case PUSH_CODE_GROUP_STARTED:
				{
					String groupId = json.getString("tmr_grp_no");
					int participantCnt = json.getInt("ptcpt_cnt");

					Intent i = new Intent(CommonAction.GROUP_STARTED);
					i.putExtra(CommonKey.GROUP_ID, groupId);
					i.putExtra(CommonKey.GROUP_PARTICIPANT_COUNT, participantCnt);
					sendLocalBroadcast(context, i);
				}
				break;
			case PUSH_CODE_GROUP_STOPPED:
				{
					String groupId = json.getString("tmr_grp_no");

					Intent i = new Intent(CommonAction.GROUP_STOPPED);
					i.putExtra(CommonKey.GROUP_ID, groupId);
					sendLocalBroadcast(context, i);
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			LogUtil.e(LOG_TAG, e);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		LogUtil.e(LOG_TAG, "GCM Error. ErrorId=" + errorId);
		// SERVICE_NOT_AVAILABLE is retried through the shared task; any other error ends the
		// registration job without a retry.
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
			LogUtil.e(LOG_TAG, "GCM register error: Service not available");

			if (sIsGCMRegistering.get() && sGCMRegisterBackoffTask != null) {
				sGCMRegisterBackoffTask.scheduleNext();
			}
		}
		else {
			if (sIsGCMRegistering.getAndSet(false)) {
				LogUtil.i(LOG_TAG, "Backoff finished");
				sGCMRegisterBackoffTask = null;
			}
		}
	}

	public static void requestPushKeyUpdate(final Context context) {
		// Only the caller that flips the flag from false to true starts a job; others return at
		// once while it runs.
		if (!sIsPushKeyUpdating.compareAndSet(false, true)) {
			return;
		}

		BackoffTask.BackoffWorker backoffWorker = new BackoffTask.BackoffWorker() {
			@Override
			public boolean doWork(Context context) {
				LogUtil.i(LOG_TAG, "Trying to update push key");

				boolean isSucceeded = false;
				// ユーザー情報取得
				String id = AccountUtil.getCurrentUser(context).googleId;
				// No logged-in user counts as a failed attempt, so it is retried with backoff.
				if (id == null) {
					LogUtil.e(LOG_TAG, "Push key update failed: user not logged in");
					return isSucceeded;
				}

				String url = PhoneStackConfig.getURLPrefix(context) + "app_link/push/push_changeProc.as";
				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("mem_id", id);
				// Read at each attempt, so a retry sends an ID stored in the meantime.
				dataMap.put("dvc_push_key", GCMBasicInfo.sRegistrationId);

				String result;
				try {
					result = HTTPRequest.execute(url, dataMap, HTTPRequest.REQUEST_METHOD_POST);
				} catch (IOException e1) {
					LogUtil.e(LOG_TAG, e1);
					LogUtil.e(LOG_TAG, "Push key update failed");
					return isSucceeded;
				}
				try {
					JSONObject resultJSON = new JSONObject(result);
					String resultCode = resultJSON.getString("resultCode");
					String resultMessage = resultJSON.getString("resultMsg");

					// Any code starting with "1" counts as success, for example "1" or "100". The
					// flag is cleared on the worker thread before the broadcast.
					if (resultCode.startsWith("1")) {
						LogUtil.i(LOG_TAG, "Push key update succeeded");
						sIsPushKeyUpdating.set(false);
						Intent i = new Intent(CommonAction.PUSH_KEY_UPDATE_COMPLETED);
						sendLocalBroadcast(context, i);

						isSucceeded = true;
					}
					else {
						LogUtil.e(LOG_TAG, "resultCode=" + resultCode);
						LogUtil.e(LOG_TAG, "resultMessage=" + resultMessage);
						LogUtil.e(LOG_TAG, "Push key update failed");
					}
				} catch (JSONException e) {
					LogUtil.e(LOG_TAG, e);
					LogUtil.e(LOG_TAG, "Push key update failed");
				}

				return isSucceeded;
			}
		};

		BackoffTask.RetryLimitExceedListener retryLimitExceededListener = new BackoffTask.RetryLimitExceedListener() {
			@Override
			public void onRetryLimitExceed() {
				LogUtil.e(LOG_TAG, "Cannot update push key to server");
				sIsPushKeyUpdating.set(false);
			}
		};

		BackoffTask backoffTask = new ExponentialBackoffTask(context.getApplicationContext(),
				backoffWorker, INITIAL_BACKOFF_DELAY_MILLIS, BACKOFF_RETRY_LIMIT,
				retryLimitExceededListener);
		backoffTask.execute();
	}

	public static void registerGCM(final Context context) {
		// The flag stays set until onRegistered, a non-retried onError, an already-registered
		// check or the retry limit clears it.
		if (!sIsGCMRegistering.compareAndSet(false, true)) {
			return;
		}

		BackoffTask.AsyncBackoffWorker asyncBackoffWorker = new BackoffTask.AsyncBackoffWorker() {
			@Override
			public void doAsyncWork(Context context) {
				// An ID already stored by onRegistered ends the job at once and only refreshes the
				// key on the server.
				if (!"".equals(GCMBasicInfo.sRegistrationId)) {
					LogUtil.i(LOG_TAG, "Already registered");
					LogUtil.i(LOG_TAG, "Backoff finished");
					sIsGCMRegistering.set(false);
					sGCMRegisterBackoffTask = null;
					requestPushKeyUpdate(context.getApplicationContext());
					return;
				}

				LogUtil.i(LOG_TAG, "Trying to register GCM");
				GCMRegistrar.checkDevice(context.getApplicationContext());
				GCMRegistrar.checkManifest(context.getApplicationContext());
				String regId = GCMRegistrar.getRegistrationId(context.getApplicationContext());
				// When GCMRegistrar has an ID and reports it registered on the server, that ID is
				// reused without a new register call.
				if (!"".equals(regId) && GCMRegistrar.isRegisteredOnServer(context.getApplicationContext())) {
					LogUtil.i(LOG_TAG, "Already registered");
					GCMBasicInfo.sRegistrationId = regId;
					LogUtil.i(LOG_TAG, "Backoff finished");
					sIsGCMRegistering.set(false);
					sGCMRegisterBackoffTask = null;
					requestPushKeyUpdate(context.getApplicationContext());
				}
				else {
					// register gives no result here; it arrives in onRegistered or onError, and
					// only those callbacks schedule a retry, since this worker kind never does.
					GCMRegistrar.register(context.getApplicationContext(), GCMBasicInfo.PROJECT_ID);
				}
			}
		};

		BackoffTask.RetryLimitExceedListener retryLimitExceededListener = new BackoffTask.RetryLimitExceedListener() {
			@Override
			public void onRetryLimitExceed() {
				LogUtil.e(LOG_TAG, "Cannot register GCM");
				LogUtil.i(LOG_TAG, "Backoff finished");
				sIsGCMRegistering.set(false);
				sGCMRegisterBackoffTask = null;
			}
		};

		sGCMRegisterBackoffTask = new ExponentialBackoffTask(context.getApplicationContext(),
				asyncBackoffWorker, INITIAL_BACKOFF_DELAY_MILLIS, BACKOFF_RETRY_LIMIT,
				retryLimitExceededListener);
		sGCMRegisterBackoffTask.execute();
	}

	/**
	 * Also true before either job has ever started, since both flags begin false.
	 */
	public static boolean isPushKeyUpdateCompleted() {
		return !sIsGCMRegistering.get() && !sIsPushKeyUpdating.get();
	}

	/**
	 * getInstance returns one shared instance per process, so caching the first one serves every
	 * later context.
	 */
	private static void sendLocalBroadcast(Context context, Intent intent) {
		if (sLocalBroadcastManager == null) {
			sLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		}
		sLocalBroadcastManager.sendBroadcast(intent);
	}
}
