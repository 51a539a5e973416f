package com.belvira.phonestack;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
