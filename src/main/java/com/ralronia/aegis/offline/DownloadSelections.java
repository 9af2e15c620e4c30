package com.ralronia.aegis.offline;

/**
 * The tracks chosen for download, as indices into the options' available tracks.
 */
public class DownloadSelections {
    public final DownloadOptions downloadOptions;
    /**
     * Indices into downloadOptions.availableTracks: {0, 2} picks the first and third tracks.
     */
    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions downloadOptions, int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
