/*
 * Holds the display settings for one menu button. Every field starts at its Java default except
 * the colour, and each is filled by its setter with no checks. A new item reports item type 0
 * until setItemType is called.
 */
package com.dratavel.edu;

import com.dratavel.lib.utils.Common;

/**
 * One button of the menu screen, built by Model from the app's defaults (keyNTitle, keyNType ...).
 */
public class MoMenuItem {

    /**
     * Where the button sits in its row: left or right half, or the whole row.
     */
    public enum ButType { BUT_LEFT, BUT_RIGHT, BUT_DOUBLE }

    private String mTitle;
    private String mIconName;
    private String mUrl;
    private int mItemType;
    private boolean mLineAbove;
    private boolean mLineBelow;
    /**
     * Set independently of mButType; nothing here keeps this flag and BUT_DOUBLE in agreement.
     */
    private boolean mDouble;
    private boolean mFillButton;
    /**
     * -1 marks "no own colour", so getBG reports -1 until setBG is first called.
     */
    private int mBG = -1;
    /**
     * Null until setButType is called.
     */
    private ButType mButType;

    public MoMenuItem() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getIconName() {
        return mIconName;
    }

    public void setIconName(String iconName) {
        this.mIconName = iconName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * 0 contact, 10-19 models, 23 calendar, 30 web page, 40 family documents.
     */
    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        this.mItemType = itemType;
    }

    public void setLineAbove(boolean lineAbove) {
        this.mLineAbove = lineAbove;
    }

    public void setLineBelow(boolean lineBelow) {
        this.mLineBelow = lineBelow;
    }

    public boolean isDouble() {
        return mDouble;
    }

    public void setDouble(boolean isDouble) {
        this.mDouble = isDouble;
    }

    public boolean isFillButton() {
        return mFillButton;
    }

    public void setFillButton(boolean fillButton) {
        this.mFillButton = fillButton;
    }

    /**
     * The button's own colour; -1 when none was given.
     */
    public int getBG() {
        return mBG;
    }

    public void setBG(String colour) {
        // The colour text is converted once here, and getBG returns the int that Common.toRGB
        // produced from it.
        this.mBG = Common.toRGB(colour, "MoMenuItem");
    }

    public ButType getButType() {
        return mButType;
    }

    public void setButType(ButType butType) {
        this.mButType = butType;
    }
}
