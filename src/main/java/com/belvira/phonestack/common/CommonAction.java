/*
 * Action name constants, each formed by appending a suffix to PREFIX, so all share one namespace
 * and match only when built from these same fields.
 */
package com.belvira.phonestack.common;

public interface CommonAction {
    public static final String PREFIX = "com.belvira.phonestack.action";
    
    public static final String RECORD_UPDATED = PREFIX + ".RECORD_UPDATED";
    public static final String PUSH_KEY_UPDATE_COMPLETED = PREFIX + ".PUSH_KEY_UPDATE_COMPLETED";
    public static final String GROUP_STARTED = PREFIX + ".GROUP_STARTED";
    public static final String GROUP_GUEST_JOINED = PREFIX + ".GROUP_GUEST_JOINED";
    public static final String GROUP_STOPPED = PREFIX + ".GROUP_STOPPED";
}
