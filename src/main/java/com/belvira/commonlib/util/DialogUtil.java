/*
 * Creates the app's loading spinner dialog and a maintenance notice whose OK button ends the
 * process. LoadingDialogManager shares one loading dialog among overlapping operations. It counts
 * show calls against dismiss calls and closes the dialog when the count returns to zero or the
 * user cancels it.
 */
package com.belvira.commonlib.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.belvira.phonestack.R;

import java.util.ArrayList;

/**
 * Utilities for Dialogs.
 * 
 *
 */
public class DialogUtil {
	private DialogUtil() {
	}

	public static Dialog showLoadingDialog(Context context) {
		// The dialog is cancelable, so back cancels it; the next line stops taps outside from
		// doing so.
		Dialog dialog = ProgressDialog.show(context, null, context.getString(R.string.message_loading), true, true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public static Dialog showMaintenanceDialog(Context context, String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.title_dialog_maintenance)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setMessage(Html.fromHtml(message))
    		.setCancelable(false)
    		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The dialog cannot be cancelled, so OK ends the whole process.
					System.exit(0);
				}
			});
    	AlertDialog dialog = builder.create();
    	// The dialog is shown before its message view is looked up, so links in the HTML message
    	// can then be made clickable.
    	dialog.show();
    	((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    	return dialog;
    }
	
	public static class LoadingDialogManager {
	    /**
	     * Show calls not yet matched by dismiss; the shared dialog is open while this is above
	     * zero.
	     */
	    int mLoadingDialogShowCount = 0;
	    private Dialog mLoadingDialog = null;
	    ArrayList<DialogInterface.OnCancelListener> mLoadingDialogCancelListenerList = new ArrayList<DialogInterface.OnCancelListener>();
	    
	    private Context mContext;
	    
	    public LoadingDialogManager(Context context) {
	    	mContext = context;
	    }
	    
	    public void show(DialogInterface.OnCancelListener cancelListener) {
	    	if (mLoadingDialogShowCount == 0) {
	    		mLoadingDialog = DialogUtil.showLoadingDialog(mContext);
	    		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A user cancel ends all pending operations at once: every registered
						// listener runs, then the count drops to zero, so later dismiss calls find
						// nothing to close until show is called again.
						for (DialogInterface.OnCancelListener listener: mLoadingDialogCancelListenerList) {
							listener.onCancel(dialog);
						}
						mLoadingDialogCancelListenerList.clear();
						mLoadingDialogShowCount = 0;
					}
				});
	    	}
	    	if (cancelListener != null) {
	    		mLoadingDialogCancelListenerList.add(cancelListener);
	    	}
	    	// Example: show(a) then show(b) gives count 2 and one dialog; dismiss(a) leaves it
	    	// open, and dismiss(b) closes it.
	    	mLoadingDialogShowCount++;
	    }
	    
	    public void dismiss(DialogInterface.OnCancelListener cancelListener) {
	    	if (mLoadingDialogShowCount > 0) {
	    		if (cancelListener != null) {
	    			mLoadingDialogCancelListenerList.remove(cancelListener);
	    		}
	    		mLoadingDialogShowCount--;
	    		if (mLoadingDialogShowCount == 0) {
	    			try {
	    				mLoadingDialog.dismiss();
	    			} catch (Exception e) {}
	        		mLoadingDialogCancelListenerList.clear();
	    		}
	    	}
	    }
	}
}
