package com.ralronia.aegis.media;

/**
 * The media a player has loaded the metadata of.
 */
public class PlayerOption {
    /**
     * The metadata of the media the player has loaded.
     */
    public final MediaInfo mediaInfo;

    public PlayerOption(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
