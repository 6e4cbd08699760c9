/*
 * Implements PendingEventDao with hand-bound SQLite statements. insert goes through a prebuilt
 * insert adapter in a writable transaction, and oldest reads a bounded batch ordered by seq.
 * deleteThrough removes every row at or below a given seq, so after uploading a batch from oldest,
 * callers pass that batch's highest seq.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.PendingEventEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PendingEventDao_Impl(
  __db: RoomDatabase,
) : PendingEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingEventEntity: EntityInsertAdapter<PendingEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingEventEntity = object : EntityInsertAdapter<PendingEventEntity>() {
      // nullif(?, 0) turns a bound seq of 0 into NULL, so the database assigns the key; any other
      // seq is stored as given. OR ABORT makes a duplicate seq fail: seq 0 gets a fresh number,
      // while seq 7 fails if row 7 exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_events` (`seq`,`type`,`at`,`detail`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEventEntity) {
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.at)
        // detail is the only nullable column and is bound as SQL NULL when absent.
        val _tmpDetail: String? = entity.detail
        if (_tmpDetail == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDetail)
        }
      }
    }
  }

  public override suspend fun insert(event: PendingEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingEventEntity.insert(_connection, event)
  }

  /**
   * Returns up to limit rows in ascending seq, or fewer when the queue is shorter; SQLite treats a
   * negative LIMIT as no upper bound.
   */
  public override suspend fun oldest(limit: Int): List<PendingEventEntity> {
    val _sql: String = "SELECT * FROM pending_events ORDER BY seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<PendingEventEntity> = mutableListOf()
        // Collects every returned row; the list is empty, never null, when the table is empty.
        while (_stmt.step()) {
          _result.add(
            PendingEventEntity(
              _stmt.getLong(_columnIndexOfSeq),
              _stmt.getText(_columnIndexOfType),
              _stmt.getLong(_columnIndexOfAt),
              if (_stmt.isNull(_columnIndexOfDetail)) null else _stmt.getText(_columnIndexOfDetail),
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
   * Given seqs 4, 5 and 9 from oldest, deleteThrough(9) removes all three and any lower seq, while
   * rows above 9 stay queued.
   */
  public override suspend fun deleteThrough(seq: Long) {
    val _sql: String = "DELETE FROM pending_events WHERE seq <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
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
