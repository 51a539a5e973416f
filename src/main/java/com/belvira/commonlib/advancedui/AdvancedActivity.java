/*
 * Gives plain activities the same helpers as the action-bar variant: logging through LogUtil with
 * this instance, toasts with the activity as context, a single LoadingDialogManager for loading
 * dialogs, and one ImageLoader that is built lazily. Fragments hosted here use the dialog manager
 * and the loader through the DialogShowable and ImageLoadable interfaces instead of creating their
 * own.
 */
package com.belvira.commonlib.advancedui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belvira.commonlib.util.DialogUtil;
import com.belvira.commonlib.util.ImageLoader;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.R;

/**
 * Basic {@link Activity}.
 * 
 * <p>
 * Base features:
 * <ul>
 * <li>- Loggable</li>
 * <li>- Toastable</li>
 * <li>- DialogShowable</li>
 * <li>- ImageLoadable</li>
 * </ul>
 */
public abstract class AdvancedActivity extends Activity implements Loggable, Toastable, DialogShowable, ImageLoadable {
	private ImageLoader mImageLoader;
	
	/**
	 * The field initializer runs during construction, so the manager is bound to this activity
	 * before any lifecycle callback; both dialog methods share it.
	 */
	private DialogUtil.LoadingDialogManager mLoadingDialogManager = new DialogUtil.LoadingDialogManager(this);

    //===========================================================
    // Implements/Overrides
    //===========================================================

    //- Loggable
	@Override
	public void logv(final String msg) {
		LogUtil.v(this, msg);
	}
	
	@Override
	public void logd(final String msg) {
		LogUtil.d(this, msg);
	}
	
	@Override
	public void logi(final String msg) {
		LogUtil.i(this, msg);
	}
	
	@Override
	public void logw(final String msg) {
		LogUtil.w(this, msg);
	}
	
	@Override
	public void loge(final String msg) {
		LogUtil.e(this, msg);
	}
	
	@Override
	public void loge(final Throwable tr) {
		LogUtil.e(this, tr);
	}
	
	//- Toastable
	@Override
	public void showToast(final CharSequence text) {
		// Short duration unless the caller picks one through the two-argument overloads.
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(final CharSequence text, final int duration) {
		Toast.makeText(this, text, duration).show();
	}

	@Override
	public void showToast(final int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void showToast(final int resId, final int duration) {
		Toast.makeText(this, resId, duration).show();
	}

	@Override
	public void showNetworkErrorToast() {
		// Always shows the same network error string resource.
		Toast.makeText(this, R.string.message_network_error, Toast.LENGTH_SHORT).show();
	}
	
	//- DialogShowable
	@Override
	public void showLoadingDialog(final DialogInterface.OnCancelListener onCancelListener) {
		mLoadingDialogManager.show(onCancelListener);
	}

	@Override
	public void dismissLoadingDialog(final DialogInterface.OnCancelListener onCancelListener) {
		mLoadingDialogManager.dismiss(onCancelListener);
	}

	//- ImageLoadable
	@Override
	public ImageLoader getImageLoader() {
		// Lazy creation: the first caller triggers construction, and every later caller, including
		// fragments going through ImageLoadable, shares the result.
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(this);
		}
		
		return mImageLoader;
	}

    //===========================================================
	// Access
	//===========================================================

	/**
	 * Returns the current {@code AdvancedActivity}.
	 */
	public AdvancedActivity getThis() {
		// Useful inside anonymous classes, where this refers to the inner instance instead of the
		// activity.
		return this;
	}
}
