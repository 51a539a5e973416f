/*
 * Wraps a ViewPager that the layout creates itself and stretches to fill the view, adding optional
 * auto-paging and an optional PageControl indicator. The constructor reads the auto-paging
 * settings from XML, adds the pager and installs one internal page listener. That listener updates
 * the PageControl, forwards events to the listener set through setOnPageChangeListener, and
 * restarts the auto-paging timer whenever scrolling settles to idle. The page count reaches the
 * PageControl only in setAdapter, so setPageControl has to come first for the indicator to know
 * the count.
 */
package com.belvira.commonlib.advancedui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belvira.phonestack.R;

public class AdvancedViewPager extends RelativeLayout {
	/**
	 * Defaults apply when the XML attributes or the restored bundle lack a value: 3000 ms, with
	 * auto-paging off.
	 */
	private static final int DEFAULT_AUTO_PAGING_INTERVAL_MILLIS = 3000;
	private static final boolean DEFAULT_AUTO_PAGING_ENABLED = false;

	private static final String KEY_SUPER_SAVED_STATE = AdvancedViewPager.class.getName()
			+ ".SUPER_SAVED_STATE";
	
	private static final String KEY_IS_AUTO_PAGING_ENABLED = AdvancedViewPager.class.getName()
			+ ".IS_AUTO_PAGING_ENABLED";
	
	private static final String KEY_AUTO_PAGING_INTERVAL_MILLIS = AdvancedViewPager.class.getName()
			+ ".AUTO_PAGING_INTERVAL_MILLIS";
	
	// External listener that receives the inner ViewPager's page events.
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	private PageControl mPageControl;

	// auto-paging
	private Context mContext;
	private ViewPager mPager;
	private boolean mIsAutoPagingEnabled;
	private int mAutoPagingIntervalMillis;
	/**
	 * Moves one page forward and wraps from the last page to the first: with 3 pages and current
	 * 2, (2+1)%3 = 0. It does nothing with no adapter or a single page. It never reposts itself;
	 * the next run is scheduled by the listener once the animated scroll returns to idle.
	 */
	private final Runnable mAutoPagingTask = new Runnable() {
		@Override
		public void run() {
			if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
				int current = mPager.getCurrentItem();

				mPager.setCurrentItem((current + 1)
						% mPager.getAdapter().getCount(), true);
			}
		}
	};

    //===========================================================
    // Implements/Overrides
    //===========================================================

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle outState = new Bundle();
		outState.putParcelable(KEY_SUPER_SAVED_STATE, super.onSaveInstanceState());
		
		outState.putBoolean(KEY_IS_AUTO_PAGING_ENABLED, mIsAutoPagingEnabled);
		outState.putInt(KEY_AUTO_PAGING_INTERVAL_MILLIS, mAutoPagingIntervalMillis);
		
		return outState;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		super.onRestoreInstanceState(((Bundle)state).getParcelable(KEY_SUPER_SAVED_STATE));
		
		// Only the fields are restored; no timer is posted here, so the restored values take
		// effect at the next scroll-state change or setAdapter call.
		mIsAutoPagingEnabled = ((Bundle)state).getBoolean(KEY_IS_AUTO_PAGING_ENABLED, DEFAULT_AUTO_PAGING_ENABLED);
		mAutoPagingIntervalMillis = ((Bundle)state).getInt(KEY_AUTO_PAGING_INTERVAL_MILLIS, DEFAULT_AUTO_PAGING_INTERVAL_MILLIS);
	}
	
    //===========================================================
	// Constructors
	//===========================================================
    
    public AdvancedViewPager(Context context, AttributeSet attrs) {
    	// This is the only constructor, so the view has to be built with an AttributeSet, as
    	// happens during XML inflation.
    	super(context, attrs);
    	
    	mContext = context;
    	
		final TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.AdvancedViewPager);

		try {
			mIsAutoPagingEnabled = ta.getBoolean(R.styleable.AdvancedViewPager_autoPagingEnabled, DEFAULT_AUTO_PAGING_ENABLED);
			mAutoPagingIntervalMillis = ta.getInt(R.styleable.AdvancedViewPager_autoPagingInterval, DEFAULT_AUTO_PAGING_INTERVAL_MILLIS);
		} finally {
			ta.recycle();
		}
		
		// The pager is created in code rather than inflated, and it is the layout's first child.
		mPager = new ViewPager(mContext);

		final LayoutParams pagerParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mPager.setLayoutParams(pagerParams);

		addView(mPager);

		// The internal listener stays on the inner pager; outside listeners go through this
		// class's setter, so they never replace it.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				if (mPageControl != null) {
					mPageControl.setCurrentPage(position);
				}
				
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset,
					final int positionOffsetPixels) {
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageScrolled(position, positionOffset,
							positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
				if (mIsAutoPagingEnabled) {
					// Reset "auto-paging" timer
					mPager.removeCallbacks(mAutoPagingTask);
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						mPager.postDelayed(mAutoPagingTask,
								mAutoPagingIntervalMillis);
					}
				}
				
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
    }

    //===========================================================
	// Public Methods
	//===========================================================

    public void setAdapter(PagerAdapter adapter) {
		mPager.setAdapter(adapter);
		
		if (mIsAutoPagingEnabled) {
            // Reset "auto-paging" timer
			mPager.removeCallbacks(mAutoPagingTask);

	        // With zero or one page no timer is started, matching the task's own guard.
	        if (adapter.getCount() > 1) {
	            mPager.postDelayed(mAutoPagingTask,
	                    mAutoPagingIntervalMillis);
	        }
		}
		
		if (mPageControl != null) {
			// The only place the count reaches the PageControl.
			mPageControl.setPageCount(adapter.getCount());
		}
    }

    public void setPageControl(PageControl pageControl) {
    	// Only stores the control; it gets a count at the next setAdapter and the current page at
    	// the next page selection.
    	mPageControl = pageControl;
    }
    
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    	// Stored here rather than set on the pager, so the internal listener keeps running and
    	// forwards each event to it.
    	mOnPageChangeListener = listener;
    }
}
