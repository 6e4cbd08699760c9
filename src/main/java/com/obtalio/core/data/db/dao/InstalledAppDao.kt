package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query

import com.obtalio.core.data.db.entity.InstalledAppEntity

import kotlinx.coroutines.flow.Flow

/** The apps on this phone. */
@Dao
interface InstalledAppDao {
    @Query("SELECT * FROM installed_apps")
    fun observeAll(): Flow<List<InstalledAppEntity>>

    @Query("SELECT package_name FROM installed_apps")
    suspend fun packageNames(): List<String>

    /** Marks exactly the [packages] unsuspendable. */
    @Query("UPDATE installed_apps SET unsuspendable = package_name IN (:packages)")
    suspend fun setUnsuspendable(packages: List<String>)
}
