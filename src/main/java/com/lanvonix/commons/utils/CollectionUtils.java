package com.lanvonix.commons.utils;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public final class CollectionUtils {

    /**
     * Static helpers only; no instances.
     */
    private CollectionUtils() {
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(final Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
