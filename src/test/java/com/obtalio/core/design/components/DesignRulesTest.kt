/*
 * Checks the small pure helpers behind the design components: positions in grouped lists, app
 * labels, avatar initials, mode glyphs, picker steps and the reset-password check.
 */
package com.obtalio.core.design.components

import com.obtalio.core.design.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DesignRulesTest {

    @Test
    fun groupedPositionMarksTheEndsOfAGroup() {
        // A group of one is ONLY rather than FIRST or LAST.
        assertEquals(GroupedPosition.ONLY, groupedPosition(0, 1))
        assertEquals(
            listOf(GroupedPosition.FIRST, GroupedPosition.MIDDLE, GroupedPosition.LAST),
            (0 until 3).map { groupedPosition(it, 3) },
        )
    }

    @Test
    fun appLabelsSkipBlankLabelsAndThePackageName() {
        // Null, blank and the package name in any case are skipped, and the chosen label is
        // trimmed.
        assertEquals("Maps", visibleAppLabel("com.maps", null, "  ", "COM.maps", " Maps "))
        // When the only candidate is the package name, there is no label.
        assertNull(visibleAppLabel("com.maps", "com.maps"))
        assertEquals("Unknown app", appRowLabel("com.maps", "", "Unknown app"))
        assertEquals("Maps", appRowLabel("com.maps", "Maps", "Unknown app"))
    }

    @Test
    fun avatarInitialAndModeGlyphFallBack() {
        // Leading spaces are skipped and the initial is upper-cased.
        assertEquals('S', avatarInitial("  sara"))
        assertNull(avatarInitial(" "))
        assertEquals(Glyph.MOON, modeGlyph("moon"))
        // An unknown glyph key falls back to BOOK.
        assertEquals(Glyph.BOOK, modeGlyph("unknown"))
    }

    @Test
    fun pickersKeepTheirBoundsAndTheClockWraps() {
        // Steps stop at the bounds rather than going past them.
        assertEquals(MIN_MINUTES, stepMinutes(MIN_MINUTES, -5))
        assertEquals(MAX_MINUTES, stepMinutes(MAX_MINUTES, 5))
        assertEquals(1, stepDays(1, -1))
        assertEquals(MAX_DAYS, stepDays(MAX_DAYS, 1))
        // 0 minus 5 wraps to 1435, which is 23:55.
        assertEquals(23 * 60 + 55, stepMinuteOfDay(0, -5))
        // 1410 plus 60 is 1470, which wraps to 30.
        assertEquals(30, stepMinuteOfDay(23 * 60 + 30, 60))
    }

    @Test
    fun aNewPasswordMustBeLongEnoughAndConfirmed() {
        assertEquals(R.string.forgot_too_short, resetProblem("short", "short"))
        // The match is case-sensitive.
        assertEquals(R.string.forgot_mismatch, resetProblem("long enough", "long enougH"))
        assertNull(resetProblem("long enough", "long enough"))
    }
}
