/*
 * Derives runtime settings from the app's default shared preferences. The test-mode flag chooses
 * which server URL prefix is returned, and the same flag is shown in the version string. Every
 * call reads the preference afresh, so a change to the flag takes effect on the next call.
 */
package com.belvira.phonestack.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.belvira.commonlib.util.LogUtil;

public final class PhoneStackConfig {
    private PhoneStackConfig() {
    }

    private static final String PHONE_STACK_URL_PREFIX_LIVE = "http://live.server.example:8015/asp/pst/";
    private static final String PHONE_STACK_URL_PREFIX_TEST = "http://test.server.example:8015/asp/pst/";

    public static boolean isTestMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceKey.IS_TEST_MODE, false);
    }

    public static String getURLPrefix(Context context) {
        return isTestMode(context) ? PHONE_STACK_URL_PREFIX_TEST : PHONE_STACK_URL_PREFIX_LIVE;
    }
    
    /**
     * Returns null if the package lookup fails. With appendMode, a version "1.2" becomes "1.2
     * (RL)" when the test-mode flag is off and "1.2 (RT)" when it is on.
     */
    public static String getVersion(Context context, boolean appendMode) {
        String version = null;
        
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(LOG_TAG, e);
            return null;
        }
        if (appendMode) {
            String mode = "R" + (isTestMode(context) ? "T" : "L");
            version += " (" + mode + ")";
        }
        return version;
    }
    
    private static final String LOG_TAG = PhoneStackConfig.class.getName();
}
