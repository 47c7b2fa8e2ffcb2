/*
 * Parses a UTF-8 WebVTT stream into a SubtitleTrack. parse checks the header and skips the header
 * block, then gathers non-blank lines into blocks separated by blank lines. cue turns each block
 * into a Caption or null, and time converts each timestamp to milliseconds. A bad header, timing
 * line or timestamp throws IOException.
 */
package captions;

import subtitles.SubtitleTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a WebVTT file into a SubtitleTrack; only cue timings and text are kept.
 */
public class SubtitleParser {
    // [hh:]mm:ss.ttt
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");

    public SubtitleTrack parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String header = reader.readLine();
        // A leading byte order mark is dropped so that the header check sees WEBVTT.
        if (header != null && header.startsWith("\uFEFF")) {
            header = header.substring(1);
        }
        if (header == null || !header.startsWith("WEBVTT")) {
            throw new IOException("not a WebVTT file: missing WEBVTT header");
        }
        // The rest of the header block is skipped.
        String line = header;
        // This stops at the first blank line, leaving line empty so the main loop runs. If the
        // stream ends first, no captions are read.
        while (line != null && !line.trim().isEmpty()) {
            line = reader.readLine();
        }

        List<Caption> captions = new ArrayList<>();
        List<String> block = new ArrayList<>();
        while (line != null) {
            line = reader.readLine();
            if (line != null && !line.trim().isEmpty()) {
                block.add(line);
            } else if (!block.isEmpty()) {
                Caption caption = cue(block);
                if (caption != null) {
                    captions.add(caption);
                }
                block.clear();
            }
        }
        return new SubtitleTrack(captions);
    }

    // One block as a caption, or null for NOTE, STYLE and REGION blocks.
    private static Caption cue(List<String> block) throws IOException {
        String first = block.get(0);
        if (first.matches("(NOTE|STYLE|REGION)([ \t].*)?")) {
            return null;
        }
        // An optional cue id line comes before the timing line.
        int t = first.contains("-->") ? 0 : 1;
        if (t >= block.size()) {
            throw new IOException("malformed WebVTT cue, no timing line: " + first);
        }
        String timing = block.get(t);
        int arrow = timing.indexOf("-->");
        if (arrow < 0) {
            throw new IOException("malformed WebVTT timing line: " + timing);
        }
        // Cue settings after the end time are ignored.
        String[] end = timing.substring(arrow + 3).trim().split("\\s+");
        long startMs = time(timing.substring(0, arrow).trim(), timing);
        long endMs = time(end[0], timing);
        // The text lines are joined with newlines; a cue with no text lines gets an empty string.
        String text = String.join("\n", block.subList(t + 1, block.size()));
        return new Caption(startMs, endMs, text);
    }

    private static long time(String s, String timing) throws IOException {
        Matcher m = TIME.matcher(s);
        if (!m.matches()) {
            throw new IOException("malformed WebVTT timing line: " + timing);
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004, and 02:03.004 without
        // hours gives 123004.
        return ((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4));
    }
}
