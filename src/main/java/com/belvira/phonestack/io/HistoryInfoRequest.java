/*
 * Fetches one member's history for a given month and turns each returned row into a HistoryInfo.
 * The task expects a list of objects, and the completion listener parses every row. A no-data
 * result is treated as an empty month, while any other result or any parse failure is reported as
 * an error.
 */
package com.belvira.phonestack.io;

import android.content.Context;

import com.belvira.commonlib.io.JSONRequestTask;
import com.belvira.commonlib.io.JSONRequestTaskResult;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.model.HistoryInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class HistoryInfoRequest {
    
    private HistoryInfoRequest() {}
    
    public static JSONRequestTask newMonthlyHistoryRequest(Context context, String googleId, int year, int month, final FinishCallback<ArrayList<HistoryInfo>> callback){
        // The month is zero-padded to two digits, so 3 is sent as "03"; the year is sent as plain
        // decimal.
        String monthString = String.format(Locale.US, "%02d", month);
        
        JSONRequestTask jsonTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_OBJECT_LIST);
        
        jsonTask.setURL("json/history/history_json.as");
        jsonTask.addParam("mem_id", googleId);
        jsonTask.addParam("yyyy", String.valueOf(year));
        jsonTask.addParam("mm", monthString);
        
        jsonTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
            
            @Override
        	public void onComplete(JSONRequestTaskResult jsonTaskResult){
        		if(jsonTaskResult.result == JSONRequestTask.RESULT_OK){
        		    ArrayList<HistoryInfo> result = new ArrayList<HistoryInfo>();
        		    // The "date" text is read with this pattern as wall-clock time in GMT+09:00
        		    // and stored as epoch milliseconds, so the result does not depend on the
        		    // device's time zone.
        		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        		    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        		    
        		    try{
        		        for(int i = 0; i < jsonTaskResult.resultDataList.length(); i++) {
            		        JSONObject historyObject = jsonTaskResult.resultDataList.getJSONObject(i);
            		        HistoryInfo historyInfo = new HistoryInfo();
            		        historyInfo.startDate = sdf.parse(historyObject.getString("date")).getTime();
            		        // Scaled by 1000, so a value of 60 is stored as 60000.
            		        historyInfo.elapsedTime = historyObject.getInt("time") * 1000;
            		        historyInfo.participantCount = historyObject.getInt("stack");
            		        // Only an exact "Y" counts as a win.
            		        historyInfo.isWinner = "Y".equals(historyObject.getString("win_yn"));
            		        result.add(historyInfo);
        		        }
        		    } catch(Exception e){
        		        LogUtil.e(LOG_TAG, e);
        		        callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
        		        return;
        		    }
        			callback.onSuccess(result);
        		} else if(jsonTaskResult.result == JSONRequestTask.RESULT_NO_DATA){
        		    ArrayList<HistoryInfo> result = new ArrayList<HistoryInfo>();
        	        callback.onSuccess(result);
        		} else{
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
    
    private static final String LOG_TAG = HistoryInfoRequest.class.getName();
}
