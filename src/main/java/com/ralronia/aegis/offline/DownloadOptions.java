package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * What a media offers for download. Options fetched from the platform also carry the grant the
 * download is made with, its licence expiry and the poster.
 */
public class DownloadOptions {
    public final String mediaId;
    public final MediaInfo mediaInfo;
    public final Track[] availableTracks;
    /**
     * Package-private and set by OptionsDownloader. They stay unset on options built through the
     * public constructor.
     */
    String grant;
    long expiry;
    String poster;

    public DownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] availableTracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
