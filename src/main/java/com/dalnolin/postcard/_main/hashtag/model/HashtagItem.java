/*
 * Read-only holder for a hashtag string and its integer up count.
 */
package com.dalnolin.postcard._main.hashtag.model;

public class HashtagItem {
    private String tag;
    private int up;

    public String getTag() {
        return tag;
    }

    public int getUp() {
        return up;
    }
}
