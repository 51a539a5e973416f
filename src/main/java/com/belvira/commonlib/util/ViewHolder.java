/*
 * Caches a row's child views in a SparseArray kept as the row's tag, keyed by view id.
 */
package com.belvira.commonlib.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps a row's child views with the row, so a recycled row looks each one up only once.
 */
public class ViewHolder {
    private ViewHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View rowView, int id) {
        // The row's tag is taken over for this cache, so it must hold either nothing or this
        // SparseArray.
        SparseArray<View> viewHolder = (SparseArray<View>) rowView.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            rowView.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = rowView.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
