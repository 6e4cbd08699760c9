/*
 * Declares the shared Room database's DAO accessors and no tables of its own. Room generates every
 * accessor in the concrete database class it builds from a subclass. Each accessor hands out the
 * DAO for one area: rules, sessions, modes, sites and URL lists, subscription, hardening,
 * installed apps, usage, queued mutations and events, seen commands and factor terms.
 */
package com.obtalio.core.data

import androidx.room.RoomDatabase
import com.obtalio.core.data.db.dao.BlockedSiteDao
import com.obtalio.core.data.db.dao.CommandSeenDao
import com.obtalio.core.data.db.dao.CustomModeDao
import com.obtalio.core.data.db.dao.FactorTermDao
import com.obtalio.core.data.db.dao.HardeningDao
import com.obtalio.core.data.db.dao.InstalledAppDao
import com.obtalio.core.data.db.dao.ModeSettingsDao
import com.obtalio.core.data.db.dao.PendingEventDao
import com.obtalio.core.data.db.dao.PendingMutationDao
import com.obtalio.core.data.db.dao.RuleDao
import com.obtalio.core.data.db.dao.SessionDao
import com.obtalio.core.data.db.dao.SslOverrideOriginDao
import com.obtalio.core.data.db.dao.SubscriptionStateDao
import com.obtalio.core.data.db.dao.UrlBlocklistDao
import com.obtalio.core.data.db.dao.UsageDayDao

/**
 * The tables every product shares. A product's database extends this one with its own tables;
 * the repositories here see only this part.
 */
abstract class ObtalioDatabase : RoomDatabase() {
    /**
     * Room implements each of these parameterless abstract accessors in the generated class, so
     * the subclass's own DAOs sit beside these.
     */
    abstract fun ruleDao(): RuleDao
    abstract fun sessionDao(): SessionDao
    abstract fun modeSettingsDao(): ModeSettingsDao
    abstract fun customModeDao(): CustomModeDao
    abstract fun blockedSiteDao(): BlockedSiteDao
    abstract fun urlBlocklistDao(): UrlBlocklistDao
    abstract fun sslOverrideOriginDao(): SslOverrideOriginDao
    abstract fun subscriptionStateDao(): SubscriptionStateDao
    abstract fun hardeningDao(): HardeningDao
    abstract fun installedAppDao(): InstalledAppDao
    abstract fun usageDayDao(): UsageDayDao
    abstract fun pendingMutationDao(): PendingMutationDao
    abstract fun pendingEventDao(): PendingEventDao
    abstract fun commandSeenDao(): CommandSeenDao
    abstract fun factorTermDao(): FactorTermDao
}
