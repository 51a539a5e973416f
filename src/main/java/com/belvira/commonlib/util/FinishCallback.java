/*
 * Base class for operation callbacks: subclasses must handle a typed result and an ErrorReason,
 * while onCancel does nothing by default.
 */
package com.belvira.commonlib.util;

import android.os.Bundle;

/**
 * Interface for callback when an operation finishes.
 * 
 *
 */
public abstract class FinishCallback<T> {
	
	public static class ErrorReason {
		public static final int TYPE_SYSTEM_OR_NETWORK_ERROR = 0;
		public static final int TYPE_INVITATION_CODE_NOT_EXIST = 1;
		
		public int type;
		public String message;
		/**
		 * The constructor does not set this, so it stays null unless assigned.
		 */
		public Bundle extra;
		
		public ErrorReason(int type, String message) {
			this.type = type;
			this.message = message;
		}
	}

	public abstract void onSuccess(T result);
	public abstract void onError(ErrorReason errorReason);
	public void onCancel() {
	}
}
