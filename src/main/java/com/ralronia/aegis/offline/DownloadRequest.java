/*
 * Wraps a DownloadSelections. Only the nested Builder can construct it, and it adds no checks.
 */
package com.ralronia.aegis.offline;

/**
 * A download to enqueue.
 */
public class DownloadRequest {
    public final DownloadSelections downloadSelections;

    private DownloadRequest(DownloadSelections downloadSelections) {
        this.downloadSelections = downloadSelections;
    }

    public static class Builder {
        private final DownloadSelections downloadSelections;

        public Builder(DownloadSelections downloadSelections) {
            this.downloadSelections = downloadSelections;
        }

        /**
         * Each build returns a new request that shares the same DownloadSelections object.
         */
        public DownloadRequest build() {
            return new DownloadRequest(downloadSelections);
        }
    }
}
