package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

/**
 * The cues of one subtitle file, in the order they were read.
 */
public class ParsedSubtitles {
    private final List<SubtitleCue> cues = new ArrayList<>();

    public void add(SubtitleCue cue) {
        cues.add(cue);
    }

    /**
     * Returns the live list; cues added later show through it.
     */
    public List<SubtitleCue> getCues() {
        return cues;
    }
}
