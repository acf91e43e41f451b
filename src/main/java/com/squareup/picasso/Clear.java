/*
 * Empties a Picasso instance's cache by reaching its cache field from within the same package.
 */
package com.squareup.picasso;

/**
 * Picasso缓存清除类
 */

public class Clear {
    public static void ClearCache(Picasso p) {
        p.cache.clear();
    }
}
