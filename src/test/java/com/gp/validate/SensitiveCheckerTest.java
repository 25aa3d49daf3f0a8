/*
 * Checks that SensitiveChecker reports added words, masks each with the given character, and
 * applies later settings to the next filter.
 */
package com.gp.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SensitiveCheckerTest {

    @Test
    void findsAndMasksTheWords() {
        SensitiveChecker checker = new SensitiveChecker();
        checker.addWords("bad", "worse");
        String text = "a bad day, a worse BAD night";

        assertEquals("[bad, worse]", checker.filter(text).stream().map(e -> e.getKeyword())
                .collect(Collectors.toList()).toString());
        // Each match becomes one mask character per letter; "BAD" stays because matching is
        // case-sensitive until ignoreCase is called.
        assertEquals("a *** day, a ***** BAD night", checker.filter(text, '*').toString());

        // words added or case ignored after a first filter count on the next one
        checker.ignoreCase();
        checker.addWords("night");
        // Now "BAD" matches as "bad", and "night" gets five stars.
        assertEquals("a *** day, a ***** *** *****", checker.filter(text, '*').toString());
    }
}
