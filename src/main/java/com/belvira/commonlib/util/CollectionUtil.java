/*
 * Checks that every element of one collection is contained in another; an empty subset always
 * passes.
 */
package com.belvira.commonlib.util;

import java.util.Collection;

/**
 * Utilities on {@link java.util.Collection} classes.
 *
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static <T> boolean isSubsetOf(Collection<T> subset, Collection<T> superset) {
        for (T item: subset) {
            if (!superset.contains(item)) {
                return false;
            }
        }
        return true;
    }
}
