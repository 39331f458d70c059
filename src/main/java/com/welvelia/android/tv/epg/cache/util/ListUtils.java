package com.welvelia.android.tv.epg.cache.util;

import java.util.List;

/**
 * Classe utilitaire regroupant les opérations sur les listes
 *
 */
public class ListUtils {

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(List<? extends Object> items) {
        return items == null || items.isEmpty();
    }

}
