/*
 * Names of the keys used in shared preferences, each a suffix appended to PREFIX. IS_TEST_MODE is
 * the one PhoneStackConfig reads to choose between the test and live server prefixes.
 */
package com.belvira.phonestack.common;

public interface PreferenceKey {
    /**
     * This PREFIX has no ".key" part, unlike CommonKey's, so a key with the same suffix names a
     * different entry than the CommonKey constant.
     */
    public static final String PREFIX = "com.belvira.phonestack";

    public static final String IS_TEST_MODE = PREFIX + ".IS_TEST_MODE";
    
    public static final String USER_GOOGLE_ID = PREFIX + ".USER_GOOGLE_ID";
    public static final String USER_NAME = PREFIX + ".USER_NAME";
    public static final String USER_PHOTO_URL = PREFIX + ".USER_PHOTO_URL";
    public static final String USER_GENDER = PREFIX + ".USER_GENDER";
    public static final String USER_LANGUAGE = PREFIX + ".USER_LANGUAGE";
    public static final String USER_EMAIL = PREFIX + ".USER_EMAIL";
    public static final String JOINED_GROUP_ID = PREFIX + ".JOINED_GROUP_ID";
    public static final String JOINED_GROUP_PARTICIPANT_COUNT = PREFIX + ".JOINED_GROUP_PARTICIPANT_COUNT";
    public static final String IS_USER_HOST = PREFIX + ".IS_USER_HOST";
    
    public static final String LOCK_STATE = PREFIX + ".LOCK_STATE";
    public static final String LOCK_STARTED_TIME = PREFIX + ".LOCK_STARTED_TIME";
    public static final String LOCK_STOPPED_TIME = PREFIX + ".LOCK_STOPPED_TIME";
}
