package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.InstalledAppEntity
import kotlinx.coroutines.flow.Flow

/** The apps on this phone, as last scanned. */
class InstalledAppsRepository(db: ObtalioDatabase) {

    private val apps = db.installedAppDao()

    fun observeAll(): Flow<List<InstalledAppEntity>> = apps.observeAll()

    suspend fun listPackages(): Set<String> = apps.packageNames().toSet()

    /** Marks exactly [packages] as the ones the system won't suspend. */
    suspend fun setUnsuspendable(packages: Set<String>) {
        apps.setUnsuspendable(packages.toList())
    }
}
