/*
 * Runs one JSON API call on an AsyncTask. The caller sets the URL, method, parameters, delay and
 * listeners, then execute starts the inner WorkerTask. In the background it calls HTTPRequest,
 * parses a JSON object, maps the first character of resultCode to a RESULT_ constant and fills the
 * JSONRequestTaskResult. On the UI thread it then either calls OnCompleteListener or shows a
 * maintenance dialog, and it shows and dismisses a loading dialog. A static set tracks running
 * tasks, so cancelling any loading dialog cancels all of them.
 */
package com.belvira.commonlib.io;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.belvira.commonlib.advancedui.DialogShowable;
import com.belvira.commonlib.util.DialogUtil;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.common.PhoneStackConfig;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Request task.<br>
 * Example :
 * 
 * <pre>
 * JSONRequestTask jsonRequestTask = new JSONRequestTask(context, JSONRequestTask.REQUEST_SINGLE_OBJECT);
 * jsonRequestTask.setOnCompleteListener(new JSONRequestTask.OnCompleteListener() {
 *     public void onComplete(final JSONRequestTaskResult result) {
 *         // do something
 *     }
 * });
 * jsonRequestTask.setMethod(JSONRequestTask.REQUEST_METHOD_POST);
 * jsonRequestTask.setURL("json/codes.json");
 * jsonRequestTask.addParam("code", "1");
 * jsonRequestTask.addParam("code2", param);
 * jsonRequestTask.execute();
 * // or jsonRequestTask.execute(false/true); // set loading dialog is visible or invisible
 * </pre>
 * 
 */
public class JSONRequestTask {

    /**
     * Tasks are added in onPreExecute and removed in onCancelled or onPostExecute. Every access
     * happens in AsyncTask callbacks or a dialog callback, all on the UI thread.
     */
    private static HashSet<JSONRequestTask> sJSONTaskSet = new HashSet<JSONRequestTask>();

    public static interface OnCompleteListener {

        public void onComplete(final JSONRequestTaskResult result);
    }

    public static interface OnCancelListener {

        public void onCancel();
    }

    /**
     * Stored in JSONRequestTaskResult.result. RESULT_MAINTENANCE never reaches OnCompleteListener,
     * because onPostExecute shows a dialog instead.
     */
    public static final int  RESULT_ERROR         = 0;
    public static final int  RESULT_OK            = 1;
    public static final int  RESULT_NO_DATA       = 3;
    public static final int  RESULT_MAINTENANCE   = 9;

    /**
     * Passed unchanged to HTTPRequest, so these values must match its REQUEST_METHOD_ constants.
     */
    public static final int  REQUEST_METHOD_GET   = 0;
    public static final int  REQUEST_METHOD_POST  = 1;

    /**
     * Chooses where resultData goes: REQUEST_NO_DATA never reads it, while the other two fill
     * resultData or resultDataList.
     */
    public static final int  REQUEST_NO_DATA      = 0;
    public static final int  REQUEST_SINGLE_OBJECT = 1; // use resultData
    public static final int  REQUEST_OBJECT_LIST  = 2; // use resultDataList

    /**
     * Created once in the constructor. An AsyncTask runs only once, so calling execute twice on
     * the same object throws IllegalStateException.
     */
    private WorkerTask       mWorkerTask;

    private OnCompleteListener mOnCompleteListener;
    private OnCancelListener mOnCancelListener;

    private Context          mContext;
    private Dialog           mLoadingDialog;
    private int              mRequestType;
    private int              mRequestMethod;
    private JSONRequestTaskResult    mResult;
    private String           mRequestURL;
    private HashMap<String, String> mRequestParams;
    private long             mDelayMillis = 0;

    /**
     * POST is the default method until setMethod changes it.
     */
    public JSONRequestTask(Context context, int requestType) {
        mContext = context;
        mRequestType = requestType;
        mResult = new JSONRequestTaskResult();
        mRequestMethod = REQUEST_METHOD_POST;
        mRequestParams = new HashMap<String, String>();
        mWorkerTask = new WorkerTask();
    }

    /**
     * Cancels every tracked task, this one included. clear empties the set at once, so the later
     * onCancelled removals find nothing.
     */
    private static void cancelAllTasks() {
        for (JSONRequestTask task : sJSONTaskSet) {
            task.cancel(true);
        }
        sJSONTaskSet.clear();
    }

    public void setMethod(int method) {
        mRequestMethod = method;
    }

    /**
     * Set request url (prefixed by the configured URL prefix)
     * 
     * @param url request url (prefixed by the configured URL prefix)
     */
    public void setURL(String url) {
        // String.valueOf turns a null prefix into the text "null" instead of throwing.
        mRequestURL = new StringBuilder(String.valueOf(PhoneStackConfig.getURLPrefix(mContext)))
                .append(url)
                .toString();
    }

    /**
     * Set full request url
     * 
     * @param fullURL full request url
     */
    public void setFullURL(String fullURL) {
        mRequestURL = fullURL;
    }

    /**
     * Add request query string
     * 
     * @param <T>
     * @param key query key
     * @param value query value
     */
    public <T> void addParam(String key, T value) {
        // String.valueOf stores a null value as the text "null", not as an empty value. Adding the
        // same key again replaces the earlier value.
        mRequestParams.put(key, String.valueOf(value));
    }

    /**
     * Execute request with loading dialog
     */
    public void execute() {
        execute(true);
    }

    /**
     * Execute request
     * 
     * @param showLoadingDialog show loading dialog
     */
    public void execute(boolean showLoadingDialog) {
        // The flag must be set before execute so that onPreExecute, which runs next, sees it.
        mWorkerTask.mIsLoadingDialogEnabled = showLoadingDialog;
        mWorkerTask.execute();
    }

    /**
     * Cancel request
     * 
     * @param mayInterruptIfRunning
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // With true, the worker thread is interrupted, including during the delay sleep.
        // onCancelled then runs instead of onPostExecute, so OnCompleteListener is not called.
        mWorkerTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Set delay in milliseconds
     * 
     * @param millis
     */
    public void setDelay(long millis) {
        mDelayMillis = millis;
    }

    /**
     * Set {@link OnCompleteListener} for getting request result
     * 
     * @param listener
     */
    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Set {@link OnCancelListener} when canceled
     * 
     * @param listener
     */
    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    private class WorkerTask extends AsyncTask<Void, Void, Integer> {

        private boolean                   mIsLoadingDialogEnabled = true;
        /**
         * The same listener instance is handed to both showLoadingDialog and dismissLoadingDialog,
         * so a DialogShowable can pair the two calls.
         */
        DialogInterface.OnCancelListener mLoadingDialogOnCancelListener =
                                                                new DialogInterface.OnCancelListener() {

                                                                    public void onCancel(
                                                                            DialogInterface dialog) {
                                                                        cancelAllTasks();
                                                                    }
                                                                };

        @Override
        protected void onPreExecute() {
            // The task is registered before any dialog appears, so cancelling that dialog reaches
            // this task too.
            sJSONTaskSet.add(JSONRequestTask.this);
            if (mIsLoadingDialogEnabled) {
                if (mContext instanceof DialogShowable) {
                    // shows loading dialog
                    ((DialogShowable)mContext).showLoadingDialog(mLoadingDialogOnCancelListener);
                } else {
                    mLoadingDialog = DialogUtil.showLoadingDialog(mContext);
                    mLoadingDialog.setOnCancelListener(mLoadingDialogOnCancelListener);
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final String resultString;
            JSONObject jsonResult;
            try {
                // request, after the delay set by setDelay; cancel(true) interrupts the wait
                Thread.sleep(mDelayMillis);
                resultString = HTTPRequest.execute(mRequestURL, mRequestParams, mRequestMethod);
                // The response must be a JSON object. Any network, interrupt or parse failure
                // returns RESULT_ERROR with resultCode and resultMessage left unset.
                jsonResult = new JSONObject(resultString);
            } catch (Exception e) {
                LogUtil.e(this, e);
                LogUtil.e(this, "json query failed"); //$NON-NLS-1$
                return RESULT_ERROR;
            }

            try {
                // If resultCode or resultMsg is missing, a JSONException is thrown, caught below,
                // and the method falls through to RESULT_ERROR.
                mResult.resultCode = jsonResult.getString("resultCode"); //$NON-NLS-1$
                mResult.resultMessage = jsonResult.getString("resultMsg"); //$NON-NLS-1$

                // Only the first character decides the outcome. For example, "900" gives
                // maintenance, "301" gives no data and "100" gives OK.
                if (mResult.resultCode.startsWith("9")) { //$NON-NLS-1$
                    LogUtil.e(this, new StringBuilder("resultCode=") //$NON-NLS-1$
                            .append(mResult.resultCode).toString());
                    LogUtil.e(this, new StringBuilder("resultMessage=") //$NON-NLS-1$
                            .append(mResult.resultMessage).toString());
                    return RESULT_MAINTENANCE;
                } else if (mResult.resultCode.startsWith("0")) { //$NON-NLS-1$
                    LogUtil.e(this, new StringBuilder("resultCode=") //$NON-NLS-1$
                            .append(mResult.resultCode).toString());
                    LogUtil.e(this, new StringBuilder("resultMessage=") //$NON-NLS-1$
                            .append(mResult.resultMessage).toString());
                    return RESULT_ERROR;
                } else if (mResult.resultCode.startsWith("3")) { //$NON-NLS-1$
                    LogUtil.i(this, new StringBuilder("resultCode=") //$NON-NLS-1$
                            .append(mResult.resultCode).toString());
                    LogUtil.i(this, new StringBuilder("resultMessage=") //$NON-NLS-1$
                            .append(mResult.resultMessage).toString());
                    return RESULT_NO_DATA;
                } else if (mResult.resultCode.startsWith("1")) { //$NON-NLS-1$
                    // resultData must be a JSON array. An empty array gives RESULT_NO_DATA even
                    // though the code starts with 1, and a single-object request keeps only
                    // element 0.
                    if (mRequestType != REQUEST_NO_DATA) {
                        final JSONArray arr = jsonResult.getJSONArray("resultData"); //$NON-NLS-1$
                        if (arr.length() == 0) {
                            LogUtil.e(this, new StringBuilder("resultCode=") //$NON-NLS-1$
                                    .append(mResult.resultCode).toString());
                            LogUtil.e(this, new StringBuilder("resultMessage=") //$NON-NLS-1$
                                    .append(mResult.resultMessage).toString());
                            return RESULT_NO_DATA;
                        } else if (mRequestType == REQUEST_SINGLE_OBJECT) {
                            mResult.resultData = arr.getJSONObject(0);
                        } else if (mRequestType == REQUEST_OBJECT_LIST) {
                            mResult.resultDataList = arr;
                        }
                    }
                    return RESULT_OK;
                } else {
                    // Any other first character, such as "2", is logged and falls through to
                    // RESULT_ERROR below.
                    LogUtil.e(this, new StringBuilder("resultCode=") //$NON-NLS-1$
                            .append(mResult.resultCode).toString());
                    LogUtil.e(this, new StringBuilder("resultMessage=") //$NON-NLS-1$
                            .append(mResult.resultMessage).toString());
                }
            } catch (JSONException e) {
                LogUtil.e(this, e);
            }
            return RESULT_ERROR;
        }

        @Override
        protected void onCancelled(Integer result) {
            // Runs in place of onPostExecute after cancel. It notifies OnCancelListener and closes
            // the loading dialog, but never calls OnCompleteListener.
            sJSONTaskSet.remove(JSONRequestTask.this);
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel();
            }
            if (mIsLoadingDialogEnabled) {
                if (mContext instanceof DialogShowable) {
                    // dismiss loading dialog
                    ((DialogShowable)mContext).dismissLoadingDialog(mLoadingDialogOnCancelListener);
                } else {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        LogUtil.e(this, e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            sJSONTaskSet.remove(JSONRequestTask.this);
            // The assignment stores the outcome in mResult before the check. Maintenance shows the
            // server message in a dialog instead of notifying the listener.
            if ((mResult.result = result) != RESULT_MAINTENANCE) {
                if (mOnCompleteListener != null) {
                    mOnCompleteListener.onComplete(mResult);
                }
            } else {
                // show maintenance dialog
                DialogUtil.showMaintenanceDialog(mContext, mResult.resultMessage);
            }

            // The loading dialog is closed only after the listener or maintenance dialog has run,
            // so it stays up during onComplete.
            if (mIsLoadingDialogEnabled) {
                if (mContext instanceof DialogShowable) {
                    // dismiss loading dialog
                    ((DialogShowable)mContext).dismissLoadingDialog(mLoadingDialogOnCancelListener);
                } else {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        LogUtil.e(this, e);
                    }
                }
            }
        }
    }
}
