package com.belvira.commonlib.advancedui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.belvira.commonlib.util.ImageLoader;

import java.util.Collection;

/**
 * Basic {@link ArrayAdapter}.
 * <p>
 * Implements simple {@code addAll()} methods for APIs < 11.
 *
 * @param <T>
 *            The type of the items in the underlying data set
 */
public abstract class AdvancedArrayAdapter<T> extends ArrayAdapter<T> {
	private ImageLoader mImageLoader;

	private LayoutInflater mLayoutInflater;
	
	public AdvancedArrayAdapter(final Context context) {
		// Resource id 0 means ArrayAdapter has no layout to inflate, so subclasses must override
		// getView.
		super(context, 0);
	}
	
	protected ImageLoader getImageLoader() {
		// Reuses the host's loader when the context is ImageLoadable, so items share one instance;
		// otherwise builds a private one.
		if (mImageLoader == null) {
			if (this.getContext() instanceof ImageLoadable) {
				mImageLoader = ((ImageLoadable)this.getContext()).getImageLoader();
			} else {
				mImageLoader = new ImageLoader(this.getContext());
			}
		}
		
		return mImageLoader;
	}
	
	protected LayoutInflater getLayoutInflater() {
		if (mLayoutInflater == null) {
			mLayoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		return mLayoutInflater;
	}
	
	/**
	 * Implements a simple {@code addAll()} which has various versions.
	 */
	@SuppressLint("NewApi")
	@Override
	public void addAll(final Collection<? extends T> collection) {
		// Before API 11, items are added one by one, and each add may notify observers separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(collection);
		} else {
			for (T item : collection) {
				this.add(item);
			}
		}
	}
	
	/**
	 * Implements a simple {@code addAll()} which has various versions.
	 */
	@SuppressLint("NewApi")
	@Override
	public void addAll(final T ... items) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(items);
		} else {
			for (T item : items) {
				this.add(item);
			}
		}
	}
	
	/**
	 * Clear and add.
	 * <p>
	 * Implements a simple {@code setData()} which has various versions.
	 */
	public void setData(final Collection<? extends T> collection) {
		// Clearing first replaces the data instead of appending; clear and add each may notify
		// observers.
		clear();
		addAll(collection);
	}
	
	/**
	 * Clear and add.
	 * <p>
	 * Implements a simple {@code setData()} which has various versions.
	 */
	public void setData(final T ... items) {
		clear();
		addAll(items);
	}
}
