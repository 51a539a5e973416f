/*
 * Caches the signed-in user's profile in one static UserInfo that is backed by the default shared
 * preferences. getCurrentUser rebuilds the cache from preferences on its first read.
 * setCurrentUser writes a copy of a profile to both the cache and the stored keys.
 * clearCurrentUser empties both.
 */
package com.belvira.phonestack.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvira.phonestack.common.PreferenceKey;
import com.belvira.phonestack.model.UserInfo;

public class AccountUtil {

	private static UserInfo sCurrentUser;
	
	private AccountUtil(){}
	
	public static UserInfo getCurrentUser(Context context){
		// This never returns null. After clearCurrentUser, the next call builds an object whose
		// string fields are null and whose gender is -1, because every key was removed.
		if(sCurrentUser == null){
			// create user info object from application preference.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			sCurrentUser = new UserInfo();
			sCurrentUser.googleId = pref.getString(PreferenceKey.USER_GOOGLE_ID, null);
			sCurrentUser.name = pref.getString(PreferenceKey.USER_NAME, null);
			sCurrentUser.email = pref.getString(PreferenceKey.USER_EMAIL, null);
			sCurrentUser.gender = pref.getInt(PreferenceKey.USER_GENDER, -1);
			sCurrentUser.language = pref.getString(PreferenceKey.USER_LANGUAGE, null);
			sCurrentUser.photoUrl = pref.getString(PreferenceKey.USER_PHOTO_URL, null);
		}
		
		return sCurrentUser;
	}
	
	public static void setCurrentUser(Context context, UserInfo currentUser){
		// Fields are copied into a new object, so later edits to the caller's instance do not
		// reach the cache.
		sCurrentUser = new UserInfo();
		sCurrentUser.googleId = currentUser.googleId;
		sCurrentUser.name = currentUser.name;
		sCurrentUser.email = currentUser.email;
		sCurrentUser.gender = currentUser.gender;
		sCurrentUser.language = currentUser.language;
		sCurrentUser.photoUrl = currentUser.photoUrl;
		
		// store user information to application preference as well.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so the profile is stored before this method returns.
		pref.edit()
			.putString(PreferenceKey.USER_GOOGLE_ID, sCurrentUser.googleId)
			.putString(PreferenceKey.USER_NAME, sCurrentUser.name)
			.putString(PreferenceKey.USER_EMAIL, sCurrentUser.email)
			.putInt(PreferenceKey.USER_GENDER, sCurrentUser.gender)
			.putString(PreferenceKey.USER_LANGUAGE, sCurrentUser.language)
			.putString(PreferenceKey.USER_PHOTO_URL, sCurrentUser.photoUrl)
			.commit();
	}
	
	public static void clearCurrentUser(Context context){
		sCurrentUser = null;
		
		// remove user information from application preference as well
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit()
			.remove(PreferenceKey.USER_GOOGLE_ID)
			.remove(PreferenceKey.USER_NAME)
			.remove(PreferenceKey.USER_EMAIL)
			.remove(PreferenceKey.USER_GENDER)
			.remove(PreferenceKey.USER_LANGUAGE)
			.remove(PreferenceKey.USER_PHOTO_URL)
			.commit();
	}
}
