package com.belvira.commonlib.advancedui;

import android.content.DialogInterface;

/**
 * Interface to show dialogs for fragments or activities.
 */
public interface DialogShowable {
	/**
	 * Activities implement it; fragments forward to their host so both share one dialog.
	 */
	void showLoadingDialog(DialogInterface.OnCancelListener onCancelListener);
	void dismissLoadingDialog(DialogInterface.OnCancelListener onCancelListener);
}
