package com.ralronia.aegis.media;

/**
 * One track of a media. Types: 1 audio, 2 video, 3 subtitle. byteSize is the size the platform
 * gives for the track's bytes, when it gives one.
 */
public class Track {
    /** Selecting it turns captions off. */
    public static final Track DISABLE_CAPTIONS = new Track(-1, 3, 0, 0, 0, null, null, null, null);
    /** Selecting it lets the player choose the video track again. */
    public static final Track SET_ADAPTIVE = new Track(-2, 2, 0, 0, 0, null, null, null, null);

    public final int id;
    public final int type;
    public final int height;
    public final int width;
    public final int bitrate;
    public final String language;
    public final String label;
    public final String codecs;
    /**
     * Null when the platform gave no size, which differs from 0.
     */
    public final Long byteSize;

    public Track(int id, int type, int height, int width, int bitrate, String language, String label,
                 String codecs, Long byteSize) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codecs = codecs;
        this.byteSize = byteSize;
    }
}
