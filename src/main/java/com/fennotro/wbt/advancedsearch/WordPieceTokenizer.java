/*
 * Converts text into vocabulary ids in three stages: normalize cleans and lowercases the text and
 * strips accents, splitOnWhitespaceAndPunct cuts it into words with each punctuation character as
 * a word of its own, and wordpiece maps each word to one or more ids by greedy longest-prefix
 * matching. encode adds no special tokens, and the vocabulary map is only read, never changed.
 */
package com.fennotro.wbt.advancedsearch;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BERT-style BasicTokenizer clean-up followed by WordPiece.
 */
public final class WordPieceTokenizer {
    /**
     * Words longer than this many UTF-16 chars map straight to the unknown id with no vocabulary
     * lookups.
     */
    private static final int MAX_CHARS_PER_WORD = 100;
    /**
     * Marks a piece that continues a word rather than starting it, as in "##ing".
     */
    private static final String CONT_PREFIX = "##";

    private final Map<String, Integer> vocab;
    private final int unkId;

    public WordPieceTokenizer(Map<String, Integer> vocab) {
        this.vocab = vocab;
        Integer unk = vocab.get("[UNK]");
        // Falls back to id 1 when the vocabulary has no "[UNK]" entry.
        this.unkId = (unk != null) ? unk : 1;
    }

    /**
     * Full tokenize: BasicTokenizer clean-up -> word split -> per-word WordPiece.
     * Caller is expected to wrap with [CLS] ... [SEP] itself if it needs that.
     */
    public List<Integer> encode(String text) {
        List<Integer> ids = new ArrayList<>();
        if (text == null || text.isEmpty()) return ids;
        String cleaned = normalize(text);
        for (String word : splitOnWhitespaceAndPunct(cleaned)) {
            wordpiece(word, ids);
        }
        return ids;
    }

    // --- BasicTokenizer clean-up -------------------------------------------

    private String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tab, newline and carriage return survive this check because isControl excludes them,
            // and they become spaces below.
            if (c == 0 || c == '\uFFFD' || isControl(c)) continue;
            if (isWhitespace(c)) sb.append(' ');
            else if (isChineseChar(text.codePointAt(i))) {
                // Padding each CJK ideograph with spaces makes it a word of its own; codePointAt
                // reads a surrogate pair as one code point, and the index step below keeps its low
                // half from being processed again.
                sb.append(' ').appendCodePoint(text.codePointAt(i)).append(' ');
                i += Character.charCount(text.codePointAt(i)) - 1;
            } else sb.append(c);
        }
        // Lowercasing before NFD means "É" becomes "é", then "e" plus a combining acute, and
        // dropping the mark below leaves "e".
        String lowered = sb.toString().toLowerCase();
        // Strip accents: NFD-decompose, drop combining marks.
        String decomposed = Normalizer.normalize(lowered, Normalizer.Form.NFD);
        StringBuilder noAccents = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            // Only non-spacing marks are removed; spacing combining marks stay in the text.
            if (Character.getType(c) != Character.NON_SPACING_MARK) noAccents.append(c);
        }
        return noAccents.toString();
    }

    private List<String> splitOnWhitespaceAndPunct(String text) {
        List<String> tokens = new ArrayList<>();
        int n = text.length();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // Only the plain space is tested because normalize has already turned every whitespace
            // character into one.
            if (c == ' ') {
                if (current.length() > 0) { tokens.add(current.toString()); current.setLength(0); }
            } else if (isPunctuation(c)) {
                if (current.length() > 0) { tokens.add(current.toString()); current.setLength(0); }
                // Punctuation is kept as a one-character word, so "don't" gives "don", "'" and
                // "t".
                tokens.add(String.valueOf(c));
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) tokens.add(current.toString());
        return tokens;
    }

    // --- WordPiece ----------------------------------------------------------

    private void wordpiece(String word, List<Integer> out) {
        int n = word.length();
        if (n == 0) return;
        if (n > MAX_CHARS_PER_WORD) { out.add(unkId); return; }

        List<Integer> subTokens = new ArrayList<>();
        boolean isBad = false;
        int start = 0;
        // Greedy longest match: for each start, end shrinks from the word's end until the piece is
        // in the vocabulary. With "play" and "##ing" in it, "playing" tries "playing", "playin"
        // and "playi" before finding "play", then from start 4 finds "##ing".
        while (start < n) {
            int end = n; // exclusive
            Integer bestId = null;
            while (start < end) {
                String sub = word.substring(start, end);
                if (start > 0) sub = CONT_PREFIX + sub;
                Integer id = vocab.get(sub);
                if (id != null) { bestId = id; break; }
                end -= 1;
            }
            // If any position has no matching piece, the whole word becomes one unknown id and the
            // pieces found so far are discarded.
            if (bestId == null) { isBad = true; break; }
            subTokens.add(bestId);
            start = end;
        }
        if (isBad) out.add(unkId);
        else out.addAll(subTokens);
    }

    // --- character classification -------------------------------------------

    private static boolean isWhitespace(char c) {
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') return true;
        // Besides the four ASCII whitespace characters, any Unicode space separator, such as a
        // no-break space, counts.
        return Character.getType(c) == Character.SPACE_SEPARATOR;
    }

    private static boolean isControl(char c) {
        if (c == '\t' || c == '\n' || c == '\r') return false; // treated as whitespace
        int t = Character.getType(c);
        return t == Character.CONTROL || t == Character.FORMAT ||
                t == Character.LINE_SEPARATOR || t == Character.PARAGRAPH_SEPARATOR;
    }

    private static boolean isPunctuation(char c) {
        int cp = c;
        // These ranges cover every printable ASCII character that is not a letter, digit or space,
        // so symbols like "$" and "+" also split words, though Unicode does not class them as
        // punctuation.
        if ((cp >= 33 && cp <= 47) || (cp >= 58 && cp <= 64) ||
                (cp >= 91 && cp <= 96) || (cp >= 123 && cp <= 126)) return true;
        int t = Character.getType(c);
        return t == Character.CONNECTOR_PUNCTUATION ||
                t == Character.DASH_PUNCTUATION ||
                t == Character.START_PUNCTUATION ||
                t == Character.END_PUNCTUATION ||
                t == Character.INITIAL_QUOTE_PUNCTUATION ||
                t == Character.FINAL_QUOTE_PUNCTUATION ||
                t == Character.OTHER_PUNCTUATION;
    }

    private static boolean isChineseChar(int cp) {
        // Covers the main CJK Unified Ideographs block, several of its extensions and the
        // compatibility ideographs; kana and Hangul fall outside these ranges.
        return (cp >= 0x4E00 && cp <= 0x9FFF) ||
                (cp >= 0x3400 && cp <= 0x4DBF) ||
                (cp >= 0x20000 && cp <= 0x2A6DF) ||
                (cp >= 0x2A700 && cp <= 0x2B73F) ||
                (cp >= 0x2B740 && cp <= 0x2B81F) ||
                (cp >= 0x2B820 && cp <= 0x2CEAF) ||
                (cp >= 0xF900 && cp <= 0xFAFF) ||
                (cp >= 0x2F800 && cp <= 0x2FA1F);
    }
}
