/*
 * Implements CustomModeDao over Room's connection helpers. Reads use performSuspending read-only
 * and outside a transaction, and writes use it writable inside one. observeAll uses createFlow to
 * rerun its query whenever custom_modes changes. The upsert pairs an INSERT adapter with an UPDATE
 * adapter keyed on client_id. Every read maps rows to CustomModeEntity by column name and turns
 * SQL NULL into Kotlin null for server_id and the two window minutes.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.CustomModeEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CustomModeDao_Impl(
  __db: RoomDatabase,
) : CustomModeDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first; when that fails on a uniqueness conflict, it runs the UPDATE with the
   * same entity, matching on client_id.
   */
  private val __upsertAdapterOfCustomModeEntity: EntityUpsertAdapter<CustomModeEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCustomModeEntity = EntityUpsertAdapter<CustomModeEntity>(object : EntityInsertAdapter<CustomModeEntity>() {
      // Plain INSERT with no conflict clause, so a duplicate key throws, and that throw is what
      // sends the upsert to the update path.
      protected override fun createQuery(): String = "INSERT INTO `custom_modes` (`client_id`,`server_id`,`name`,`icon`,`duration_min`,`apps`,`created_at`,`sync_state`,`window_start_min`,`window_end_min`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomModeEntity) {
        statement.bindText(1, entity.clientId)
        // The nullable server_id and window minutes bind as SQL NULL; the other fields bind
        // directly, with Int values widened to Long.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.icon)
        statement.bindLong(5, entity.durationMin.toLong())
        statement.bindText(6, entity.apps)
        // created_at is the sort key for all and observeAll, so two modes with equal values come
        // back in no fixed order.
        statement.bindLong(7, entity.createdAt)
        statement.bindText(8, entity.syncState)
        val _tmpWindowStartMin: Int? = entity.windowStartMin
        if (_tmpWindowStartMin == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpWindowStartMin.toLong())
        }
        val _tmpWindowEndMin: Int? = entity.windowEndMin
        if (_tmpWindowEndMin == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWindowEndMin.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<CustomModeEntity>() {
      // Rewrites every column of the row whose client_id matches. SET and WHERE receive the same
      // client_id, so the key itself never changes.
      protected override fun createQuery(): String = "UPDATE `custom_modes` SET `client_id` = ?,`server_id` = ?,`name` = ?,`icon` = ?,`duration_min` = ?,`apps` = ?,`created_at` = ?,`sync_state` = ?,`window_start_min` = ?,`window_end_min` = ? WHERE `client_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CustomModeEntity) {
        statement.bindText(1, entity.clientId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.icon)
        statement.bindLong(5, entity.durationMin.toLong())
        statement.bindText(6, entity.apps)
        statement.bindLong(7, entity.createdAt)
        statement.bindText(8, entity.syncState)
        val _tmpWindowStartMin: Int? = entity.windowStartMin
        if (_tmpWindowStartMin == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpWindowStartMin.toLong())
        }
        val _tmpWindowEndMin: Int? = entity.windowEndMin
        if (_tmpWindowEndMin == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWindowEndMin.toLong())
        }
        // Parameter 11 is the WHERE key and repeats parameter 1. An upsert with a new client_id
        // therefore inserts a new row and leaves the old one in place.
        statement.bindText(11, entity.clientId)
      }
    })
  }

  public override suspend fun all(): List<CustomModeEntity> {
    val _sql: String = "SELECT * FROM custom_modes ORDER BY created_at"
    // The two flags are isReadOnly = true and inTransaction = false, so this read takes a read
    // connection and opens no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per query, and getColumnIndexOrThrow throws
        // when a name is missing from the result. A reordered table still maps correctly.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfDurationMin: Int = getColumnIndexOrThrow(_stmt, "duration_min")
        val _columnIndexOfApps: Int = getColumnIndexOrThrow(_stmt, "apps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        val _result: MutableList<CustomModeEntity> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false. An empty table
        // gives an empty list, never null.
        while (_stmt.step()) {
          _result.add(
            CustomModeEntity(
              _stmt.getText(_columnIndexOfClientId),
              if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
              _stmt.getText(_columnIndexOfName),
              _stmt.getText(_columnIndexOfIcon),
              _stmt.getLong(_columnIndexOfDurationMin).toInt(),
              _stmt.getText(_columnIndexOfApps),
              _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getText(_columnIndexOfSyncState),
              if (_stmt.isNull(_columnIndexOfWindowStartMin)) null else _stmt.getLong(_columnIndexOfWindowStartMin).toInt(),
              if (_stmt.isNull(_columnIndexOfWindowEndMin)) null else _stmt.getLong(_columnIndexOfWindowEndMin).toInt(),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<CustomModeEntity>> {
    val _sql: String = "SELECT * FROM custom_modes ORDER BY created_at"
    // inTransaction is false and the only watched table is custom_modes. Any committed change
    // there reruns this block, and the Flow emits the whole ordered list again.
    return createFlow(__db, false, arrayOf("custom_modes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfDurationMin: Int = getColumnIndexOrThrow(_stmt, "duration_min")
        val _columnIndexOfApps: Int = getColumnIndexOrThrow(_stmt, "apps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        val _result: MutableList<CustomModeEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            CustomModeEntity(
              _stmt.getText(_columnIndexOfClientId),
              if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
              _stmt.getText(_columnIndexOfName),
              _stmt.getText(_columnIndexOfIcon),
              _stmt.getLong(_columnIndexOfDurationMin).toInt(),
              _stmt.getText(_columnIndexOfApps),
              _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getText(_columnIndexOfSyncState),
              if (_stmt.isNull(_columnIndexOfWindowStartMin)) null else _stmt.getLong(_columnIndexOfWindowStartMin).toInt(),
              if (_stmt.isNull(_columnIndexOfWindowEndMin)) null else _stmt.getLong(_columnIndexOfWindowEndMin).toInt(),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byClientId(clientId: String): CustomModeEntity? {
    val _sql: String = "SELECT * FROM custom_modes WHERE client_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        _argIndex++
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfDurationMin: Int = getColumnIndexOrThrow(_stmt, "duration_min")
        val _columnIndexOfApps: Int = getColumnIndexOrThrow(_stmt, "apps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        // Only the first step is read, giving the row or null when none matches; any further
        // matching rows are ignored.
        if (_stmt.step()) {
          CustomModeEntity(
            _stmt.getText(_columnIndexOfClientId),
            if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
            _stmt.getText(_columnIndexOfName),
            _stmt.getText(_columnIndexOfIcon),
            _stmt.getLong(_columnIndexOfDurationMin).toInt(),
            _stmt.getText(_columnIndexOfApps),
            _stmt.getLong(_columnIndexOfCreatedAt),
            _stmt.getText(_columnIndexOfSyncState),
            if (_stmt.isNull(_columnIndexOfWindowStartMin)) null else _stmt.getLong(_columnIndexOfWindowStartMin).toInt(),
            if (_stmt.isNull(_columnIndexOfWindowEndMin)) null else _stmt.getLong(_columnIndexOfWindowEndMin).toInt(),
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
   * The insert attempt and the fallback update run inside one write transaction, so they commit as
   * a single change.
   */
  public override suspend fun upsert(mode: CustomModeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCustomModeEntity.upsert(_connection, mode)
  }

  public override suspend fun delete(clientId: String) {
    val _sql: String = "DELETE FROM custom_modes WHERE client_id = ?"
    // Deleting an unknown client_id changes nothing and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built at call time because the IN list needs one placeholder per id. For ids a and
   * b it becomes NOT IN (?,?) AND sync_state != ?, with a, b and protectedSyncState bound at 1, 2
   * and 3.
   */
  public override suspend fun deleteMissing(serverClientIds: List<String>, protectedSyncState: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM custom_modes WHERE client_id NOT IN (")
    // An empty list adds no placeholders, so the clause reads NOT IN (). SQLite treats that as
    // true, so every row whose sync_state differs from the protected value is deleted.
    appendPlaceholders(_stringBuilder, serverClientIds.size)
    _stringBuilder.append(") AND sync_state != ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each id is its own bound parameter, so the list length plus one must stay within
        // SQLite's limit on host parameters per statement.
        for (_item: String in serverClientIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The protected state binds after all the ids, at index size + 1, matching its placeholder
        // at the end of the SQL.
        _stmt.bindText(_argIndex, protectedSyncState)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
