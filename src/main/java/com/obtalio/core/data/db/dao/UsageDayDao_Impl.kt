/*
 * Runs the usage_days queries declared by UsageDayDao over a RoomDatabase, each inside
 * performSuspending: the two reads ask for a read-only connection with no transaction, and the
 * four writes ask for a writable one in a transaction. Each method prepares its SQL, binds
 * arguments by position, steps the statement and closes it in finally, so a failed bind or step
 * never leaves it open. Reads look up each column index once per query and then map every result
 * row into a UsageDayEntity.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.UsageDayEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UsageDayDao_Impl(
  __db: RoomDatabase,
) : UsageDayDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUsageDayEntity: EntityInsertAdapter<UsageDayEntity>
  init {
    this.__db = __db
    // Builds the INSERT OR IGNORE statement used by insertIfAbsent; bind fills its six
    // placeholders in the column order of the query text.
    this.__insertAdapterOfUsageDayEntity = object : EntityInsertAdapter<UsageDayEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `usage_days` (`day`,`package_name`,`used_minutes`,`opens`,`blocked_attempts`,`reported_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageDayEntity) {
        statement.bindText(1, entity.day)
        statement.bindText(2, entity.packageName)
        statement.bindLong(3, entity.usedMinutes.toLong())
        statement.bindLong(4, entity.opens.toLong())
        statement.bindLong(5, entity.blockedAttempts.toLong())
        // A null reportedAt is bound as SQL NULL, so a row inserted with null is listed at once by
        // unreported().
        val _tmpReportedAt: Long? = entity.reportedAt
        if (_tmpReportedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpReportedAt)
        }
      }
    }
  }

  public override suspend fun forDay(day: String): List<UsageDayEntity> {
    val _sql: String = "SELECT * FROM usage_days WHERE day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        _argIndex++
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfUsedMinutes: Int = getColumnIndexOrThrow(_stmt, "used_minutes")
        val _columnIndexOfOpens: Int = getColumnIndexOrThrow(_stmt, "opens")
        val _columnIndexOfBlockedAttempts: Int = getColumnIndexOrThrow(_stmt, "blocked_attempts")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reported_at")
        val _result: MutableList<UsageDayEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            UsageDayEntity(
              _stmt.getText(_columnIndexOfDay),
              _stmt.getText(_columnIndexOfPackageName),
              _stmt.getLong(_columnIndexOfUsedMinutes).toInt(),
              _stmt.getLong(_columnIndexOfOpens).toInt(),
              _stmt.getLong(_columnIndexOfBlockedAttempts).toInt(),
              if (_stmt.isNull(_columnIndexOfReportedAt)) null else _stmt.getLong(_columnIndexOfReportedAt),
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
   * Returns nothing, so an insert ignored on a duplicate (day, package) key is not reported to the
   * caller.
   */
  public override suspend fun insertIfAbsent(row: UsageDayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUsageDayEntity.insert(_connection, row)
  }

  /**
   * The increment and the NULL reset happen in one UPDATE, so a counted attempt can never be left
   * marked as already reported.
   */
  public override suspend fun countBlockedAttempt(day: String, packageName: String) {
    val _sql: String = "UPDATE usage_days SET blocked_attempts = blocked_attempts + 1, reported_at = NULL WHERE day = ? AND package_name = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        _argIndex++
        _stmt.bindText(_argIndex, packageName)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUse(day: String, packageName: String, usedMinutes: Int, opens: Int) {
    // usedMinutes and opens are bound twice, once as the new values and once for the
    // changed-values test. Example: stored 40 minutes and 5 opens; setUse(40, 5) matches no row
    // and reported_at keeps its stamp, while setUse(42, 5) writes 42 and clears reported_at.
    val _sql: String = "UPDATE usage_days SET used_minutes = ?, opens = ?, reported_at = NULL WHERE day = ? AND package_name = ? AND (used_minutes != ? OR opens != ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, usedMinutes.toLong())
        _stmt.bindLong(2, opens.toLong())
        _stmt.bindText(3, day)
        _stmt.bindText(4, packageName)
        _stmt.bindLong(5, usedMinutes.toLong())
        _stmt.bindLong(6, opens.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unreported(): List<UsageDayEntity> {
    // Spans every day, not just today, so rows left unreported from earlier days are returned too.
    val _sql: String = "SELECT * FROM usage_days WHERE reported_at IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfUsedMinutes: Int = getColumnIndexOrThrow(_stmt, "used_minutes")
        val _columnIndexOfOpens: Int = getColumnIndexOrThrow(_stmt, "opens")
        val _columnIndexOfBlockedAttempts: Int = getColumnIndexOrThrow(_stmt, "blocked_attempts")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reported_at")
        val _result: MutableList<UsageDayEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            UsageDayEntity(
              _stmt.getText(_columnIndexOfDay),
              _stmt.getText(_columnIndexOfPackageName),
              _stmt.getLong(_columnIndexOfUsedMinutes).toInt(),
              _stmt.getLong(_columnIndexOfOpens).toInt(),
              _stmt.getLong(_columnIndexOfBlockedAttempts).toInt(),
              if (_stmt.isNull(_columnIndexOfReportedAt)) null else _stmt.getLong(_columnIndexOfReportedAt),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markReported(day: String, packageName: String, usedMinutes: Int, opens: Int, blockedAttempts: Int, at: Long) {
    // Every count is part of the WHERE clause. Example: a row is read with 30 minutes, 2 opens and
    // 0 blocked; before markReported runs, countBlockedAttempt raises blocked to 1. The stamp with
    // blocked 0 then matches nothing, the row stays NULL, and the next unreported() returns it
    // with the new count.
    val _sql: String = "UPDATE usage_days SET reported_at = ? WHERE day = ? AND package_name = ? AND used_minutes = ? AND opens = ? AND blocked_attempts = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, at)
        _stmt.bindText(2, day)
        _stmt.bindText(3, packageName)
        _stmt.bindLong(4, usedMinutes.toLong())
        _stmt.bindLong(5, opens.toLong())
        _stmt.bindLong(6, blockedAttempts.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is bound and read as text or integer, so no type converter is
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
