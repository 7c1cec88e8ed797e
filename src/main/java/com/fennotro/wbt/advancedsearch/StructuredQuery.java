/*
 * Turns a request such as "three hymns about grace, then a song about hope" into an ordered list
 * of Parts, each with a song count from 1 to 30 and the text describing those songs. parse
 * lowercases the input, rewrites number words as digits, splits it at punctuation and words like
 * "then", and finds count markers in each piece with the patterns below. A piece with two or more
 * markers is cut at each marker, and a piece with none is appended to the previous Part as an
 * extra clause.
 */
package com.fennotro.wbt.advancedsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a free-text playlist request into parts, each with a song count
 * and the text describing what those songs should be.
 */
public final class StructuredQuery {

    /**
     * Fields are mutable because parse later appends modifier clauses to the text of the most
     * recent Part.
     */
    public static final class Part {
        public int count;
        public String text;
        public Part(int count, String text) { this.count = count; this.text = text; }
    }

    private static final String TRIM = " \t,";

    /**
     * Replacements run in insertion order, so "a couple of" becomes "2" before "a couple" can
     * match it and leave a stray "of".
     */
    private static final Map<String, String> NUM_WORDS = new LinkedHashMap<>();
    static {
        NUM_WORDS.put("a couple of", "2");
        NUM_WORDS.put("a couple", "2");
        NUM_WORDS.put("a few", "3");
        NUM_WORDS.put("one", "1");   NUM_WORDS.put("two", "2");
        NUM_WORDS.put("three", "3"); NUM_WORDS.put("four", "4");
        NUM_WORDS.put("five", "5");  NUM_WORDS.put("six", "6");
        NUM_WORDS.put("seven", "7"); NUM_WORDS.put("eight", "8");
        NUM_WORDS.put("nine", "9");  NUM_WORDS.put("ten", "10");
        NUM_WORDS.put("eleven", "11"); NUM_WORDS.put("twelve", "12");
        NUM_WORDS.put("thirteen", "13"); NUM_WORDS.put("fourteen", "14");
        NUM_WORDS.put("fifteen", "15"); NUM_WORDS.put("sixteen", "16");
        NUM_WORDS.put("seventeen", "17"); NUM_WORDS.put("eighteen", "18");
        NUM_WORDS.put("nineteen", "19"); NUM_WORDS.put("twenty", "20");
    }

    /**
     * The trailing + makes a run of separators such as ", then" a single split point; a leading
     * separator still gives an empty piece, which parse skips.
     */
    private static final Pattern SPLIT_RE = Pattern.compile(
            "(?:[.;,\\n]|\\bthen\\b|\\bafter that\\b|\\bfollowed by\\b)+");
    /**
     * Matches a one- or two-digit number, up to three words and a song noun: "3 upbeat gospel
     * hymns" gives group 1 = "3".
     */
    private static final Pattern COUNT_RE = Pattern.compile(
            "\\b(\\d{1,2})\\s+(?:[a-z-]+\\s+){0,3}(?:songs?|tracks?|hymns?|tunes?|ones)\\b");
    /**
     * Matches forms like "songs 3-5" with a hyphen, en dash or em dash; parse counts that as 5 - 3
     * + 1 = 3 songs.
     */
    private static final Pattern RANGE_RE = Pattern.compile(
            "\\bsongs?\\s*(\\d{1,2})\\s*[\\u2013\\u2014-]\\s*(\\d{1,2})\\b");
    private static final Pattern POSITION_RE = Pattern.compile("\\bsongs?\\s*\\d{1,2}\\b");
    private static final Pattern A_SONG_RE = Pattern.compile(
            "\\ban?\\s+(?:[a-z-]+\\s+){0,2}(?:song|track|hymn|tune)\\b");
    private static final Pattern ABOUT_RE = Pattern.compile("\\b(\\d{1,2})\\s+about\\b");

    private StructuredQuery() {}

    public static List<Part> parse(String input) {
        List<Part> out = new ArrayList<>();
        // Lowercasing here lets every pattern and number word be written in lower case only.
        String t = (input == null ? "" : input).trim().toLowerCase();
        if (t.isEmpty()) return out;

        for (Map.Entry<String, String> e : NUM_WORDS.entrySet()) {
            // The word boundaries stop "one" from being rewritten inside "someone" or "ones".
            t = t.replaceAll("\\b" + Pattern.quote(e.getKey()) + "\\b", e.getValue());
        }

        String[] pieces = SPLIT_RE.split(t);
        for (String rawPart : pieces) {
            String part = trim(rawPart, TRIM);
            if (part.isEmpty()) continue;

            // Collect EVERY count marker in this piece("2 about A/C ... 2 about I").
            List<int[]> markers = new ArrayList<>(); // int[]{start, count}
            // A count match and an about match can share a start: "2 about love songs" gives two
            // markers at 0.
            Matcher cm = COUNT_RE.matcher(part);
            while (cm.find()) markers.add(new int[]{cm.start(), parseIntSafe(cm.group(1))});
            Matcher am = A_SONG_RE.matcher(part);
            while (am.find()) markers.add(new int[]{am.start(), 1});
            Matcher abm = ABOUT_RE.matcher(part);
            while (abm.find()) markers.add(new int[]{abm.start(), parseIntSafe(abm.group(1))});

            if (markers.size() >= 2) {
                // Several parts in one segment: each group becomes its own Part.
                Collections.sort(markers, (x, y) -> Integer.compare(x[0], y[0]));
                for (int i = 0; i < markers.size(); i++) {
                    int start = markers.get(i)[0];
                    int end = (i + 1 < markers.size()) ? markers.get(i + 1)[0] : part.length();
                    // Markers sharing a start give an empty span, and skipping it lets the last of
                    // them take the whole text, so "2 about love songs" still yields one Part.
                    if (end <= start) continue;
                    String q = trim(part.substring(start, end), TRIM);
                    // Drops a joining " and", so "2 about grace and 2 about hope" gives "2 about
                    // grace" and "2 about hope".
                    if (q.endsWith(" and")) q = trim(q.substring(0, q.length() - 4), TRIM);
                    if (!q.isEmpty()) out.add(new Part(clamp(markers.get(i)[1]), q));
                }
                continue;
            }

            int count = 0;
            Matcher rm = RANGE_RE.matcher(part);
            // Checks run from most to least specific: a range first, so "songs 3-5" is not read as
            // the single position "song 3", then an explicit count, "N about", a position, and
            // finally "a song".
            if (rm.find()) {
                int a = parseIntSafe(rm.group(1)), b = parseIntSafe(rm.group(2));
                // A reversed range such as "songs 5-2" counts as one song.
                count = (b >= a) ? (b - a + 1) : 1;
            } else {
                Matcher c1 = COUNT_RE.matcher(part);
                if (c1.find()) count = parseIntSafe(c1.group(1));
                else {
                    Matcher ab = ABOUT_RE.matcher(part);
                    if (ab.find()) count = parseIntSafe(ab.group(1));
                    else if (POSITION_RE.matcher(part).find()) count = 1;
                    else if (A_SONG_RE.matcher(part).find()) count = 1;
                }
            }
            // A piece with no count modifies the previous Part: "3 hymns, upbeat" ends as one Part
            // with text "3 hymns, upbeat", while a countless first piece is dropped.
            if (count > 0) out.add(new Part(clamp(count), part));
            else if (!out.isEmpty()) {
                Part last = out.get(out.size() - 1);
                last.text = last.text + ", " + part;   // attach modifier clause
            }
        }
        return out;
    }

    /**
     * A 0 from parseIntSafe in the multi-marker path becomes 1 here.
     */
    private static int clamp(int c) { return Math.max(1, Math.min(30, c)); }

    private static int parseIntSafe(String s) {
        // A 0 result is read as no count by the single-marker path.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
    /**
     * Returns an empty string when every character is in the set.
     */
    private static String trim(String s, String chars) {
        int a = 0, b = s.length();
        while (a < b && chars.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && chars.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }
}
