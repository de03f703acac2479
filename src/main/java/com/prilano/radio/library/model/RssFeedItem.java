/*
 * Represents one row of an RSS feed list, either an article or an ad slot.
 */
package com.prilano.radio.library.model;

import com.prilano.advertising.feed.v1.Ad;

import java.util.Date;

public class RssFeedItem {
    public final Date date;
    public final String author;
    public final String description;
    public final String imageUrl;
    public final String link;
    public final String title;
    public final Ad ad;


    public RssFeedItem(final Date date, final String author, final String description, final String imageUrl, final String link, final String title) {
        this.date = date;
        this.author = author;
        this.description = description;
        this.imageUrl = imageUrl;
        this.link = link;
        this.title = title;
        // ad stays null for article items, which is how the two kinds are told apart.
        this.ad = null;
    }

    public RssFeedItem(final Ad ad) {
        this.ad = ad;

        // An ad item gets the current time and empty strings, so readers of these fields never see
        // null.
        this.date = new Date();
        this.author = "";
        this.description = "";
        this.imageUrl = "";
        this.link = "";
        this.title = "";
    }
}
