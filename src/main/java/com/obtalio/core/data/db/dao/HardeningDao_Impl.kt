/*
 * Implements HardeningDao. observe reruns its SELECT through createFlow whenever the hardening
 * table changes. upsert tries an INSERT and falls back to an UPDATE by id, both inside one write
 * transaction. Every flag is a Boolean stored as the integer 1 or 0 and read back as true for any
 * non-zero value; only adb_lock_at_server may hold NULL.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.HardeningEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class HardeningDao_Impl(
  __db: RoomDatabase,
) : HardeningDao {
  private val __db: RoomDatabase

  /**
   * Pairs the plain INSERT with an UPDATE keyed on id. A uniqueness failure of the INSERT on an
   * existing id is what triggers the UPDATE.
   */
  private val __upsertAdapterOfHardeningEntity: EntityUpsertAdapter<HardeningEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfHardeningEntity = EntityUpsertAdapter<HardeningEntity>(object : EntityInsertAdapter<HardeningEntity>() {
      // No conflict clause here, so a key conflict throws and the upsert adapter moves on to the
      // UPDATE.
      protected override fun createQuery(): String = "INSERT INTO `hardening` (`id`,`lock_factory_reset`,`lock_safe_boot`,`lock_adb`,`lock_unknown_sources`,`lock_date_time`,`lock_add_user`,`hide_blocked_apps`,`lock_managed_profile`,`lock_clone_apps`,`lock_private_space`,`auto_time`,`adb_lock_at_server`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HardeningEntity) {
        statement.bindLong(1, entity.id.toLong())
        // Each flag's bind position must match its place in the column list above; a swapped pair
        // would store one setting under the other's name.
        statement.bindLong(2, if (entity.lockFactoryReset) 1L else 0L)
        statement.bindLong(3, if (entity.lockSafeBoot) 1L else 0L)
        statement.bindLong(4, if (entity.lockAdb) 1L else 0L)
        statement.bindLong(5, if (entity.lockUnknownSources) 1L else 0L)
        statement.bindLong(6, if (entity.lockDateTime) 1L else 0L)
        statement.bindLong(7, if (entity.lockAddUser) 1L else 0L)
        statement.bindLong(8, if (entity.hideBlockedApps) 1L else 0L)
        statement.bindLong(9, if (entity.lockManagedProfile) 1L else 0L)
        statement.bindLong(10, if (entity.lockCloneApps) 1L else 0L)
        statement.bindLong(11, if (entity.lockPrivateSpace) 1L else 0L)
        statement.bindLong(12, if (entity.autoTime) 1L else 0L)
        // adb_lock_at_server is a nullable Long and binds as SQL NULL when unset, not as 0.
        val _tmpAdbLockAtServer: Long? = entity.adbLockAtServer
        if (_tmpAdbLockAtServer == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAdbLockAtServer)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<HardeningEntity>() {
      // Rewrites all thirteen columns of the row whose id matches. The id is set to itself, so it
      // never changes.
      protected override fun createQuery(): String = "UPDATE `hardening` SET `id` = ?,`lock_factory_reset` = ?,`lock_safe_boot` = ?,`lock_adb` = ?,`lock_unknown_sources` = ?,`lock_date_time` = ?,`lock_add_user` = ?,`hide_blocked_apps` = ?,`lock_managed_profile` = ?,`lock_clone_apps` = ?,`lock_private_space` = ?,`auto_time` = ?,`adb_lock_at_server` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: HardeningEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, if (entity.lockFactoryReset) 1L else 0L)
        statement.bindLong(3, if (entity.lockSafeBoot) 1L else 0L)
        statement.bindLong(4, if (entity.lockAdb) 1L else 0L)
        statement.bindLong(5, if (entity.lockUnknownSources) 1L else 0L)
        statement.bindLong(6, if (entity.lockDateTime) 1L else 0L)
        statement.bindLong(7, if (entity.lockAddUser) 1L else 0L)
        statement.bindLong(8, if (entity.hideBlockedApps) 1L else 0L)
        statement.bindLong(9, if (entity.lockManagedProfile) 1L else 0L)
        statement.bindLong(10, if (entity.lockCloneApps) 1L else 0L)
        statement.bindLong(11, if (entity.lockPrivateSpace) 1L else 0L)
        statement.bindLong(12, if (entity.autoTime) 1L else 0L)
        val _tmpAdbLockAtServer: Long? = entity.adbLockAtServer
        if (_tmpAdbLockAtServer == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAdbLockAtServer)
        }
        // Index 14 is the WHERE id, bound after the thirteen SET values.
        statement.bindLong(14, entity.id.toLong())
      }
    })
  }

  public override fun observe(id: Int): Flow<HardeningEntity?> {
    val _sql: String = "SELECT * FROM hardening WHERE id = ?"
    // inTransaction is false and only the hardening table is watched, so changes to other tables
    // never rerun this query.
    return createFlow(__db, false, arrayOf("hardening")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int id widens to Long for the single WHERE placeholder.
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLockFactoryReset: Int = getColumnIndexOrThrow(_stmt, "lock_factory_reset")
        val _columnIndexOfLockSafeBoot: Int = getColumnIndexOrThrow(_stmt, "lock_safe_boot")
        val _columnIndexOfLockAdb: Int = getColumnIndexOrThrow(_stmt, "lock_adb")
        val _columnIndexOfLockUnknownSources: Int = getColumnIndexOrThrow(_stmt, "lock_unknown_sources")
        val _columnIndexOfLockDateTime: Int = getColumnIndexOrThrow(_stmt, "lock_date_time")
        val _columnIndexOfLockAddUser: Int = getColumnIndexOrThrow(_stmt, "lock_add_user")
        val _columnIndexOfHideBlockedApps: Int = getColumnIndexOrThrow(_stmt, "hide_blocked_apps")
        val _columnIndexOfLockManagedProfile: Int = getColumnIndexOrThrow(_stmt, "lock_managed_profile")
        val _columnIndexOfLockCloneApps: Int = getColumnIndexOrThrow(_stmt, "lock_clone_apps")
        val _columnIndexOfLockPrivateSpace: Int = getColumnIndexOrThrow(_stmt, "lock_private_space")
        val _columnIndexOfAutoTime: Int = getColumnIndexOrThrow(_stmt, "auto_time")
        val _columnIndexOfAdbLockAtServer: Int = getColumnIndexOrThrow(_stmt, "adb_lock_at_server")
        // Only the first step is read. When it finds no row the Flow emits null rather than
        // completing, and it keeps watching for a later insert.
        if (_stmt.step()) {
          HardeningEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getLong(_columnIndexOfLockFactoryReset).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockSafeBoot).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockAdb).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockUnknownSources).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockDateTime).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockAddUser).toInt() != 0,
            _stmt.getLong(_columnIndexOfHideBlockedApps).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockManagedProfile).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockCloneApps).toInt() != 0,
            _stmt.getLong(_columnIndexOfLockPrivateSpace).toInt() != 0,
            _stmt.getLong(_columnIndexOfAutoTime).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfAdbLockAtServer)) null else _stmt.getLong(_columnIndexOfAdbLockAtServer),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The INSERT and its fallback UPDATE share this one writable transaction, so observers see a
   * single change.
   */
  public override suspend fun upsert(hardening: HardeningEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfHardeningEntity.upsert(_connection, hardening)
  }

  public companion object {
    /**
     * No type converters are needed, because every column here maps directly to an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
