package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.ParsedSubtitles;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads WebVTT cues line by line; each cue is added when a blank line or the end of input follows
 * its text.
 */
public class WebVttParser {

    private enum ParseState {
        NONE, // denotes SIGNATURE line not encountered yet
        SIGNATURE,
        EMPTY_LINE,
        CUE_ID,
        CUE_TIMECODE,
        CUE_TEXT,
    }

    private static final String[] BYTE_ORDER_MARKS = new String[]{"\uFEFF",};

    public ParsedSubtitles parse(InputStream is) throws Exception {
        return parse(is, false);
    }

    public String stripByteOrderMark(String inputString){
        for(String byteOrderMark : BYTE_ORDER_MARKS){
            if(inputString.startsWith(byteOrderMark)){
                return inputString.substring(1);
            }
        }
        return inputString;
    }

    public ParsedSubtitles parse(InputStream is, boolean isStrict) throws Exception {
        String line;
        ParsedSubtitles subtitles = new ParsedSubtitles();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8));
        ParseState parseState = ParseState.NONE;
        StringBuilder cueTextSb = new StringBuilder();
        SubtitleCue subtitleCue = null;
        while ((line = reader.readLine()) != null
                || parseState == ParseState.CUE_TIMECODE || parseState == ParseState.CUE_TEXT) {
            line = line == null ? "" : line.trim(); // end of input closes an open cue as a blank line does
            // remove zero width no break BOM if required
            if(parseState == ParseState.NONE){
                line = stripByteOrderMark(line);
            }
            if ((parseState == ParseState.NONE) && line.matches("WEBVTT([ \t].*)?")) {
                parseState = ParseState.SIGNATURE;
                continue;
            }
            if (parseState == ParseState.SIGNATURE && !line.contains("-->")) {
                // header lines such as "Kind: captions" run up to the first blank line
                if (line.isEmpty()) parseState = ParseState.EMPTY_LINE;
                continue;
            }
            if (parseState == ParseState.SIGNATURE || parseState == ParseState.EMPTY_LINE) {
                if (line.isEmpty()) {
                    //ignore empty lines
                    continue;
                }
                subtitleCue = new SubtitleCue();
                parseState = ParseState.CUE_ID;
                // A line shorter than 16 characters, or with no "-->" at index 13 (hour form) or
                // 10 (minute form), is taken as a cue id; otherwise it falls through and is parsed
                // as the timecode.
                if ((line.length() < 16)
                        || !(line.substring(13, 16).equals("-->") || line.substring(10, 13).equals("-->"))) {
                    //assume this is a cue id
                    subtitleCue.setId(line);
                    continue;
                }
                //Cue ID line not found, this line is parsed as the timecode
            }
            if (parseState == ParseState.CUE_ID) {
                // Hour form "00:01:02.500 --> 00:01:04.000" puts "-->" at index 13 and needs at
                // least 29 characters; text after index 29 (cue settings) is ignored.
                if (line.length() >= 29 && line.substring(13, 16).equals("-->")) {
                    long startTimeCode = parseTimecode(line.substring(0, 12));
                    long endTimeCode = parseTimecode(line.substring(17, 29));
                    subtitleCue.setStartTime(startTimeCode);
                    subtitleCue.setEndTime(endTimeCode);
                }else if(line.length() >= 23 && line.substring(10,13).equals("-->")){
                    long startTimeCode = parseTimecode(line.substring(0, 9));
                    long endTimeCode = parseTimecode(line.substring(14, 23));
                    subtitleCue.setStartTime(startTimeCode);
                    subtitleCue.setEndTime(endTimeCode);
                } else {
                    throw new Exception(String.format("Timecode textLine is badly formatted: %s", line));
                }
                parseState = ParseState.CUE_TIMECODE;
            } else if (parseState == ParseState.CUE_TIMECODE && line.isEmpty() && isStrict) {
                // Empty cue text is rejected in strict mode
                throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s", subtitleCue.getStartTime()));
            } else if ((parseState == ParseState.CUE_TIMECODE || parseState == ParseState.CUE_TEXT) && line.isEmpty()) {
                subtitleCue.setLines(parseCueText(cueTextSb.toString()));
                subtitles.add(subtitleCue);
                cueTextSb = new StringBuilder();
                parseState = ParseState.EMPTY_LINE;
            } else if (parseState == ParseState.CUE_TIMECODE || parseState == ParseState.CUE_TEXT) {
                if (cueTextSb.length() > 0) {
                    cueTextSb.append("\n");
                }
                cueTextSb.append(line);
                parseState = ParseState.CUE_TEXT;
            } else {
                // Reached for any non-blank line before the WEBVTT signature, including a file
                // whose first line is not WEBVTT alone or followed by a space or tab and a title.
                throw new Exception(String.format("Unexpected line: %s", line));
            }
        }
        return subtitles;
    }

    /**
     * Accepts "HH:MM:SS.mmm" (12 chars) or "MM:SS.mmm"; "00:01:02.500" gives 3600000*0 + 60000*1 +
     * 1000*2 + 500 = 62500 ms. Separators are not checked, only the digit fields.
     */
    private long parseTimecode(String timeCode) throws Exception {
        try {
            if (timeCode.length() == 12) {
                return Long.parseLong(timeCode.substring(0, 2)) * 60 * 60 * 1000
                        + Long.parseLong(timeCode.substring(3, 5)) * 60 * 1000
                        + Long.parseLong(timeCode.substring(6, 8)) * 1000 + Long.parseLong(timeCode.substring(9, 12));
            }
            return Long.parseLong(timeCode.substring(0, 2)) * 60 * 1000 +
                    Long.parseLong(timeCode.substring(3, 5)) * 1000 + Long.parseLong(timeCode.substring(6, 9));
        } catch (NumberFormatException e) {
            throw new Exception(String.format("Unable to parse time code: %s", timeCode));
        }
    }

    /**
     * Splits cue text on newlines and drops tags: "<b>hi</b>" becomes "hi". Openers like "<b>" are
     * cut as soon as their three characters are seen; "<v Bob>" and "<c.x>" are cut whole when '>'
     * arrives.
     */
    private List parseCueText(String cueText) {
        StringBuilder tmp = new StringBuilder();
        List lines = new ArrayList();
        int tagStart = -1; // where an open "<v ", "<c." or "<c " tag began
        for (int i = 0; i < cueText.length(); i++) {
            char chr = cueText.charAt(i);
            if (chr != '\n') {
                tmp.append(chr);
            }
            String lt3 = tmp.substring(Math.max(0, tmp.length() - 3), tmp.length());
            if (lt3.equals("<b>") || lt3.equals("<u>") || lt3.equals("<i>")) {
                tmp = new StringBuilder(tmp.substring(0, tmp.length() - 3));
            } else if (lt3.equals("<v ") || lt3.equals("<c.") || lt3.equals("<c ")) {
                tagStart = tmp.length() - 3;
            } else if (chr == '>') {
                // Removes all tags, '/' signals processing of end tags.
                int offset = lt3.charAt(0) == '/' ? 4 : 1;
                tmp = new StringBuilder(tmp.substring(0, tagStart >= 0 ? tagStart : tmp.length() - offset));
                tagStart = -1;
            } else if (chr != '\n' && i < cueText.length() - 1) {
                continue;
            }
            // A line is emitted on each newline, even when empty, and once more at the final
            // character if text remains.
            if (chr == '\n' || tmp.length() != 0) {
                if (chr != '\n' && i != cueText.length() - 1) {
                    continue;
                }
                lines.add(tmp.toString());
                tmp = new StringBuilder();
            }
        }
        return lines;
    }
}
