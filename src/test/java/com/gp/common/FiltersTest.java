/*
 * Checks the Filters helpers that read request parameters from a map as typed values, turn text
 * into booleans and dates, blank out placeholder values and pick keys. Values arrive as strings or
 * as numbers of another width, and each reader is expected to convert them. An absent key or a
 * null map gives null, except that filterString gives an empty string or the supplied default.
 */
package com.gp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.info.BaseIdKey;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FiltersTest {

    enum Color { RED, BLUE }

    @Test
    void requestParamsAreReadAsTypedValues() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "ann");
        params.put("age", "42");
        // An Integer read by filterLong, and a Long read by filterShort below, show that numbers
        // of another width are converted too.
        params.put("big", 7);
        params.put("rate", "1.5");
        params.put("small", 3L);
        params.put("ratio", "0.25");
        params.put("on", "YES");
        params.put("color", "BLUE");
        // The list mixes a String, an Integer and a Long, and filterList turns all of them into
        // Long.
        params.put("ids", Arrays.asList("1", 2, 3L));
        params.put("user", "1001");
        params.put("scope", "all");

        assertEquals("ann", Filters.filterString(params, "name"));
        // A missing key gives "" from filterString rather than null.
        assertEquals("", Filters.filterString(params, "none"));
        assertEquals("dft", Filters.filterString(params, "none", "dft"));
        assertEquals(42, Filters.filterInt(params, "age"));
        assertEquals(7L, Filters.filterLong(params, "big"));
        assertEquals(1.5d, Filters.filterDouble(params, "rate"));
        assertEquals((short) 3, Filters.filterShort(params, "small"));
        assertEquals(0.25f, Filters.filterFloat(params, "ratio"));
        assertTrue(Filters.filterBoolean(params, "on"));
        assertEquals(Color.BLUE, Filters.filterEnum(params, "color", Color.class));
        // A value that names no constant, such as "ann", gives null rather than an exception.
        assertNull(Filters.filterEnum(params, "name", Color.class));
        assertEquals(Arrays.asList(1L, 2L, 3L), Filters.filterList(params, "ids", Long.class));
        assertEquals(IdKeys.getInfoId(BaseIdKey.USER, 1001L), Filters.filterInfoId(params, "user", BaseIdKey.USER));
        // filterAll turns the value "all" into an empty string and passes any other value through
        // unchanged.
        assertEquals("", Filters.filterAll(params, "scope"));
        assertEquals("ann", Filters.filterAll(params, "name"));
        assertNull(Filters.filterInt(params, "none"));
        // A null parameter map gives null instead of throwing.
        assertNull(Filters.filterInt(null, "age"));
    }

    @Test
    void castToBoolReadsTrueFalseYesAndOne() {
        // The expected results are: "TRUE", Boolean true, "Yes" and the number 1 read as true;
        // "false", "no" and "0" read as false.
        assertEquals(Boolean.TRUE, Filters.castToBool("TRUE"));
        assertEquals(Boolean.TRUE, Filters.castToBool(true));
        assertEquals(Boolean.FALSE, Filters.castToBool("false"));
        assertEquals(Boolean.TRUE, Filters.castToBool("Yes"));
        assertEquals(Boolean.TRUE, Filters.castToBool(1));
        assertEquals(Boolean.FALSE, Filters.castToBool("no"));
        assertEquals(Boolean.FALSE, Filters.castToBool("0"));
        // An empty string and null give null, not false.
        assertNull(Filters.castToBool(""));
        assertNull(Filters.castToBool(null));
    }

    @Test
    void datesAreEpochMillisOrPatternInTheZone() {
        Map<String, Object> params = new HashMap<>();
        // 86400000 ms is exactly one day, that is 1970-01-02 00:00 UTC.
        params.put("epoch", 86400000L);
        params.put("day", "1970-01-02 08:00");
        params.put("bad", "02/01/1970");

        String fmt = "yyyy-MM-dd HH:mm";
        // A Long is taken as epoch milliseconds; the pattern, and in the next line the zone, do
        // not change it.
        assertEquals(86400000L, Filters.filterDate(params, "epoch", fmt).getTime());
        assertEquals(86400000L, Filters.filterDate(params, "epoch", fmt, ZoneId.of("Asia/Shanghai")).getTime());
        // 1970-01-02 08:00 in Shanghai, UTC+8, is 00:00 UTC, so the same 86400000 results.
        assertEquals(86400000L, Filters.filterDate(params, "day", fmt, ZoneId.of("Asia/Shanghai")).getTime());
        // The same text read in UTC is eight hours, 28800000 ms, later.
        assertEquals(86400000L + 8 * 3600000L, Filters.filterDate(params, "day", fmt, ZoneId.of("UTC")).getTime());
        // Text that does not match the pattern gives null rather than an exception.
        assertNull(Filters.filterDate(params, "bad", fmt));
        assertNull(Filters.filterDate(params, "bad", fmt, ZoneId.of("UTC")));
        assertNull(Filters.filterDate(params, "none", fmt));
    }

    @Test
    void paramsAreCleanedAndKeysPicked() {
        Map<String, Object> params = new HashMap<>();
        params.put("a", "BLANK");
        params.put("b", "x");
        // filterClean sets a "BLANK" value to null but keeps its key, while other values stay as
        // they are.
        Filters.filterClean(params);
        assertTrue(params.containsKey("a"));
        assertNull(params.get("a"));
        assertEquals("x", params.get("b"));

        // On a map, filterKeys returns those of the given keys that the map holds; "c" is absent
        // and so dropped.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), Filters.filterKeys(params, "a", "b", "c"));
        // With no keys given the result is null, not an empty set.
        assertNull(Filters.filterKeys(params));

        Set<String> all = new HashSet<>(Arrays.asList("a", "b", "c"));
        // On a set, filterKeys removes the given keys from that set itself and returns what
        // remains. The next assertion checks that removal.
        assertEquals(new HashSet<>(List.of("b")), Filters.filterKeys(all, "a", "c"));
        assertFalse(all.contains("a"));
    }
}
