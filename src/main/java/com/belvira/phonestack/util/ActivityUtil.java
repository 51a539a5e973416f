/*
 * Starts the app's main screens from any Context. It can restart the app into MainActivity, open
 * the home screen with an optional follow-up intent, or show the terms and privacy pages in
 * WebViewActivity. Both web pages follow one pattern: they pass a localized title and a URL built
 * from the configured prefix. A last helper scans running tasks to tell whether HomeMainActivity
 * is the root of one of them.
 */
package com.belvira.phonestack.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.belvira.phonestack.HomeMainActivity;
import com.belvira.phonestack.MainActivity;
import com.belvira.phonestack.R;
import com.belvira.phonestack.WebViewActivity;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PhoneStackConfig;

import java.util.List;

public class ActivityUtil {
	
	private ActivityUtil(){}
	
	public static void restartApp(Context context){
		Intent restartIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		// NEW_TASK lets a non-activity Context start it, and CLEAR_TASK drops the existing task so
		// that MainActivity starts alone.
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(restartIntent);
	}
	
	public static void moveToHome(Context context){
		moveToHome(context, null);
	}
	
	public static void moveToHome(Context context, Intent redirectIntent){
		Intent homeIntent = new Intent(context.getApplicationContext(), HomeMainActivity.class);
		
		// add redirect intent
		if(redirectIntent != null){
			// The intent travels as a nested Parcelable extra, and no extra is added when it is
			// null.
			homeIntent.putExtra(CommonKey.REDIRECT_TO, redirectIntent);
		}
		
		// set activity flags
		homeIntent
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP finishes the activities above an existing HomeMainActivity, and SINGLE_TOP
		// delivers the intent to that instance instead of creating a new one.
		context.startActivity(homeIntent);
	}
	
	public static void moveToTermsOfService(Context context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		
		intent.putExtra(
				CommonKey.ACTIVITY_TITLE,
				context.getString(R.string.pref_terms_of_service_label));
		intent.putExtra(
				CommonKey.ACTIVITY_PAGE_URL,
				PhoneStackConfig.getURLPrefix(context)+"json/cs/service_view.as");
		
		context.startActivity(intent);
	}
	
	public static void moveToPrivacyPolicy(Context context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		
		intent.putExtra(
				CommonKey.ACTIVITY_TITLE,
				context.getString(R.string.pref_privacy_policy_label));
		intent.putExtra(
				CommonKey.ACTIVITY_PAGE_URL,
				PhoneStackConfig.getURLPrefix(context)+"json/cs/privacy_view.as");
		
		context.startActivity(intent);
	}
	
	/**
	 * check HomeActivity is already running or not
	 */
	public static boolean isHomeAlreadyRunning(Context context){
		String HOME_MAIN_CLASS_NAME = HomeMainActivity.class.getName();
        boolean isAlreadyUp = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 10000 only caps how many tasks are returned. Only each task's base activity is compared,
        // so a home screen sitting deeper in a task returns false.
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(10000);
        for(ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfoList){
            if(HOME_MAIN_CLASS_NAME.equals(runningTaskInfo.baseActivity.getClassName())){
                isAlreadyUp = true;
                break;
            }
        }
        
        return isAlreadyUp;
	}
}
