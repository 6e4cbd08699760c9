/*
 * Holds one row per installed package, with its label, an optional PNG icon and several flags.
 * setUnsuspendable rewrites the flag on every row in one statement: listed packages get true, all
 * others false, and an empty list clears it everywhere. unsuspendablePackages reads back the names
 * marked true.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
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

    @Query("SELECT package_name FROM installed_apps WHERE unsuspendable")
    suspend fun unsuspendablePackages(): List<String>

    @Query("DELETE FROM installed_apps")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<InstalledAppEntity>)

    @Query("DELETE FROM installed_apps WHERE package_name = :packageName")
    suspend fun delete(packageName: String)
}
