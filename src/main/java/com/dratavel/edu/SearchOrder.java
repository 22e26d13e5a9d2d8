/*
 * Holds no data or behaviour; callers branch on which constant they pass.
 */
package com.dratavel.edu;

/**
 * Where MoCache looks for a file: the cache before the assets, or the cache alone.
 */
public enum SearchOrder {
    CHECKCACHEFIRST, LOADCACHEONLY
}
