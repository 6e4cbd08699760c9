/*
 * Holds the package list from the last scan of the phone. A rescan replaces every row, but the
 * unsuspendable flag is carried over from the old rows, because a scan alone cannot supply it.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.InstalledAppEntity
import kotlinx.coroutines.flow.Flow

/** The apps on this phone, as last scanned. */
class InstalledAppsRepository(private val db: ObtalioDatabase) {

    private val apps = db.installedAppDao()

    fun observeAll(): Flow<List<InstalledAppEntity>> = apps.observeAll()

    suspend fun listPackages(): Set<String> = apps.packageNames().toSet()

    /** Marks exactly [packages] as the ones the system won't suspend. */
    suspend fun setUnsuspendable(packages: Set<String>) {
        apps.setUnsuspendable(packages.toList())
    }

    /** Replaces the list with a fresh [scan]; which packages are unsuspendable is kept. */
    suspend fun replaceAll(scan: List<InstalledAppEntity>) {
        db.withTransaction {
            // The flags are read before deleteAll, because otherwise they would be lost. For
            // example, if com.a was unsuspendable and the scan returns it with the flag false, it
            // is stored as true. A package new to the scan gets false, and one missing from the
            // scan loses its flag.
            val unsuspendable = apps.unsuspendablePackages().toSet()
            // The delete and the insert run in one transaction, so readers see either the old list
            // or the new one.
            apps.deleteAll()
            apps.insertAll(scan.map { it.copy(unsuspendable = it.packageName in unsuspendable) })
        }
    }

    /** Drops [packageName], once it is gone from the phone. */
    suspend fun forget(packageName: String) {
        apps.delete(packageName)
    }
}
