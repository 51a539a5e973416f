/*
 * Sends one blocking HTTP request through HttpURLConnection and returns the whole response body as
 * a String, so callers run it off the Android main thread, as JSONRequestTask does from
 * doInBackground. The map overload turns parameters into a URL-encoded form string and hands it to
 * the string overload. That overload appends the string as a query for GET or writes it as the
 * body for POST, then reads the reply. executeHTTPRequest is a GET shortcut with no parameters.
 * Each call opens and disconnects its own connection.
 */
package com.belvira.commonlib.io;

import com.belvira.commonlib.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * This class handles HTTP/HTTPS request.<br>
 * 
 */
public class HTTPRequest {

    private static final String TAG = HTTPRequest.class.getName();

    /**
     * Only static methods are offered, so instances are not created.
     */
    private HTTPRequest() {
    }

    /**
     * A connect or read that stalls past 15 seconds ends in a SocketTimeoutException, which
     * reaches the caller as an IOException.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS       = 15000;

    /**
     * Any requestMethod other than REQUEST_METHOD_POST is sent as GET, but only REQUEST_METHOD_GET
     * appends the parameters to the URL.
     */
    public static final int  REQUEST_METHOD_GET        = 0;
    public static final int  REQUEST_METHOD_POST       = 1;

    /**
     * Request with query string
     * 
     * @param requestURL request url
     * @param params query string
     * @param requestMethod request method
     * @return response data
     * @throws IOException
     */
    public static String execute(String requestURL, String params, int requestMethod) throws IOException {
        // A null params is treated as no parameters: the GET URL stays unchanged and a POST sends
        // an empty body.
        if (params == null) {
            params = "";
        }
        // For example, a URL of x with params a=1&b=2 becomes x?a=1&b=2. An empty string adds no
        // "?".
        if (requestMethod == REQUEST_METHOD_GET && params.length() > 0) {
            requestURL = new StringBuilder(String.valueOf(requestURL))
                    .append("?").append(params).toString(); //$NON-NLS-1$
        }
        // The URL is decoded only for the log text. The request itself uses the encoded form.
        LogUtil.d(TAG,
                new StringBuilder("REQ_URL=") //$NON-NLS-1$
                        .append(URLDecoder.decode(requestURL, "UTF-8")) //$NON-NLS-1$
                        .toString());
        if (requestMethod == REQUEST_METHOD_POST) {
            LogUtil.d(TAG,
                    new StringBuilder("REQ_DATA=") //$NON-NLS-1$
                            .append(URLDecoder.decode(params, "UTF-8")) //$NON-NLS-1$
                            .toString());
        }
        // open connection
        URL url = new URL(requestURL);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS); // in milliseconds
            urlConnection.setReadTimeout(READ_TIMEOUT_MILLIS); // in milliseconds

            // The body is sent as a form with the UTF-8 content type, and it is written through an
            // OutputStreamWriter with no explicit charset.
            if (requestMethod == REQUEST_METHOD_POST) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); //$NON-NLS-1$
                urlConnection.setRequestMethod("POST"); //$NON-NLS-1$
                urlConnection.setDoOutput(true);

                // The writer is closed in finally, which finishes the request body before
                // getInputStream waits for the response.
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(urlConnection.getOutputStream()));
                    writer.write(params);
                    writer.flush();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            } else {
                urlConnection.setRequestMethod("GET"); //$NON-NLS-1$
                urlConnection.setDoOutput(false);
            }

            // get response content
            BufferedReader reader = null;
            try {
                // For GET, this is where the request is actually sent. The call blocks until the
                // response headers arrive.
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // The body is read in 1024-char chunks until read returns -1. For example, 2500
                // chars arrive as 1024, 1024 and 452.
                char[] buf = new char[1024];
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int len = reader.read(buf);
                    if (len < 0) {
                        break;
                    }
                    sb.append(buf, 0, len);
                }
                final String data = sb.toString();
                LogUtil.i(TAG,
                        new StringBuilder("RES_DATA=") //$NON-NLS-1$
                                .append(data)
                                .toString());
                return data;
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "HTTP error code=" + urlConnection.getResponseCode() + " ("
                        + urlConnection.getResponseMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } finally {
            // The outer finally disconnects even when writing, reading or the status lookup
            // throws.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Request with parameter map
     * 
     * @param requestURL request url
     * @param params parameter map
     * @param requestMethod request method
     * @return response data
     * @throws IOException
     */
    public static String execute(String requestURL, Map<String, String> params, int requestMethod) throws IOException {
        // Builds k1=v1&k2=v2 in the map's iteration order, which a HashMap does not fix. Values
        // are URL-encoded but keys are not, and a null value becomes an empty value, so {a="x y"}
        // gives a=x+y.
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            final String value = e.getValue() != null ? URLEncoder.encode(e.getValue(), "UTF-8") //$NON-NLS-1$
                    : "";
            sb.append(new StringBuilder(String.valueOf(e.getKey())).append("=").append(value).append("&").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String data = sb.toString();
        // Drops the trailing "&" left by the loop. An empty map stays "", so a GET gets no query
        // string.
        if (sb.length() > 0) {
            data = data.substring(0, data.length() - 1);
        }
        return execute(requestURL, data, requestMethod);
    }

    /**
     * Request with default method (GET)
     * 
     * @param requestURL request url
     * @return response data
     * @throws IOException
     */
    public static String executeHTTPRequest(String requestURL) throws IOException {
        // The cast picks the String overload, and null params are then treated as no parameters.
        return execute(requestURL, (String)null, REQUEST_METHOD_GET);
    }
}
