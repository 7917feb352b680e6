/*
 * Holds one feed item: its text fields, image URL, read and new flags, and a publication date
 * parsed from feed text. getId() is computed from the link on every call rather than stored, so
 * changing the link also changes the id. compareTo gives the date order that callers sort by.
 */
package com.alvonia.insight.rssreader.model;

import com.alvonia.insight.rssreader.utils.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One feed item. Articles are stored by id, which is derived from the link, and they sort by
 * their publication date.
 */
public class Article implements Serializable, Comparable<Article> {

    private static final long serialVersionUID = 1L;

    /** The date formats of the feeds' pubDate element (RFC 822 and a variant without weekday). */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z"};

    /**
     * Text fields start as empty strings, not null; pubDate and imageUrl start as null.
     */
    private String title = "";
    private String link = "";
    private String description = "";
    private Date pubDate;
    private String imageUrl;
    private boolean read;
    private boolean isNew;

    public String getId() {
        return StringUtils.md5(link);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /** Sets the date from the feed's text; a text in no known format leaves no date. */
    public void setPubDate(String text) {
        // The date is reset first, so a failed parse does not keep an earlier date.
        pubDate = null;
        // The formats are tried in order and the first that parses wins. Locale.US lets English
        // day and month names parse whatever the device locale is. A text without a weekday fails
        // the first format and parses with the second; one without seconds parses with the third.
        for (String format : DATE_FORMATS) {
            try {
                pubDate = new SimpleDateFormat(format, Locale.US).parse(text.trim());
                return;
            } catch (ParseException e) {
                // Try the next format.
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /** Older articles come first; an article without a date counts as the oldest. */
    @Override
    public int compareTo(Article other) {
        // Null dates sort first. Null against a date gives -1, a date against null gives 1, and
        // two nulls give 0; otherwise Date order applies.
        if (pubDate == null || other.pubDate == null) {
            return pubDate == null ? (other.pubDate == null ? 0 : -1) : 1;
        }
        return pubDate.compareTo(other.pubDate);
    }
}
