/*
 * Implements ModeSettingsDao over a RoomDatabase by preparing SQLite statements directly. The
 * constructor builds one upsert adapter that pairs an INSERT with an UPDATE keyed on id, and
 * upsert runs it inside a writable transaction. current and observe share the same SELECT and the
 * same column-to-field mapping. current runs the query once through performSuspending, while
 * observe wraps it in a Flow that re-runs whenever mode_settings is invalidated. Every statement
 * is closed in a finally block, and nullable columns are bound and read through explicit null
 * checks.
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

import com.obtalio.core.data.db.entity.ModeSettingsEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Holds the database and a prebuilt upsert adapter; the adapter is created once in init and reused
 * by every upsert call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ModeSettingsDao_Impl(
  __db: RoomDatabase,
) : ModeSettingsDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfModeSettingsEntity: EntityUpsertAdapter<ModeSettingsEntity>
  init {
    this.__db = __db
    // The insert half is tried first; when the id already exists, the insert fails on the key
    // constraint and the adapter falls back to the update half below.
    this.__upsertAdapterOfModeSettingsEntity = EntityUpsertAdapter<ModeSettingsEntity>(object : EntityInsertAdapter<ModeSettingsEntity>() {
      // A plain INSERT with no conflict clause, so an existing id raises a constraint error, which
      // is what switches the adapter to the update. Placeholders 1 to 10 follow this column list,
      // and bind must keep the same order.
      protected override fun createQuery(): String = "INSERT INTO `mode_settings` (`id`,`tz`,`study_duration_min`,`study_apps`,`sleep_enabled`,`sleep_start_min`,`sleep_end_min`,`sleep_apps`,`strict_duration_min`,`sleep_tz_captured`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ModeSettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.tz)
        statement.bindLong(3, entity.studyDurationMin.toLong())
        statement.bindText(4, entity.studyApps)
        // Booleans are stored as 1 or 0; the readers below treat any non-zero value as true.
        statement.bindLong(5, if (entity.sleepEnabled) 1L else 0L)
        // Nullable fields bind SQL NULL explicitly, so an absent start minute is stored as NULL
        // and stays distinct from a stored 0.
        val _tmpSleepStartMin: Int? = entity.sleepStartMin
        if (_tmpSleepStartMin == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSleepStartMin.toLong())
        }
        val _tmpSleepEndMin: Int? = entity.sleepEndMin
        if (_tmpSleepEndMin == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSleepEndMin.toLong())
        }
        statement.bindText(8, entity.sleepApps)
        statement.bindLong(9, entity.strictDurationMin.toLong())
        val _tmpSleepTzCaptured: String? = entity.sleepTzCaptured
        if (_tmpSleepTzCaptured == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSleepTzCaptured)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ModeSettingsEntity>() {
      // Sets all ten columns, including id, and matches the row through an eleventh placeholder.
      protected override fun createQuery(): String = "UPDATE `mode_settings` SET `id` = ?,`tz` = ?,`study_duration_min` = ?,`study_apps` = ?,`sleep_enabled` = ?,`sleep_start_min` = ?,`sleep_end_min` = ?,`sleep_apps` = ?,`strict_duration_min` = ?,`sleep_tz_captured` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ModeSettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.tz)
        statement.bindLong(3, entity.studyDurationMin.toLong())
        statement.bindText(4, entity.studyApps)
        statement.bindLong(5, if (entity.sleepEnabled) 1L else 0L)
        val _tmpSleepStartMin: Int? = entity.sleepStartMin
        if (_tmpSleepStartMin == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSleepStartMin.toLong())
        }
        val _tmpSleepEndMin: Int? = entity.sleepEndMin
        if (_tmpSleepEndMin == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSleepEndMin.toLong())
        }
        statement.bindText(8, entity.sleepApps)
        statement.bindLong(9, entity.strictDurationMin.toLong())
        val _tmpSleepTzCaptured: String? = entity.sleepTzCaptured
        if (_tmpSleepTzCaptured == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSleepTzCaptured)
        }
        // Placeholder 11 is the WHERE id and receives the same value as placeholder 1, so the
        // update rewrites the conflicting row in place and never moves it to another id.
        statement.bindLong(11, entity.id.toLong())
      }
    })
  }

  /**
   * Runs read-only and outside a transaction, since it issues one SELECT. Columns are located by
   * name, so the mapping does not depend on the table's column order, and a missing column throws
   * instead of filling a field with the wrong data.
   */
  public override suspend fun current(id: Int): ModeSettingsEntity? {
    val _sql: String = "SELECT * FROM mode_settings WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTz: Int = getColumnIndexOrThrow(_stmt, "tz")
        val _columnIndexOfStudyDurationMin: Int = getColumnIndexOrThrow(_stmt, "study_duration_min")
        val _columnIndexOfStudyApps: Int = getColumnIndexOrThrow(_stmt, "study_apps")
        val _columnIndexOfSleepEnabled: Int = getColumnIndexOrThrow(_stmt, "sleep_enabled")
        val _columnIndexOfSleepStartMin: Int = getColumnIndexOrThrow(_stmt, "sleep_start_min")
        val _columnIndexOfSleepEndMin: Int = getColumnIndexOrThrow(_stmt, "sleep_end_min")
        val _columnIndexOfSleepApps: Int = getColumnIndexOrThrow(_stmt, "sleep_apps")
        val _columnIndexOfStrictDurationMin: Int = getColumnIndexOrThrow(_stmt, "strict_duration_min")
        val _columnIndexOfSleepTzCaptured: Int = getColumnIndexOrThrow(_stmt, "sleep_tz_captured")
        // Only the first row is read; when step returns false, no row has this id and the result
        // is null.
        if (_stmt.step()) {
          // Int fields are read as 64-bit values and narrowed with toInt. Nullable columns check
          // isNull first, because getLong on a NULL column returns 0, which would turn an absent
          // value into 0.
          ModeSettingsEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfTz),
            _stmt.getLong(_columnIndexOfStudyDurationMin).toInt(),
            _stmt.getText(_columnIndexOfStudyApps),
            _stmt.getLong(_columnIndexOfSleepEnabled).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfSleepStartMin)) null else _stmt.getLong(_columnIndexOfSleepStartMin).toInt(),
            if (_stmt.isNull(_columnIndexOfSleepEndMin)) null else _stmt.getLong(_columnIndexOfSleepEndMin).toInt(),
            _stmt.getText(_columnIndexOfSleepApps),
            _stmt.getLong(_columnIndexOfStrictDurationMin).toInt(),
            if (_stmt.isNull(_columnIndexOfSleepTzCaptured)) null else _stmt.getText(_columnIndexOfSleepTzCaptured),
          )
        } else {
          null
        }
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or the
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * The Flow re-runs the query whenever a write through this database invalidates mode_settings,
   * and it emits null while no row has this id. For example, observe(1) emits null on an empty
   * table, then emits the row after an upsert with id 1.
   */
  public override fun observe(id: Int): Flow<ModeSettingsEntity?> {
    val _sql: String = "SELECT * FROM mode_settings WHERE id = ?"
    return createFlow(__db, false, arrayOf("mode_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTz: Int = getColumnIndexOrThrow(_stmt, "tz")
        val _columnIndexOfStudyDurationMin: Int = getColumnIndexOrThrow(_stmt, "study_duration_min")
        val _columnIndexOfStudyApps: Int = getColumnIndexOrThrow(_stmt, "study_apps")
        val _columnIndexOfSleepEnabled: Int = getColumnIndexOrThrow(_stmt, "sleep_enabled")
        val _columnIndexOfSleepStartMin: Int = getColumnIndexOrThrow(_stmt, "sleep_start_min")
        val _columnIndexOfSleepEndMin: Int = getColumnIndexOrThrow(_stmt, "sleep_end_min")
        val _columnIndexOfSleepApps: Int = getColumnIndexOrThrow(_stmt, "sleep_apps")
        val _columnIndexOfStrictDurationMin: Int = getColumnIndexOrThrow(_stmt, "strict_duration_min")
        val _columnIndexOfSleepTzCaptured: Int = getColumnIndexOrThrow(_stmt, "sleep_tz_captured")
        // Same mapping as current; a change to one must be mirrored in the other.
        if (_stmt.step()) {
          ModeSettingsEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfTz),
            _stmt.getLong(_columnIndexOfStudyDurationMin).toInt(),
            _stmt.getText(_columnIndexOfStudyApps),
            _stmt.getLong(_columnIndexOfSleepEnabled).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfSleepStartMin)) null else _stmt.getLong(_columnIndexOfSleepStartMin).toInt(),
            if (_stmt.isNull(_columnIndexOfSleepEndMin)) null else _stmt.getLong(_columnIndexOfSleepEndMin).toInt(),
            _stmt.getText(_columnIndexOfSleepApps),
            _stmt.getLong(_columnIndexOfStrictDurationMin).toInt(),
            if (_stmt.isNull(_columnIndexOfSleepTzCaptured)) null else _stmt.getText(_columnIndexOfSleepTzCaptured),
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
   * Runs the adapter in a writable transaction, so the failed insert and the follow-up update
   * commit as one unit.
   */
  public override suspend fun upsert(settings: ModeSettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfModeSettingsEntity.upsert(_connection, settings)
  }

  public companion object {
    /**
     * Every column maps straight to Int, String or Boolean, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
