package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * One WebVTT cue: its id, start and end times in milliseconds and its text lines.
 */
public class SubtitleCue {
    private String id;
    private long startTime;
    private long endTime;
    /**
     * Starts empty, so getText gives an empty string for a cue without lines. getLines returns
     * this list itself, so adding to it changes the cue's text.
     */
    private List<String> lines = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /**
     * The lines joined by newlines.
     */
    public String getText() {
        return String.join("\n", lines);
    }
}
