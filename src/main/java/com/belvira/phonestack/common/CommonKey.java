/*
 * Key name constants, each formed by appending a suffix to PREFIX.
 */
package com.belvira.phonestack.common;

public interface CommonKey {
    /**
     * This PREFIX differs from PreferenceKey.PREFIX, so USER_NAME here and USER_NAME there are
     * different strings.
     */
    public static final String PREFIX = "com.belvira.phonestack.key";

    public static final String USER_GOOGLE_ID = PREFIX + ".USER_GOOGLE_ID";
    public static final String USER_NAME = PREFIX + ".USER_NAME";
    /**
     * The value ends in ".IS_HOST", not ".IS_USER_HOST", so a string rebuilt from the constant's
     * name would not match it.
     */
    public static final String IS_USER_HOST = PREFIX + ".IS_HOST";
    public static final String GROUP_ID = PREFIX + ".GROUP_ID";
    public static final String GROUP_INFO = PREFIX + ".GROUP_INFO";
    public static final String GROUP_PARTICIPANT = PREFIX + ".GROUP_PARTICIPANT";
    public static final String GROUP_PARTICIPANT_COUNT = PREFIX + ".GROUP_PARTICIPANT_COUNT";
    public static final String ACTIVITY_TITLE = PREFIX + ".ACTIVITY_TITLE";
    public static final String ACTIVITY_PAGE_URL = PREFIX + ".ACTIVITY_PAGE_URL";
    
    public static final String REDIRECT_TO = PREFIX + ".REDIRECT_TO";
    
    public static final String IS_RESTARTED = PREFIX + ".IS_RESTARTED";
}
