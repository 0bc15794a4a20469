package com.melvarix.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {
    /** Event-log times (two sub-second digits in the app): leading zero fields dropped, digits truncated. */
    @Test
    public void formatTimeDropsLeadingZeroFieldsAndTruncatesFractions() {
        assertEquals("1:02:03.45", FormatUtils.formatTime(3723456, 2));
        assertEquals("1:05.43", FormatUtils.formatTime(65432, 2));
        assertEquals("23", FormatUtils.formatTime(23000, 0));
        assertEquals("0.999", FormatUtils.formatTime(999, 3));
        assertEquals("-1.5", FormatUtils.formatTime(-1599, 1));
        assertEquals("0.00", FormatUtils.formatTime(5, 2));
    }
}
