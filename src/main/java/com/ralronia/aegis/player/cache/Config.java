package com.ralronia.aegis.player.cache;

/**
 * Pre-cache settings: the most the cache may hold, in MB.
 */
public class Config {
    /**
     * In MB; the default 100 lets evict keep up to 104857600 bytes.
     */
    private int cacheSize = 100;

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSizeInMb) {
        this.cacheSize = cacheSizeInMb;
    }
}
