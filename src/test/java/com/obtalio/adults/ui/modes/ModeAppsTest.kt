/*
 * Checks that ModeApps removes apps under a block still in force from the apps offered to a mode.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.RuleKind
import com.obtalio.core.engine.model.RuleSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ModeAppsTest {
    private val now = 1_000_000L
    /**
     * Four rules: an open-ended app block, an app block ending exactly now, an app limit and a
     * site block.
     */
    private val snapshot = EnforcementSnapshot(
        rules = listOf(
            RuleSnapshot("1", "com.game", RuleKind.BLOCK),
            RuleSnapshot("2", "com.chat", RuleKind.BLOCK, blockUntilMs = now),
            RuleSnapshot("3", "com.video", RuleKind.LIMIT, minutesPerDay = 30),
            RuleSnapshot("4", "news.example", RuleKind.BLOCK, isSite = true),
        ),
    )

    private fun app(pkg: String) = AppUi(pkg, pkg, null)

    @Test
    fun onlyAppBlocksInForceDropOutOfTheModeChoices() {
        // Only the open-ended block counts: a block ending at now is over, and limits and site
        // blocks never remove an app.
        assertEquals(setOf("com.game"), ModeApps.blocked(snapshot, now))
        val apps = listOf(app("com.game"), app("com.chat"), app("com.video"))
        // The blocked app is dropped and the rest keep their order.
        assertEquals(apps.drop(1), ModeApps.selectable(apps, snapshot, now))
        // With no rules the very same list instance comes back.
        assertSame(apps, ModeApps.selectable(apps, EnforcementSnapshot(), now))
        assertEquals(listOf("com.chat"), ModeApps.withoutBlocked(listOf("com.game", "com.chat"), setOf("com.game")))
    }
}
