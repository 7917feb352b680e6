/*
 * Checks the value rules of ConvertUtils. Old database values lose their fraction, and text that
 * is null, empty or not a number maps to the negative codes -1 or -2. Numbers are written with a
 * dot every three digits.
 */
package com.alvonia.insight.rssapp.util;

import static org.junit.Assert.assertEquals;

import com.alvonia.insight.rssapp.AppTest;

import org.junit.Test;

/** The rules the migration applies to old values. */
public class ConvertUtilsTest extends AppTest {

    @Test
    public void oldValuesLoseTheirDecimalsAndBadOnesGiveErrorCodes() {
        assertEquals(12, ConvertUtils.oldDbValueToNew("12.7"));
        assertEquals(5, ConvertUtils.oldDbValueToNew("5."));
        // A value with no digits before the point gives -2, the same code as text that is not a
        // number.
        assertEquals(-2, ConvertUtils.oldDbValueToNew(".5"));
        assertEquals(-1, ConvertUtils.stringToInt(null));
        assertEquals(-2, ConvertUtils.stringToInt("fast"));
        assertEquals(-1, ConvertUtils.stringToLong(""));
        // stringToLong gives -1 both for empty text and for text that is not a number, while
        // stringToInt gives -2 for "fast".
        assertEquals(-1, ConvertUtils.stringToLong("x1"));
        assertEquals(42L, ConvertUtils.stringToLong("42"));
        assertEquals("1.234.567", ConvertUtils.insertThousandsSeperator(1234567));
    }
}
