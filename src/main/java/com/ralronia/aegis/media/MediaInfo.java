/*
 * Holds the platform's fields for one media, fixed at construction. Platform.mediaInfo always sets
 * type to 1.
 */
package com.ralronia.aegis.media;

/**
 * What the platform says about a media; duration in milliseconds.
 */
public class MediaInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    /**
     * As an int in milliseconds, it tops out at 2,147,483,647 ms, about 24.8 days.
     */
    public final int duration;

    public MediaInfo(int type, String mediaId, String title, String description, int duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }
}
