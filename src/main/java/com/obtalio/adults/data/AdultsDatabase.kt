/*
 * Defines this app's Room database on top of the shared ObtalioDatabase base. The entity list
 * fixes the tables, and the one extra DAO, modeTermDao, serves the mode-term table that sits
 * beside the shared ones. open builds the database under a fixed file name and returns it typed as
 * the base class. Code holding that reference sees the base DAOs and reaches modeTermDao only by
 * casting back to AdultsDatabase.
 */
package com.obtalio.adults.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.BlockedSiteEntity
import com.obtalio.core.data.db.entity.CommandSeenEntity
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.data.db.entity.HardeningEntity
import com.obtalio.core.data.db.entity.InstalledAppEntity
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.PendingEventEntity
import com.obtalio.core.data.db.entity.PendingMutationEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.db.entity.SslOverrideOriginEntity
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.data.db.entity.UrlBlocklistEntity
import com.obtalio.core.data.db.entity.UsageDayEntity

/**
 * The adults app's database: the shared tables plus the mode terms. Room builds
 * [AdultsDatabase_Impl], found by name.
 */
@Database(
    entities = [
        RuleEntity::class, SessionEntity::class, ModeSettingsEntity::class, CustomModeEntity::class,
        BlockedSiteEntity::class, UrlBlocklistEntity::class, SslOverrideOriginEntity::class,
        SubscriptionStateEntity::class, HardeningEntity::class, FactorTermEntity::class,
        ModeTermEntity::class, InstalledAppEntity::class, UsageDayEntity::class,
        PendingMutationEntity::class, PendingEventEntity::class, CommandSeenEntity::class,
    ],
    version = 7,
    exportSchema = false,
)
/**
 * Changing any listed entity needs a higher version. open adds no migration and no destructive
 * fallback, so Room throws when it opens a file written with another schema version.
 */
abstract class AdultsDatabase : ObtalioDatabase() {
    abstract fun modeTermDao(): ModeTermDao

    companion object {
        /**
         * The database file's name. Changing it makes Room start from an empty file and leaves the
         * old one unused.
         */
        private const val NAME = "obtalio_adults.db"

        /** Opens the app's one database; callers keep the instance (see AdultsBindingsModule). */
        fun open(context: Context): ObtalioDatabase =
            Room.databaseBuilder(context, AdultsDatabase::class.java, NAME).build()
    }
}
