/*
 * Wraps android.util.Log; the v, d, i and w overloads are empty, so those messages are dropped and
 * only the e overloads write anything.
 */
package com.belvira.commonlib.util;

import android.util.Log;

public class LogUtil {
	private LogUtil() {
	}
	
	public static void v(Object object, String msg) {
	}
	
	public static void v(String tag, String msg) {
	}
	
	public static void d(Object object, String msg) {
	}
	
	public static void d(String tag, String msg) {
	}
	
	public static void i(Object object, String msg) {
	}
	
	public static void i(String tag, String msg) {
	}
	
	public static void w(Object object, String msg) {
	}
	
	public static void w(String tag, String msg) {
	}
	
	/**
	 * Object overloads tag by runtime class name, so calls from an anonymous class are logged
	 * under that class's name.
	 */
	public static void e(Object object, String msg) {
		Log.e(object.getClass().getName(), msg);
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void e(Object object, Throwable tr) {
		Log.e(object.getClass().getName(), tr.getMessage(), tr);
	}
	
	public static void e(String tag, Throwable tr) {
		Log.e(tag, tr.getMessage(), tr);
	}
}
