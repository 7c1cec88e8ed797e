package com.fennotro.wbt.advancedsearch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class WordPieceTokenizerTest {

    private final WordPieceTokenizer tokenizer = new WordPieceTokenizer(vocab(
            "[PAD]", "[UNK]", "grace", "amazing", "wor", "##ship", "##s", "jesus", "!", ",", "cafe"));

    private static Map<String, Integer> vocab(String... tokens) {
        Map<String, Integer> v = new HashMap<>();
        for (int i = 0; i < tokens.length; i++) v.put(tokens[i], i);
        return v;
    }

    @Test
    public void splitsWordsIntoContinuationPieces() {
        assertEquals(Arrays.asList(4, 5, 6, 2), tokenizer.encode("worships grace"));
    }

    @Test
    public void unknownWordBecomesOneUnk() {
        assertEquals(Arrays.asList(3, 1, 7), tokenizer.encode("amazing zzz jesus"));
    }

    @Test
    public void lowercasesStripsAccentsAndSplitsPunctuation() {
        assertEquals(Arrays.asList(3, 9, 10, 8), tokenizer.encode("AMAZING, Café!"));
    }
}
