/*
 * Builds the request that asks the server for the latest app version. The task sends the current
 * version, and on success the completion listener fills a VersionResult that is passed to the
 * callback. Parse failures and other results become errors, and cancellation is forwarded.
 */
package com.belvira.phonestack.io;

import android.content.Context;

import com.belvira.commonlib.io.JSONRequestTask;
import com.belvira.commonlib.io.JSONRequestTaskResult;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.LogUtil;

import org.json.JSONException;

public class SettingInfoRequest {

    public static final int TYPE_NOTIFICATION_CUPPING_IN = 0;
    public static final int TYPE_NOTIFICATION_COMPLETION = 1;

    private SettingInfoRequest() {}

    /**
     * currentVersion is sent as given. The returned latest version is not compared with it here,
     * so the caller decides what to do with the two.
     */
    public static JSONRequestTask newVersionRequest(Context context, String currentVersion, final FinishCallback<VersionResult> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("json/version/version_json.as");
        jsonTask.addParam("curr_version", currentVersion);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    VersionResult result = new VersionResult();
                    try {
                        result.latestVersion = jsonTaskResult.resultData.getString("version");
                        // Only an exact "Y" forces an update. A missing field throws and fails the
                        // whole request rather than defaulting to no update.
                        result.isForcedUpdateNeeded = "Y".equals(jsonTaskResult.resultData.getString("force_yn"));
                    } catch (JSONException e) {
                        LogUtil.e(LOG_TAG, e);
                        callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
                        return;
                    }

                    callback.onSuccess(result);
                } else {
                    callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, jsonTaskResult.resultMessage));
                }
            }
        });

        jsonTask.setOnCancelListener(new JSONRequestTask.OnCancelListener() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });

        return jsonTask;
    }

    /**
     * Plain holder filled by newVersionRequest. It reaches the callback only after both fields
     * were read.
     */
    public static class VersionResult {
        public boolean isForcedUpdateNeeded;
        public String latestVersion;
    }

    private static final String LOG_TAG = SettingInfoRequest.class.getName();
}
