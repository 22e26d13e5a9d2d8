package com.dratavel.edu;

/**
 * A tag of the app's users; only held in lists.
 */
public class Tag {
}
