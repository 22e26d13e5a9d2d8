/*
 * Declared in the order notUsed, load, loaded, so their ordinals run 0, 1 and 2.
 */
package com.dratavel.edu;

/**
 * State of one model: not offered by the app, to be fetched, or fetched and cached.
 */
public enum ModelStatus {
    notUsed, load, loaded
}
