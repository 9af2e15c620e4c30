package com.ralronia.aegis.player;

/**
 * The span a loaded media plays over, in milliseconds.
 */
public class VdoTimeLine {
    public final long startMs;
    public final long endMs;

    /**
     * Values are stored as given; nothing checks that endMs is at least startMs.
     */
    public VdoTimeLine(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
