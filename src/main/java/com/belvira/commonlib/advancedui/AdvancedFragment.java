/*
 * Gives fragments the same helpers as the advanced activities, but works through the host
 * activity. Toasts use getActivity() as their context. Loading-dialog calls are handed to the host
 * when it is DialogShowable, and otherwise go to a manager the fragment creates in onAttach. The
 * image loader is taken from an ImageLoadable host or built from the activity, and is then cached
 * in the fragment. Every one of these reads getActivity() when it is called.
 */
package com.belvira.commonlib.advancedui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.belvira.commonlib.util.DialogUtil;
import com.belvira.commonlib.util.ImageLoader;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.R;

/**
 * Basic {@link Fragment}.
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
public abstract class AdvancedFragment extends Fragment implements Loggable, Toastable, DialogShowable, ImageLoadable {
	/**
	 * Stays null when the host is DialogShowable; it is only assigned in onAttach for other hosts.
	 */
	private DialogUtil.LoadingDialogManager mLoadingDialogManager;
	
	private ImageLoader mImageLoader;
	
	/**
	 * The own manager is only used when the host activity is not DialogShowable; see
	 * showLoadingDialog. It is built from the activity that the fragment is attached to.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Manage only when used individual
		if (!(getActivity() instanceof DialogShowable)) {
			// Built from the host activity rather than the fragment, since the manager takes the
			// activity as its context.
			mLoadingDialogManager = new DialogUtil.LoadingDialogManager(getActivity());
		}
	}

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
		// Toasts use the host activity as their context, so they depend on getActivity() at call
		// time.
		Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(final CharSequence text, final int duration) {
		Toast.makeText(this.getActivity(), text, duration).show();
	}

	@Override
	public void showToast(final int resId) {
		Toast.makeText(this.getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void showToast(final int resId, final int duration) {
		Toast.makeText(this.getActivity(), resId, duration).show();
	}
	
	@Override
	public void showNetworkErrorToast() {
		Toast.makeText(this.getActivity(), R.string.message_network_error, Toast.LENGTH_SHORT).show();
	}
	
	//- DialogShowable
	@Override
	public void showLoadingDialog(final DialogInterface.OnCancelListener onCancelListener) {
		// The check is repeated on every call. For the same host it gives the same answer as in
		// onAttach, so the else branch only runs when the manager was created there.
		if (getActivity() instanceof DialogShowable) {
			((DialogShowable)getActivity()).showLoadingDialog(onCancelListener);
		} else {
			mLoadingDialogManager.show(onCancelListener);
		}
	}

	@Override
	public void dismissLoadingDialog(final DialogInterface.OnCancelListener onCancelListener) {
		if (getActivity() instanceof DialogShowable) {
			((DialogShowable)getActivity()).dismissLoadingDialog(onCancelListener);
		} else {
			mLoadingDialogManager.dismiss(onCancelListener);
		}
	}

	//- ImageLoadable
	@Override
	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// With an ImageLoadable host the fragment shares the host's loader instead of making
			// another; for example, an AdvancedActivity host returns its own lazily built
			// instance. Either result is cached after the first call.
			if (getActivity() instanceof ImageLoadable) {
				mImageLoader = ((ImageLoadable)getActivity()).getImageLoader();
			} else {
				mImageLoader = new ImageLoader(getActivity());
			}
		}
		
		return mImageLoader;
	}
}
