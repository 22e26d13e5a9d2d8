/*
 * Parses the path once in the constructor, keeping the indexes of the last separator and the
 * extension dot, so the three accessors only cut substrings.
 */
package com.dratavel.lib.utils;

/**
 * Splits a path into directory, base name and extension.
 */
public class Filename {
    private final String mPath;
    private final int mSep;
    private final int mDot;

    /**
     * The extension starts after the last extSeparator of the last path part; without one it is
     * empty.
     */
    public Filename(String path, char separator, char extSeparator) {
        mPath = path;
        mSep = path.lastIndexOf(separator);
        int dot = path.lastIndexOf(extSeparator);
        // A dot before the last separator belongs to a directory: "a.b/c" puts mDot at the end,
        // giving the extension "" and the filename "c".
        mDot = dot > mSep ? dot : path.length();
    }

    // "json/aboutus.json" gives "json"
    public String extension() {
        return mDot < mPath.length() ? mPath.substring(mDot + 1) : "";
    }

    // "json/aboutus.json" gives "json/aboutus"
    public String withoutExtension() {
        return mPath.substring(0, mDot);
    }

    // "json/aboutus.json" gives "aboutus"
    public String filename() {
        return mPath.substring(mSep + 1, mDot);
    }
}
