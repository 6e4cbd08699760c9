/*
 * Checks how RuleCreates builds new rules and how RuleEdits turns a change into a patch, both on
 * the local entity and on the JSON sent to the server. Fixed NOW, ELAPSED and BOOT make every
 * deadline exact, and payloads are decoded with the app's own Json to compare the sent fields.
 */
package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.RulePatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RuleWritesTest {

    private val json = NetworkModule.provideJson()
    /**
     * Every create is anchored at NOW, elapsed time 500 and boot number 3.
     */
    private val creates = RuleCreates(json, NOW, ELAPSED, BOOT)

    @Test
    fun aTimedAppBlockEndingInsideItsHoursLastsUntilTheyCloseAndBadHoursAreDropped() {
        // 20:00 plus three hours falls inside 22:00-07:00, so the block ends at 07:00.
        val timed = creates.blockApp("com.example.video", BlockTerm.Until(3 * 3600L), BlockHours(1320, 420), ZONE)
        with(timed.entity) {
            // Lock and block end both move to CLOSE; the remaining time is CLOSE - NOW =
            // 39_600_000 ms (11 h), anchored at ELAPSED on BOOT.
            assertEquals(listOf(CLOSE, CLOSE, CLOSE - NOW, ELAPSED, BOOT), listOf(lockedUntilServer, blockUntilServer, deadlineRemainingMs, deadlineAnchorElapsed, deadlineAnchorBoot))
        }
        val body = json.decodeFromString(AppRuleCreate.serializer(), timed.payload)
        // The timed block is sent as mandatory with the requested 10_800 s (3 h), not the stretch
        // to closing, plus the hours.
        assertEquals(listOf("block", true, 10_800L, null, 1320, 420), listOf(body.kind, body.mandatory, body.commitSeconds, body.lifetime, body.windowStartMin, body.windowEndMin))

        // 600 to 600 are not valid hours, so they are dropped.
        val forGood = creates.blockApp("com.example.video", BlockTerm.Lifetime, BlockHours(600, 600), ZONE)
        // A lifetime block stores no hours, no end and no deadline anchor.
        assertEquals(listOf(null, null, null, true), forGood.entity.run { listOf(windowStartMin, blockUntilServer, deadlineAnchorBoot, lifetime) })
        val wire = json.decodeFromString(AppRuleCreate.serializer(), forGood.payload)
        // On the wire it carries only lifetime=true, with no hours and no commit time.
        assertEquals(listOf(true, null, null), listOf(wire.lifetime, wire.windowStartMin, wire.commitSeconds))
    }

    @Test
    fun aLimitIsLockedForWholeDaysOnlyWhenMandatory() {
        val locked = creates.limit("com.example.games", 30, true, 2)
        // A mandatory two-day limit is locked until NOW plus two days.
        assertEquals(NOW + 2 * DAY_MS, locked.entity.lockedUntilServer)
        val body = json.decodeFromString(AppRuleCreate.serializer(), locked.payload)
        // 2 days are sent as 172_800 s.
        assertEquals(listOf("limit", 30, 172_800L), listOf(body.kind, body.appLimitMinutesPerDay, body.commitSeconds))
        // An optional limit stores no lock, whatever the day count.
        assertNull(creates.limit("com.example.games", 30, false, 2).entity.lockedUntilServer)
    }

    @Test
    fun anEditWritesNothingWithoutAChangeAndPatchesTheStoredRuleById() {
        val app = RuleEntity("srv-1", "block_app", "app", "com.x", mandatory = false, createdAt = 0L)
        val site = app.copy(id = "srv-2", kind = "block_site", targetType = "site", target = "example.org")
        val limit = app.copy(id = "srv-3", kind = "limit_app", minutesPerDay = 30)
        // Optional on an already optional block changes nothing, so there is no edit.
        assertNull(RuleEdits.block(app, BlockTerm.Optional, NOW, ELAPSED, BOOT))
        // A block term given to a limit rule yields no edit, and a limit given to a block rule
        // yields none either.
        assertNull(RuleEdits.block(limit, BlockTerm.Lifetime, NOW, ELAPSED, BOOT))
        assertNull(RuleEdits.limit(app, 30, false, 0, NOW, ELAPSED, BOOT))

        // New hours alone are an edit, and ride on the patch.
        val hours = RuleEdits.block(app, BlockTerm.Optional, NOW, ELAPSED, BOOT, BlockHours(1320, 420), ZONE)!!
        assertEquals(listOf("app", "srv-1"), listOf(hours.patch.kind, hours.patch.id))
        // Compared by their JSON encoding rather than as objects.
        assertEquals(wire(RulePatch(mandatory = false).window(1320, 420)), wire(hours.patch.patch))
        assertEquals(1320, hours.updated.windowStartMin)

        // A site takes no hours; its fallback is a site create.
        val siteEdit = RuleEdits.block(site, BlockTerm.Until(60L), NOW, ELAPSED, BOOT, BlockHours(1320, 420), ZONE)!!
        // The site patch drops the hours, and its fallback create is create_site_rule.
        assertEquals(listOf("site", "create_site_rule", null), listOf(siteEdit.patch.kind, siteEdit.createKind, siteEdit.patch.patch.windowStartMin))
        // Until(60L) is 60 s, so the block ends 60_000 ms after NOW.
        assertEquals(NOW + 60_000L, siteEdit.updated.blockUntilServer)

        val limitEdit = RuleEdits.limit(limit, 45, true, 3, NOW, ELAPSED, BOOT)!!
        // Three mandatory days are sent as 259_200 s with the new 45-minute cap.
        assertEquals(RulePatch(mandatory = true, commitSeconds = 3 * 86_400L, appLimitMinutesPerDay = 45), limitEdit.patch.patch)
        // The stored limit is locked for three days and keeps no block end.
        assertEquals(listOf<Any?>(45, NOW + 3 * DAY_MS, null), limitEdit.updated.run { listOf(minutesPerDay, lockedUntilServer, blockUntilServer) })
    }

    /**
     * Serializes a patch with the same Json as the payloads, so two patches compare by what is
     * sent.
     */
    private fun wire(patch: RulePatch) = json.encodeToString(RulePatch.serializer(), patch)

    private companion object {
        const val ZONE = "UTC"
        const val DAY_MS = 86_400_000L
        /** 2024-01-15 20:00 UTC. */
        const val NOW = 1_705_348_800_000L
        /** 2024-01-16 07:00 UTC. */
        const val CLOSE = 1_705_388_400_000L
        // Elapsed-time and boot-number anchors given to every create and edit.
        const val ELAPSED = 500L
        const val BOOT = 3
    }
}
