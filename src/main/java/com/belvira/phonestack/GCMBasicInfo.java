/*
 * GCM sender ID and current registration ID, empty when none is known.
 */
package com.belvira.phonestack;

public class GCMBasicInfo {
	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	public static String sRegistrationId = "";
}
