/*
 * Checks RulesRepository over an in-memory database together with the outbox it fills. A local
 * create is listed as pending with a queued row until it is adopted under a server id, a refused
 * create keeps its row with the refusal code while its queued row goes, and deleting a mandatory
 * rule fails until its lock has passed. Rows written straight through the DAO have no queued
 * mutation.
 */
package com.obtalio.core.data.repo

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.core.data.db.entity.RuleEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), AdultsDatabase::class.java,
    ).build()
    private val rules = RulesRepository(db)
    private val outbox = OutboxRepository(db)

    @After fun close() = db.close()

    /**
     * One value sets both the lock and the block end.
     */
    private fun block(id: String, mandatory: Boolean = false, until: Long? = null) = RuleEntity(
        id = id, kind = "block_app", targetType = "app", target = "com.example.$id",
        mandatory = mandatory, lockedUntilServer = until, blockUntilServer = until, createdAt = 1_000L,
    )

    @Test
    fun aLocalCreateIsListedQueuedAndThenAdopted() = runBlocking {
        rules.createLocal(block("client:a"), "create_app_rule", "{}", 1_000L)
        assertEquals(listOf("pending_create"), rules.observeActive().first().map { it.syncState })
        val queued = outbox.oldest(8).single()
        assertEquals("create_app_rule" to "client:a", queued.kind to queued.clientId)

        // The server row replaces the client row, and the queued create is removed by its seq.
        rules.adoptServerRule("client:a", block("r-1").copy(syncState = "synced"), queued.seq)
        assertEquals(listOf("r-1" to "synced"), rules.listActive().map { it.id to it.syncState })
        assertEquals(0, outbox.observeDepth().first())
    }

    @Test
    fun aRefusedRowIsMarkedAndLockedRulesRefuseChanges() = runBlocking {
        rules.createLocal(block("client:b"), "create_app_rule", "{}", 1_000L)
        // The refusal code is recorded on the rule and its queued create is dropped.
        rules.markRefused("client:b", "limit_reached", outbox.oldest(8).single().seq)
        val refused = rules.byId("client:b")!!
        assertEquals("refused" to "limit_reached", refused.syncState to refused.refusedCode)
        assertTrue(outbox.oldest(8).isEmpty())

        // Stored straight through the DAO, so nothing is queued for it.
        db.ruleDao().upsert(block("r-2", mandatory = true, until = 5_000L))
        // At 2_000 the lock until 5_000 holds, so the delete is refused and nothing is queued.
        assertFalse(rules.deleteLocal("r-2", "delete_rule", "{}", 2_000L, 2_000L))
        // At 6_000 the lock is over, so the rule goes and delete_rule is queued.
        assertTrue(rules.deleteLocal("r-2", "delete_rule", "{}", 6_000L, 6_000L))
        // A refused rule is still listed as active.
        assertEquals(listOf("client:b"), rules.listActive().map { it.id })
        assertEquals(listOf("delete_rule"), outbox.oldest(8).map { it.kind })
    }
}
