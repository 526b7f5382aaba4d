/*
 * Pairs a numeric id with a video link string, both set in the constructor and read back through
 * getters.
 */
package com.norralor.android.model;

public class Campaign {

    String youtube_link;
    int id;

    public Campaign(int id, String youtube_link) {
        this.id = id;
        this.youtube_link = youtube_link;
    }

    public String getVideoLink() {
        return youtube_link;
    }

    public int getId() {
        return id;
    }
}
