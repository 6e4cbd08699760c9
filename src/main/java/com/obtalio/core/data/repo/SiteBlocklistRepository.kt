/*
 * Holds three served lists: blocked sites, URL blocklist entries with the id of their rule, and
 * origins allowed an SSL override. Each replace clears a list and inserts the new one in a single
 * transaction, so a reader sees the old list or the new one and never an empty list in between. An
 * empty input leaves that list empty.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.BlockedSiteEntity
import com.obtalio.core.data.db.entity.SslOverrideOriginEntity
import com.obtalio.core.data.db.entity.UrlBlocklistEntity
import kotlinx.coroutines.flow.Flow

/** The served site lists. Each replace swaps a whole list in one transaction. */
class SiteBlocklistRepository(private val db: ObtalioDatabase) {

    private val blockedSites = db.blockedSiteDao()
    private val urlBlocklist = db.urlBlocklistDao()
    private val sslOverrides = db.sslOverrideOriginDao()

    fun observeBlockedSites(): Flow<List<BlockedSiteEntity>> = blockedSites.observeAll()

    fun observeUrlBlocklist(): Flow<List<UrlBlocklistEntity>> = urlBlocklist.observeAll()

    fun observeSslOverrideOrigins(): Flow<List<SslOverrideOriginEntity>> = sslOverrides.observeAll()

    suspend fun replaceBlockedSites(domains: List<String>, catalogSitesVersion: Int) {
        db.withTransaction {
            blockedSites.deleteAll()
            // Every row in one replace is stamped with the same catalogSitesVersion.
            blockedSites.insertAll(domains.map { BlockedSiteEntity(it, catalogSitesVersion) })
        }
    }

    /** [entries] maps each blocked domain to the id of the rule that blocks it, if any. */
    suspend fun replaceUrlBlocklist(entries: Map<String, String?>) {
        db.withTransaction {
            urlBlocklist.deleteAll()
            // Map keys are unique, so each domain gets one row, and a null rule id is stored as
            // null.
            urlBlocklist.insertAll(entries.map { (domain, ruleId) -> UrlBlocklistEntity(domain, ruleId) })
        }
    }

    suspend fun replaceSslOverrideOrigins(origins: List<String>, catalogSitesVersion: Int) {
        db.withTransaction {
            sslOverrides.deleteAll()
            // This follows the same pattern as replaceBlockedSites, stamping every origin with the
            // catalog version it came with.
            sslOverrides.insertAll(origins.map { SslOverrideOriginEntity(it, catalogSitesVersion) })
        }
    }
}
