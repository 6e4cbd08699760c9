/*
 * Checks how typed or pasted text becomes package names, how block hours are read from a stored
 * rule, and which rules get rows because their app is not installed. SELF is this app's own
 * package, which parsing must reject.
 */
package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.data.db.entity.RuleEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleInputsTest {

    @Test
    fun aPackageIsTakenBareOrFromAStoreLinkButNeverAsThisApp() {
        // Surrounding whitespace is trimmed.
        assertEquals("com.android.chrome", PackageInput.parse("  com.android.chrome ", SELF))
        // From a store link only the id query parameter is taken; other parameters are ignored.
        assertEquals("org.example.app", PackageInput.parse("https://play.google.com/store/apps/details?id=org.example.app&hl=en", SELF))
        assertEquals("org.example.app", PackageInput.parse("market://details?id=org.example.app", SELF))
        // A store link without id gives null.
        assertNull(PackageInput.parse("https://play.google.com/store/apps/details?hl=en", SELF))
        // A single segment is not a package.
        assertNull(PackageInput.parse("edge", SELF))
        // A segment may not start with a digit.
        assertNull(PackageInput.parse("1com.bad", SELF))
        // "a." plus 254 letters is 256 characters, one over the accepted length.
        assertNull(PackageInput.parse("a." + "b".repeat(254), SELF))
        // The app's own package is refused.
        assertNull(PackageInput.parse(SELF, SELF))
    }

    @Test
    fun aPastedListKeepsDistinctPackagesCountsTheUnreadableAndShortensOnlyLinks() {
        val raw = "com.a.one\n\nhttps://play.google.com/store/apps/details?id=com.a.one\nnot a package\ncom.b.two"
        // The link repeats com.a.one and is merged, the blank line is skipped, and "not a package"
        // is counted as 1 unreadable line.
        assertEquals(Lines(listOf("com.a.one", "com.b.two"), 1), PackageInput.parseLines(raw, SELF))
        // Only the link changes, replaced by its package; blank and unreadable lines stay as they
        // are.
        assertEquals("com.a.one\n\ncom.a.one\nnot a package\ncom.b.two", PackageInput.compactLinks(raw))
    }

    @Test
    fun blockHoursMayCrossMidnightButNeedTwoDistinctMinutesOfADay() {
        fun rule(start: Int?, end: Int?) =
            RuleEntity("r", "block_app", "app", "com.x", mandatory = false, createdAt = 0L, windowStartMin = start, windowEndMin = end)
        // 1320 to 420 minutes, 22:00 to 07:00, crosses midnight and is still accepted.
        assertEquals(BlockHours(1320, 420), BlockHours.of(rule(1320, 420)))
        assertNull(BlockHours.of(rule(600, null)))
        // Equal start and end give no window.
        assertNull(BlockHours.of(rule(600, 600)))
        // 1440 is past the last minute of a day, 1439.
        assertFalse(BlockHours(0, 1440).valid)
        assertTrue(BlockHours(0, 1439).valid)
    }

    @Test
    fun rulesOfAppsNotOnThePhoneGetRowsOfTheirOwn() {
        fun rule(target: String, label: String, site: Boolean = false) =
            RuleUi(target, target, label, null, isSite = site, isLimit = false)
        val rows = AbsentRuleRows.of(
            listOf(rule("com.b.gone", ""), rule("com.a.gone", "Zed"), rule("com.here", "Here"), rule("example.org", "", site = true)),
            listOf(AppUi("com.here", "Here", null)),
        )
        // A blank label falls back to the package; rows sort by label.
        assertEquals(listOf("Zed" to "com.a.gone", "com.b.gone" to "com.b.gone"), rows.map { it.label to it.packageName })
    }

    private companion object {
        const val SELF = "com.obtalio.adults"
    }
}
