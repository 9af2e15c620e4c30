/*
 * Checks that the WebVTT parser turns UTF-8 text into ordered cues with millisecond times and
 * plain text, and that it throws on malformed input in both strict and lenient mode.
 */
package com.ralronia.aegis.player.internal.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralronia.aegis.core.subtitle.ParsedSubtitles;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WebVttParserTest {
    private static ParsedSubtitles parse(String text, boolean strict) throws Exception {
        return new WebVttParser().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), strict);
    }

    @Test
    public void parsesCuesInOrderWithTimesAndTextUpToTheEndOfInput() throws Exception {
        // The BOM and header lines are skipped, and "intro" becomes the first cue's id.
        // 00:01:02.500 gives 62 × 1000 + 500 = 62500 ms, and the hourless 01:05.000 gives 65000.
        // Markup tags are dropped from the second cue's text.
        List<SubtitleCue> cues = parse("\uFEFFWEBVTT - Sample\nKind: captions\nLanguage: en\n\nintro\n00:01:02.500 --> 00:01:04.000 align:start\nHello\nthere\n\n"
                + "01:05.000 --> 01:06.250\n<v Bob>Second</v> <b>bold</b>\n", false).getCues();
        assertEquals(2, cues.size());
        assertEquals("intro", cues.get(0).getId());
        assertEquals(62500, cues.get(0).getStartTime());
        assertEquals(64000, cues.get(0).getEndTime());
        assertEquals("Hello\nthere", cues.get(0).getText());
        assertEquals(65000, cues.get(1).getStartTime());
        assertEquals(66250, cues.get(1).getEndTime());
        assertEquals("Second bold", cues.get(1).getText());
    }

    @Test
    public void rejectsBadInput() {
        // The first two inputs fail only in strict mode, each for a cue with no text. The last two
        // fail even in lenient mode: one has a non-numeric seconds field and the other has no
        // WEBVTT header.
        assertThrows(Exception.class, () -> parse("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\n\n", true));
        assertThrows(Exception.class, () -> parse("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\n", true));
        assertThrows(Exception.class, () -> parse("WEBVTT\n\n00:00:01.000 --> 00:00:xx.000\nText\n\n", false));
        assertThrows(Exception.class, () -> parse("00:00:01.000 --> 00:00:02.000\nText\n\n", false));
    }
}
