package com.ralronia.aegis.offline;

import android.content.Context;

import com.ralronia.aegis.media.MediaInfo;

/**
 * Where one download stands. status is one of VdoDownloadManager's STATUS_ constants; reason is
 * the HTTP status or one of its REASON_ constants when it failed.
 */
public class DownloadStatus {
    public final MediaInfo mediaInfo;
    public final int status;
    public final int reason;
    public final String reasonDescription;
    public final int downloadPercent;
    public final String poster;
    public final long bytesDownloaded;
    private final long expiry;

    public DownloadStatus(MediaInfo mediaInfo, int status, int reason, String reasonDescription,
                          int downloadPercent, String poster, long bytesDownloaded, long expiry) {
        this.mediaInfo = mediaInfo;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.downloadPercent = downloadPercent;
        this.poster = poster;
        this.bytesDownloaded = bytesDownloaded;
        this.expiry = expiry;
    }

    /**
     * True once the licence that came with the download's grant has run out.
     */
    public boolean isExpired(Context context) {
        return expiry > 0 && expiry <= System.currentTimeMillis();
    }
}
