/*
 * Builds the server requests for a group's lifecycle: create, join, start, finish and fetch the
 * final result. Each factory makes a JSONRequestTask expecting a single JSON object and sets a
 * relative URL and form parameters. It then wires two listeners that translate the task outcome
 * into the caller's FinishCallback. RESULT_OK is parsed into a model and passed to onSuccess, a
 * parse failure or any other result goes to onError, and cancellation goes to onCancel. The task
 * is only configured and returned; nothing here runs it, so the caller must start it.
 */
package com.belvira.phonestack.io;

import android.content.Context;

import com.belvira.commonlib.io.JSONRequestTask;
import com.belvira.commonlib.io.JSONRequestTaskResult;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.model.GroupInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoRequest {
    
    /**
     * Private so the class is used only through its static factories.
     */
    private GroupInfoRequest() {}

    /**
     * On success the callback receives a GroupInfo holding only the id from "tmr_grp_no" and the
     * code from "qr_cd"; no participants are parsed here.
     */
    public static JSONRequestTask newCreateRequest(Context context, String googleId, final FinishCallback<GroupInfo> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("app_link/make/makeProc.as");
        jsonTask.addParam("mem_id", googleId);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    GroupInfo result = new GroupInfo();

                    try {
                        result.groupId = jsonTaskResult.resultData.getString("tmr_grp_no");
                        result.groupCode = jsonTaskResult.resultData.getString("qr_cd");
                    } catch (JSONException e) {
                        LogUtil.e(LOG_TAG, e);
                        callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
                        return;
                    }

                    callback.onSuccess(result);
                } else {
                    // Any result other than RESULT_OK, including RESULT_NO_DATA, is reported as a
                    // system or network error carrying the server's message.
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
     * The group code is sent with the request and also copied into the result as given. The
     * response is read only for the group id and the participant list.
     */
    public static JSONRequestTask newJoinRequest(Context context, String googleId, final String groupCode, final FinishCallback<GroupInfo> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("app_link/make/joinProc.as");
        jsonTask.addParam("mem_id", googleId);
        jsonTask.addParam("qr_cd", groupCode);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    GroupInfo result = new GroupInfo();
                    result.groupCode = groupCode;

                    try {
                        result.groupId = jsonTaskResult.resultData.getString("tmr_grp_no");

                        // getJSONArray throws when the list is missing, so such a response fails
                        // the whole join; an empty array yields no participants.
                        JSONArray participantList = jsonTaskResult.resultData.getJSONArray("ptcpt_list");

                        for (int index = 0; index < participantList.length(); index++) {
                            JSONObject participantObject = participantList.getJSONObject(index);
                            GroupInfo.Participant participant = new GroupInfo.Participant();

                            // All three fields are required. One participant lacking any of them
                            // discards the whole list and reports an error.
                            participant.googleId = participantObject.getString("mem_id");
                            participant.name = participantObject.getString("nm");
                            participant.photoUrl = participantObject.getString("pto_path");

                            result.participantList.add(participant);
                        }
                    } catch (JSONException e) {
                        LogUtil.e(LOG_TAG, e);
                        callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
                        return;
                    }

                    callback.onSuccess(result);
                } else if (jsonTaskResult.result == JSONRequestTask.RESULT_NO_DATA) {
                    callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_INVITATION_CODE_NOT_EXIST, jsonTaskResult.resultMessage));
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
     * On success the callback receives the count read as an int from "ptcpt_cnt"; no GroupInfo is
     * built.
     */
    public static JSONRequestTask newStartRequest(Context context, String googleId, String groupId, final FinishCallback<Integer> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("app_link/make/startProc.as");
        jsonTask.addParam("mem_id", googleId);
        jsonTask.addParam("tmr_grp_no", groupId);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    int participantCount;

                    try {
                        // getInt fails the request when the field is absent or not numeric.
                        participantCount = jsonTaskResult.resultData.getInt("ptcpt_cnt");
                    } catch (JSONException e) {
                        LogUtil.e(LOG_TAG, e);
                        callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
                        return;
                    }

                    callback.onSuccess(participantCount);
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
     * A finishType of 0 is sent as "S" and 1 as "G". Any other value returns null without building
     * a task or calling the callback, so callers must check for null before running it.
     */
    public static JSONRequestTask newFinishRequest(Context context, int finishType, String googleId, String groupId, final FinishCallback<Void> callback) {
        String p_gbn = null;

        if (finishType == 0) {
            p_gbn = "S";
        } else if (finishType == 1) {
            p_gbn = "G";
        } else {
            return null;
        }

        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("app_link/make/stopProc.as");
        jsonTask.addParam("mem_id", googleId);
        jsonTask.addParam("tmr_grp_no", groupId);
        jsonTask.addParam("p_gbn", p_gbn);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    // The callback's type is Void, so success carries null. Only the result code
                    // is checked; the response body is not read.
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
     * Fetches the final result for a group. The id in the result comes from the argument, not from
     * the response.
     */
    public static JSONRequestTask newFinishResultRequest(Context context, final String groupId, final FinishCallback<GroupInfo> callback) {
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);

        jsonTask.setURL("json/result/result_json.as");
        jsonTask.addParam("tmr_grp_no", groupId);

        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            @Override
            public void onComplete(JSONRequestTaskResult jsonTaskResult) {
                if (jsonTaskResult.result == JSONRequestTask.RESULT_OK) {
                    GroupInfo result = new GroupInfo();

                    try {
                        result.groupId = groupId;
                        // This reverses newFinishRequest's mapping only for "S": "S" gives 0, and
                        // every other value, "G" included, gives 1.
                        result.finishType = "S".equals(jsonTaskResult.resultData.getString("p_gbn")) ? 0 : 1;
                        // Read as a long and scaled by 1000, so a value of 125 is stored as
                        // 125000.
                        result.elapsedTime = jsonTaskResult.resultData.getLong("elpsd_time") * 1000;

                        JSONArray participantList = jsonTaskResult.resultData.getJSONArray("ptcpt_list");

                        for (int index = 0; index < participantList.length(); index++) {
                            JSONObject participantObject = participantList.getJSONObject(index);
                            GroupInfo.Participant participant = new GroupInfo.Participant();

                            participant.googleId = participantObject.getString("mem_id");
                            participant.name = participantObject.getString("nm");
                            participant.photoUrl = participantObject.getString("pto_path");
                            // Only an exact "Y" marks a winner. This flag selects the win or lose
                            // label in ParticipantListAdapter's result mode.
                            participant.isWinner = "Y".equals(participantObject.getString("winner_yn"));

                            result.participantList.add(participant);
                        }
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

    private static final String LOG_TAG = GroupInfoRequest.class.getName();
}
