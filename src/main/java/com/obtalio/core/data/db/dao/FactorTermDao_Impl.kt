/*
 * Implements FactorTermDao on a Room database, turning FactorTermEntity objects into rows of the
 * factor_terms table and back. Upserts go through one adapter that runs the insert statement and,
 * when the row's factor already exists, the keyed update instead. Reads run either once as a
 * suspending call or as a Flow that Room runs again whenever factor_terms changes. Every read and
 * write binds or reads the same six columns, and every prepared statement is closed in a finally
 * block.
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

import com.obtalio.core.data.db.entity.FactorTermEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class FactorTermDao_Impl(
  __db: RoomDatabase,
) : FactorTermDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfFactorTermEntity: EntityUpsertAdapter<FactorTermEntity>
  init {
    this.__db = __db
    // The insert half is tried first; on a unique or primary-key conflict Room runs the update
    // half for the same entity instead.
    this.__upsertAdapterOfFactorTermEntity = EntityUpsertAdapter<FactorTermEntity>(object : EntityInsertAdapter<FactorTermEntity>() {
      // The column order here fixes bind indices 1 to 6 used below, so the two must change
      // together.
      protected override fun createQuery(): String = "INSERT INTO `factor_terms` (`factor`,`enabled`,`mandatory`,`lifetime`,`locked_until_server`,`sync_state`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FactorTermEntity) {
        statement.bindText(1, entity.factor)
        // Booleans are stored as 0 or 1, so enabled = true binds 1 and reads back as true through
        // the != 0 test.
        statement.bindLong(2, if (entity.enabled) 1L else 0L)
        statement.bindLong(3, if (entity.mandatory) 1L else 0L)
        statement.bindLong(4, if (entity.lifetime) 1L else 0L)
        // A null lockedUntilServer binds SQL NULL, which the readers turn back into null through
        // isNull.
        val _tmpLockedUntilServer: Long? = entity.lockedUntilServer
        if (_tmpLockedUntilServer == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLockedUntilServer)
        }
        statement.bindText(6, entity.syncState)
      }
    }, object : EntityDeleteOrUpdateAdapter<FactorTermEntity>() {
      // The update is keyed by factor, so the factor value is bound twice: once in SET and once in
      // WHERE.
      protected override fun createQuery(): String = "UPDATE `factor_terms` SET `factor` = ?,`enabled` = ?,`mandatory` = ?,`lifetime` = ?,`locked_until_server` = ?,`sync_state` = ? WHERE `factor` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FactorTermEntity) {
        statement.bindText(1, entity.factor)
        statement.bindLong(2, if (entity.enabled) 1L else 0L)
        statement.bindLong(3, if (entity.mandatory) 1L else 0L)
        statement.bindLong(4, if (entity.lifetime) 1L else 0L)
        val _tmpLockedUntilServer: Long? = entity.lockedUntilServer
        if (_tmpLockedUntilServer == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLockedUntilServer)
        }
        statement.bindText(6, entity.syncState)
        // Index 7 fills the WHERE placeholder; because it holds the same value as index 1, the row
        // keeps its key.
        statement.bindText(7, entity.factor)
      }
    })
  }

  /**
   * Passing false then true makes this a writable call in one transaction, so a list is upserted
   * all or nothing.
   */
  public override suspend fun upsert(terms: List<FactorTermEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFactorTermEntity.upsert(_connection, terms)
  }

  public override suspend fun upsert(term: FactorTermEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFactorTermEntity.upsert(_connection, term)
  }

  public override fun observeAll(): Flow<List<FactorTermEntity>> {
    val _sql: String = "SELECT * FROM factor_terms"
    // Room runs this block again each time factor_terms is invalidated and emits the whole table
    // as a new list, not just the changes.
    return createFlow(__db, false, arrayOf("factor_terms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * gives no fixed column order; a missing
        // column throws.
        val _columnIndexOfFactor: Int = getColumnIndexOrThrow(_stmt, "factor")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _result: MutableList<FactorTermEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            FactorTermEntity(
              _stmt.getText(_columnIndexOfFactor),
              _stmt.getLong(_columnIndexOfEnabled).toInt() != 0,
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
              if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
              _stmt.getText(_columnIndexOfSyncState),
            )
          )
        }
        // An empty table yields an empty list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byFactor(factor: String): FactorTermEntity? {
    val _sql: String = "SELECT * FROM factor_terms WHERE factor = ?"
    // Runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, factor)
        val _columnIndexOfFactor: Int = getColumnIndexOrThrow(_stmt, "factor")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        // Only the first matching row is read; when no row matches, the result is null.
        if (_stmt.step()) {
          FactorTermEntity(
            _stmt.getText(_columnIndexOfFactor),
            _stmt.getLong(_columnIndexOfEnabled).toInt() != 0,
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
            _stmt.getText(_columnIndexOfSyncState),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteExcept(keep: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM factor_terms WHERE factor NOT IN (")
    // Adds one placeholder per kept factor, so keep = ["a","b"] gives NOT IN (?,?); an empty keep
    // gives NOT IN (), which SQLite treats as true for every row, so every row is deleted.
    appendPlaceholders(_stringBuilder, keep.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in list order from index 1, matching the placeholders.
        for (_item: String in keep) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE; there are no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * All columns map to text, long or boolean values Room handles itself, so no type converters
     * are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
