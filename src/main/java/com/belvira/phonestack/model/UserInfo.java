/*
 * Holds the Google profile fields sent on join and rewrites the profile photo URL for a requested
 * pixel size.
 */
package com.belvira.phonestack.model;

import android.net.Uri;

/**
 * The signed-in Google user, as sent to the server and kept by AccountUtil.
 */
public class UserInfo {
    public String googleId;
    public String name;
    public String email;
    /**
     * 0 male, 1 female, 2 other; -1 when unknown.
     */
    public int gender;
    public String language;
    public String photoUrl;

    /**
     * Profile photo URLs carry their size in the "sz" query parameter; this returns the URL asking
     * for sizePx pixels, or null when there is no URL.
     */
    public String getSizedPhotoUrl(int sizePx) {
        return getSizedPhotoUrl(photoUrl, sizePx);
    }

    /**
     * Package-level so Participant can share it. Every other query parameter keeps its first
     * value, any old sz is dropped and the new one is appended last: query sz=50&k=v with sizePx
     * 96 becomes k=v&sz=96.
     */
    static String getSizedPhotoUrl(String photoUrl, int sizePx) {
        if (photoUrl == null || photoUrl.length() == 0) {
            return null;
        }

        Uri uri = Uri.parse(photoUrl);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!"sz".equals(name)) {
                builder.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return builder.appendQueryParameter("sz", String.valueOf(sizePx)).build().toString();
    }
}
