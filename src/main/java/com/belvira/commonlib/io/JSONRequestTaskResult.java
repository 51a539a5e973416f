/*
 * Carries one JSONRequestTask outcome: RESULT_ code, server code and message, and the payload.
 */
package com.belvira.commonlib.io;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRequestTaskResult {

    public int result;
    public String resultCode;
    public JSONObject resultData;
    public JSONArray resultDataList;
    public String resultMessage;
}
