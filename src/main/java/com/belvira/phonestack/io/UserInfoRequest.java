/*
 * Builds, without starting, the server requests for joining as a member and for reading the
 * member's win and time records. Each factory fills a JSONRequestTask with a relative URL and form
 * parameters, then wires its completion and cancel listeners to the given FinishCallback:
 * RESULT_OK becomes onSuccess, any other result becomes onError with the server's message, and a
 * cancel becomes onCancel. The caller runs the returned task.
 */
package com.belvira.phonestack.io;

import android.content.Context;

import com.belvira.commonlib.io.JSONRequestTask;
import com.belvira.commonlib.io.JSONRequestTaskResult;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.model.UserInfo;

import org.json.JSONException;

public class UserInfoRequest {

    private UserInfoRequest() {}

    /**
     * Sends the profile as form fields; nothing is read back, so success passes null.
     */
    public static JSONRequestTask newJoinRequest(Context context, UserInfo userInfo, String version, final FinishCallback<Void> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_NO_DATA);

        jsonTask.setURL("app_link/member/joinProc.as");
        jsonTask.addParam("mem_id", userInfo.googleId);
        jsonTask.addParam("nm", userInfo.name);
        jsonTask.addParam("email", userInfo.email);
        jsonTask.addParam("gender", userInfo.gender);
        jsonTask.addParam("lang", userInfo.language);
        // A missing photo is sent as an empty string rather than left out.
        jsonTask.addParam("pto_path", userInfo.photoUrl == null ? "" : userInfo.photoUrl);
        jsonTask.addParam("app_version", version);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    callback.onSuccess(null);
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
     * Reads the record object for the given mem_id and converts it into a RecordsResult.
     */
    public static JSONRequestTask newRecordsRequest(Context context, String googleId, final FinishCallback<RecordsResult> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("json/record/record_json.as");
        jsonTask.addParam("mem_id", googleId);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    RecordsResult result = new RecordsResult();
                    try {
                        // The server's times are multiplied by 1000 to give the milliseconds
                        // RecordsResult holds; a total_time of 90 becomes 90000.
                        result.totalSavingTime = jsonTaskResult.resultData.getLong("total_time") * 1000;
                        result.bestRecord = jsonTaskResult.resultData.getLong("best_time") * 1000;
                        result.winCount = jsonTaskResult.resultData.getInt("win_cnt");
                        result.loseCount = jsonTaskResult.resultData.getInt("lose_cnt");
                    } catch (JSONException e) {
                        // A missing or non-numeric field fails the whole result: the error carries
                        // no message and onSuccess is never called.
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
     * Plain holder filled only by newRecordsRequest; the counts are kept exactly as the server
     * sends them.
     */
    public static class RecordsResult {
        /**
         * Times in milliseconds.
         */
        public long totalSavingTime;
        public long bestRecord;
        public int winCount;
        public int loseCount;
    }

    private static final String LOG_TAG = UserInfoRequest.class.getName();
}
