/*
 * Checks RuleUi's derived values: minutes left, the used share of a daily cap, whether a block has
 * ended, and the name to show.
 */
package com.obtalio.adults.ui.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleUiTest {

    @Test
    fun aLimitPastItsCapHasNoneLeftABlockEndsAtItsOwnEnd() {
        val limit = RuleUi("1", "com.x", "X", null, isSite = false, isLimit = true, minutesPerDay = 30, usedMinutes = 45,
            mandatory = true, lockedUntilMs = 100L, blockUntilMs = 50L)
        // Use past the cap reads as none left and a full bar; a zero cap has no bar.
        assertEquals(0, limit.remainingMinutes())
        // 45 of 30 minutes clamps to a full bar rather than 1.5.
        assertEquals(1f, limit.usedFraction()!!, 0f)
        assertNull(limit.copy(minutesPerDay = 0).usedFraction())

        val block = limit.copy(isLimit = false, minutesPerDay = null)
        // The block ends at its own blockUntilMs of 50, although lockedUntilMs is 100, and an end
        // equal to now already counts as ended.
        assertTrue(block.isEndedBlock(50L))
        // A lifetime block never counts as ended.
        assertFalse(block.copy(lifetime = true).isEndedBlock(50L))
    }

    @Test
    fun aSiteShowsItsTargetAnAppWithoutANameTheFallback() {
        // A site with a blank label shows its target, while an app with a blank label gets the
        // fallback instead of its package.
        assertEquals("example.org", RuleUi("1", "example.org", "", null, isSite = true, isLimit = false).shownName("?"))
        assertEquals("?", RuleUi("2", "com.x", "", null, isSite = false, isLimit = false).shownName("?"))
    }
}
