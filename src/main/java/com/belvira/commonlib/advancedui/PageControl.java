/*
 * Shows one ImageView dot per page in a horizontal row and marks the current page by giving its
 * dot page_control_on and every other dot page_control_off. setPageCount rebuilds the dots and
 * selects page 0, and setCurrentPage repaints them. Both methods rely on mPageCount matching the
 * number of children. The count and position are saved in a Bundle and replayed through the same
 * two methods on restore.
 */
package com.belvira.commonlib.advancedui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvira.phonestack.R;

/**
 * Page indicator view.<br>
 * Always call {@link #setPageCount(int)} before using this view.
 * 
 */
public class PageControl extends LinearLayout {

    private static final String KEY_SUPER_SAVED_STATE = new StringBuilder(PageControl.class.getName()).append(".SUPER_SAVED_STATE").toString(); //$NON-NLS-1$
    private static final String KEY_PAGE_COUNT        = new StringBuilder(PageControl.class.getName()).append(".PAGE_COUNT").toString(); //$NON-NLS-1$
    private static final String KEY_CURRENT_POSITION  = new StringBuilder(PageControl.class.getName()).append(".CURRENT_POSITION").toString(); //$NON-NLS-1$

    /**
     * Number of dots. setCurrentPage loops up to this value and casts each child, so it must equal
     * the child count built by setPageCount.
     */
    private int                 mPageCount;
    /**
     * Index of the highlighted dot. A value outside 0..mPageCount-1 leaves every dot off.
     */
    private int                 mCurrentPosition;

    public PageControl(Context context) {
        super(context);
        initialize();
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * All three constructors call this, so the dots are always laid out left to right.
     */
    private void initialize() {
        setOrientation(HORIZONTAL);
    }

    /**
     * Wraps the parent state in the same Bundle so the parent view can still restore its own
     * state.
     */
    @Override protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_SAVED_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_PAGE_COUNT, mPageCount);
        bundle.putInt(KEY_CURRENT_POSITION, mCurrentPosition);
        return bundle;
    }

    /**
     * The state must be the Bundle built by onSaveInstanceState, because any other Parcelable
     * fails the cast.
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle)state).getParcelable(KEY_SUPER_SAVED_STATE));
        mPageCount = ((Bundle)state).getInt(KEY_PAGE_COUNT, 0);
        mCurrentPosition = ((Bundle)state).getInt(KEY_CURRENT_POSITION, 0);
        // setPageCount resets the selection, so keep the restored position
        final int restoredPosition = mCurrentPosition;
        setPageCount(mPageCount);
        setCurrentPage(restoredPosition);
    }

    /**
     * Removes all children before adding the new ImageViews, so repeated calls never pile up dots.
     * For example, setPageCount(3) gives on, off, off. With a count of 0 or less, no dots are
     * added and mCurrentPosition keeps its old value.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        removeAllViews();
        for (int i = 0; i < mPageCount; i++) {
            final ImageView imageView = new ImageView(getContext());
            addView(imageView);
        }
        if (pageCount > 0) {
            setCurrentPage(0);
        }
    }

    /**
     * Stores the position even when it is out of range. With 3 pages, position 1 paints off, on,
     * off.
     */
    public void setCurrentPage(int position) {
        mCurrentPosition = position;
        for (int i = 0; i < mPageCount; i++) {
            final ImageView imageView = (ImageView)getChildAt(i);
            imageView.setImageResource(i == mCurrentPosition ? R.drawable.page_control_on : R.drawable.page_control_off);
        }
    }
}
