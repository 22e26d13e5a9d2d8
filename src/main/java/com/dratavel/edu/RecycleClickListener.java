/*
 * Has a single method, so callers may implement it with a lambda.
 */
package com.dratavel.edu;

/**
 * Told the position of the row tapped in AppsAdapter.
 */
public interface RecycleClickListener {
    void onListItemClick(int position);
}
