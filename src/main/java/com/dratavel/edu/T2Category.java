package com.dratavel.edu;

/**
 * A category of the app's content; only held in lists.
 */
public class T2Category {
}
