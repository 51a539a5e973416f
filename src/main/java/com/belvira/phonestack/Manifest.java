package com.belvira.phonestack;

/**
 * A class for permission required by the parent application.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * GCM permission name, formed from the application package plus ".permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = "com.belvira.phonestack.permission.C2D_MESSAGE";
	}
}
