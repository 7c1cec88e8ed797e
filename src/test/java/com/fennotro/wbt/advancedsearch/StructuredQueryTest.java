package com.fennotro.wbt.advancedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class StructuredQueryTest {

    private static String describe(List<StructuredQuery.Part> parts) {
        StringBuilder sb = new StringBuilder();
        for (StructuredQuery.Part p : parts) sb.append(p.count).append('|').append(p.text).append(';');
        return sb.toString();
    }

    @Test
    public void countsInDigitsAndWords() {
        assertEquals("3|3 songs about grace;", describe(StructuredQuery.parse("3 songs about grace")));
        assertEquals("2|2 upbeat songs about joy;", describe(StructuredQuery.parse("Two upbeat songs about joy")));
        assertEquals("3|3 hymns on the cross;", describe(StructuredQuery.parse("a few hymns on the cross")));
        assertEquals("1|a song for communion;", describe(StructuredQuery.parse("a song for communion")));
    }

    @Test
    public void rangeCountsItsSongs() {
        assertEquals("3|songs 2-4 about the resurrection;",
                describe(StructuredQuery.parse("songs 2-4 about the resurrection")));
    }

    @Test
    public void severalPartsKeepTheirOrder() {
        assertEquals("2|2 songs about grace;1|a song about the cross;",
                describe(StructuredQuery.parse("two songs about grace then a song about the cross")));
        assertEquals("2|2 about praise;2|2 about healing;",
                describe(StructuredQuery.parse("2 about praise and 2 about healing")));
    }

    @Test
    public void trailingClauseJoinsThePartBefore() {
        assertEquals("2|2 songs about grace, slow and reflective;",
                describe(StructuredQuery.parse("2 songs about grace, slow and reflective")));
    }

    @Test
    public void noCountGivesNoParts() {
        assertTrue(StructuredQuery.parse("songs about the holy spirit").isEmpty());
        assertTrue(StructuredQuery.parse("   ").isEmpty());
        assertTrue(StructuredQuery.parse(null).isEmpty());
    }
}
