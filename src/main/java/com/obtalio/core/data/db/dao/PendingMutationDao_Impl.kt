/*
 * Implements PendingMutationDao with prepared SQLite statements run through performSuspending.
 * Reads are read-only and untransacted, while inserts, deletes and recordFailure run in writable
 * transactions. A single insert adapter, built in init, writes all seven columns and hands back
 * the assigned rowid. observeCount is the only reactive query, built with createFlow on the
 * pending_mutations table, and every statement is closed in a finally block.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.PendingMutationEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Keeps the database and the insert adapter for the lifetime of this object; no other state is
 * shared between calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PendingMutationDao_Impl(
  __db: RoomDatabase,
) : PendingMutationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingMutationEntity: EntityInsertAdapter<PendingMutationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingMutationEntity = object : EntityInsertAdapter<PendingMutationEntity>() {
      // A seq of 0 becomes NULL through nullif, so SQLite assigns the next key, which
      // insertAndReturnId returns. A nonzero seq is kept as given, and OR ABORT fails the insert
      // if that seq already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_mutations` (`seq`,`kind`,`payload`,`client_id`,`attempts`,`last_error`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingMutationEntity) {
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.payload)
        statement.bindText(4, entity.clientId)
        statement.bindLong(5, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastError)
        }
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * Returns the rowid of the inserted row, which the interface documents as the new seq.
   */
  public override suspend fun insert(mutation: PendingMutationEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingMutationEntity.insertAndReturnId(_connection, mutation)
  }

  /**
   * Both filters must match. ORDER BY seq LIMIT 1 picks the earliest queued row when several share
   * client_id and kind, and null means none is queued.
   */
  public override suspend fun byClientId(clientId: String, kind: String): PendingMutationEntity? {
    val _sql: String = "SELECT * FROM pending_mutations WHERE client_id = ? AND kind = ? ORDER BY seq LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        _argIndex++
        _stmt.bindText(_argIndex, kind)
        _argIndex++
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        if (_stmt.step()) {
          PendingMutationEntity(
            _stmt.getLong(_columnIndexOfSeq),
            _stmt.getText(_columnIndexOfKind),
            _stmt.getText(_columnIndexOfPayload),
            _stmt.getText(_columnIndexOfClientId),
            _stmt.getLong(_columnIndexOfAttempts).toInt(),
            if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
            _stmt.getLong(_columnIndexOfCreatedAt),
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
   * Reads the head of the queue: up to limit rows in ascending seq, or an empty list when nothing
   * is queued.
   */
  public override suspend fun oldest(limit: Int): List<PendingMutationEntity> {
    val _sql: String = "SELECT * FROM pending_mutations ORDER BY seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<PendingMutationEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            PendingMutationEntity(
              _stmt.getLong(_columnIndexOfSeq),
              _stmt.getText(_columnIndexOfKind),
              _stmt.getText(_columnIndexOfPayload),
              _stmt.getText(_columnIndexOfClientId),
              _stmt.getLong(_columnIndexOfAttempts).toInt(),
              if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
              _stmt.getLong(_columnIndexOfCreatedAt),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns one row, read from column 0. The Flow re-queries whenever pending_mutations
   * is invalidated, so each insert or delete through this database produces a new count.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_mutations"
    return createFlow(__db, false, arrayOf("pending_mutations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes rows of every kind for this client_id, unlike replaceQueued, which removes one row of
   * one kind.
   */
  public override suspend fun deleteByClientId(clientId: String) {
    val _sql: String = "DELETE FROM pending_mutations WHERE client_id = ?"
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
   * Deleting a seq that no longer exists changes nothing and does not throw.
   */
  public override suspend fun deleteBySeq(seq: Long) {
    val _sql: String = "DELETE FROM pending_mutations WHERE seq = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * last_error is bound first and then seq, matching the placeholder order in the SQL. SQLite
   * increments attempts from its stored value, so two failures recorded for seq 5 starting at 0
   * leave attempts at 2. A null error clears last_error, and an unknown seq updates no row.
   */
  public override suspend fun recordFailure(seq: Long, error: String?) {
    val _sql: String = "UPDATE pending_mutations SET attempts = attempts + 1, last_error = ? WHERE seq = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex++
        _stmt.bindLong(_argIndex, seq)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No column needs a type converter, since each is a Long, Int or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
