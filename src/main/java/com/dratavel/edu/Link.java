/*
 * Holds one node of a content tree. The constructor fills the names, URLs, size, user types,
 * description and children, while the leaf and calendar flags and the text are set afterwards and
 * read false or null until then. Children live in mLinks, so a folder nests further Links, and
 * setLinks can attach them after the folder exists.
 */
package com.dratavel.edu;

import java.util.Vector;

/**
 * One entry of a model (content list): a document, page, action, note, calendar row or folder.
 * ChoicesActivity reads the fields directly.
 */
public class Link {
    String mName;
    String mUrlString;
    long mSize;
    int mUserTypes;
    /**
     * Stored as given by the constructor or by setLinks, so a node built with null has no child
     * list.
     */
    Vector<Link> mLinks;
    String mText;
    String mRelativeIconName;
    String mRelativeUrlString;
    private String mDesc;
    private boolean mLeaf;
    private boolean mCalendar;

    /**
     * url and iconUrl are the prepared forms; relIcon and relUrl carry the model's folder. A
     * calendar row keeps its date in relIcon. userTypes is a bitmask, 0 for every user.
     */
    public Link(String name, String iconUrl, String url, Vector<Link> links, int showType,
                long fileSize, String relIcon, String relUrl, int userTypes, String desc) {
        this.mName = name;
        this.mUrlString = url;
        this.mLinks = links;
        this.mSize = fileSize;
        this.mRelativeIconName = relIcon;
        this.mRelativeUrlString = relUrl;
        this.mUserTypes = userTypes;
        this.mDesc = desc;
    }

    public boolean isLeaf() {
        return mLeaf;
    }

    public void setLeaf(boolean leaf) {
        this.mLeaf = leaf;
    }

    public boolean isCalendar() {
        return mCalendar;
    }

    public void setCalendar(boolean calendar) {
        this.mCalendar = calendar;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setLinks(Vector<Link> links) {
        this.mLinks = links;
    }

    /**
     * The HTML description of the model, held by its top-level links only.
     */
    public String getDescription() {
        return mDesc;
    }
}
