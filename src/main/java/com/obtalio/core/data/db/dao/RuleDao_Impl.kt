/*
 * Implements RuleDao by preparing SQLite statements against the rules table and mapping its
 * seventeen columns to RuleEntity by position. Writes go through one upsert adapter built in init,
 * which tries an INSERT and, on a key conflict, runs an UPDATE matched by id; upsert and upsertAll
 * both run it inside a writable transaction. listAll, listExcept and byId are one-shot reads
 * through performSuspending, while observeExcept returns a Flow that re-runs its query whenever
 * the rules table is invalidated. deleteByIds builds its SQL on each call, because the IN list has
 * one placeholder per id. All four readers repeat the same column lookup and row mapping, so a
 * schema change must be applied to each.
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

import com.obtalio.core.data.db.entity.RuleEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Holds the database and the shared upsert adapter; the adapter is built once and serves both
 * single and list upserts.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class RuleDao_Impl(
  __db: RoomDatabase,
) : RuleDao {
  /**
   * The source of every connection, and the database whose invalidation tracking drives
   * observeExcept.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the insert and update statements below; both bind the same seventeen values in the same
   * order.
   */
  private val __upsertAdapterOfRuleEntity: EntityUpsertAdapter<RuleEntity>
  /**
   * init assigns both fields before any method can run. The adapter objects keep no per-call
   * state, so one instance serves every call.
   */
  init {
    this.__db = __db
    // The insert is attempted first. A primary-key conflict makes the adapter run the update half
    // instead, so an existing rule is overwritten column by column, not merged.
    this.__upsertAdapterOfRuleEntity = EntityUpsertAdapter<RuleEntity>(object : EntityInsertAdapter<RuleEntity>() {
      // There is no conflict clause here: the constraint error on an existing id is the signal
      // that switches the adapter to the update. Placeholder positions 1 to 17 follow this column
      // list, and bind must keep the same order.
      protected override fun createQuery(): String = "INSERT INTO `rules` (`id`,`kind`,`target_type`,`target`,`minutes_per_day`,`mandatory`,`lifetime`,`locked_until_server`,`block_until_server`,`deadline_remaining_ms`,`deadline_anchor_elapsed`,`deadline_anchor_boot`,`created_at`,`sync_state`,`refused_code`,`window_start_min`,`window_end_min`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.targetType)
        statement.bindText(4, entity.target)
        // minutes_per_day is nullable, so null binds SQL NULL; otherwise the value would be read
        // back as 0 rather than null.
        val _tmpMinutesPerDay: Int? = entity.minutesPerDay
        if (_tmpMinutesPerDay == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpMinutesPerDay.toLong())
        }
        // mandatory and lifetime are stored as 1 or 0; the readers treat any non-zero value as
        // true.
        statement.bindLong(6, if (entity.mandatory) 1L else 0L)
        statement.bindLong(7, if (entity.lifetime) 1L else 0L)
        // The server-time fields are optional and bound as NULL when absent, so readers can tell
        // an unset value from 0.
        val _tmpLockedUntilServer: Long? = entity.lockedUntilServer
        if (_tmpLockedUntilServer == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLockedUntilServer)
        }
        val _tmpBlockUntilServer: Long? = entity.blockUntilServer
        if (_tmpBlockUntilServer == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpBlockUntilServer)
        }
        // The three deadline fields are separate nullable columns, each bound on its own, so any
        // mix of set and unset values is stored exactly as given.
        val _tmpDeadlineRemainingMs: Long? = entity.deadlineRemainingMs
        if (_tmpDeadlineRemainingMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeadlineRemainingMs)
        }
        val _tmpDeadlineAnchorElapsed: Long? = entity.deadlineAnchorElapsed
        if (_tmpDeadlineAnchorElapsed == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDeadlineAnchorElapsed)
        }
        // deadline_anchor_boot is an Int widened to Long for binding and narrowed back with toInt
        // on read.
        val _tmpDeadlineAnchorBoot: Int? = entity.deadlineAnchorBoot
        if (_tmpDeadlineAnchorBoot == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeadlineAnchorBoot.toLong())
        }
        // created_at and sync_state are non-nullable and always bound with a value, so sync_state
        // is never NULL in rows written here. This matters for the != filter in observeExcept and
        // listExcept, because a comparison with NULL would exclude the row.
        statement.bindLong(13, entity.createdAt)
        statement.bindText(14, entity.syncState)
        // refused_code is a nullable String, stored as NULL when absent.
        val _tmpRefusedCode: String? = entity.refusedCode
        if (_tmpRefusedCode == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRefusedCode)
        }
        // The window bounds are independent nullable Ints; either can be NULL without the other.
        val _tmpWindowStartMin: Int? = entity.windowStartMin
        if (_tmpWindowStartMin == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpWindowStartMin.toLong())
        }
        val _tmpWindowEndMin: Int? = entity.windowEndMin
        if (_tmpWindowEndMin == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpWindowEndMin.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<RuleEntity>() {
      // Sets every column, including id, and matches the target row through a final eighteenth
      // placeholder.
      protected override fun createQuery(): String = "UPDATE `rules` SET `id` = ?,`kind` = ?,`target_type` = ?,`target` = ?,`minutes_per_day` = ?,`mandatory` = ?,`lifetime` = ?,`locked_until_server` = ?,`block_until_server` = ?,`deadline_remaining_ms` = ?,`deadline_anchor_elapsed` = ?,`deadline_anchor_boot` = ?,`created_at` = ?,`sync_state` = ?,`refused_code` = ?,`window_start_min` = ?,`window_end_min` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.targetType)
        statement.bindText(4, entity.target)
        val _tmpMinutesPerDay: Int? = entity.minutesPerDay
        if (_tmpMinutesPerDay == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpMinutesPerDay.toLong())
        }
        statement.bindLong(6, if (entity.mandatory) 1L else 0L)
        statement.bindLong(7, if (entity.lifetime) 1L else 0L)
        val _tmpLockedUntilServer: Long? = entity.lockedUntilServer
        if (_tmpLockedUntilServer == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLockedUntilServer)
        }
        val _tmpBlockUntilServer: Long? = entity.blockUntilServer
        if (_tmpBlockUntilServer == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpBlockUntilServer)
        }
        val _tmpDeadlineRemainingMs: Long? = entity.deadlineRemainingMs
        if (_tmpDeadlineRemainingMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeadlineRemainingMs)
        }
        val _tmpDeadlineAnchorElapsed: Long? = entity.deadlineAnchorElapsed
        if (_tmpDeadlineAnchorElapsed == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDeadlineAnchorElapsed)
        }
        val _tmpDeadlineAnchorBoot: Int? = entity.deadlineAnchorBoot
        if (_tmpDeadlineAnchorBoot == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeadlineAnchorBoot.toLong())
        }
        statement.bindLong(13, entity.createdAt)
        statement.bindText(14, entity.syncState)
        val _tmpRefusedCode: String? = entity.refusedCode
        if (_tmpRefusedCode == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRefusedCode)
        }
        val _tmpWindowStartMin: Int? = entity.windowStartMin
        if (_tmpWindowStartMin == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpWindowStartMin.toLong())
        }
        val _tmpWindowEndMin: Int? = entity.windowEndMin
        if (_tmpWindowEndMin == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpWindowEndMin.toLong())
        }
        // Placeholder 18 is the WHERE id and gets the same value as placeholder 1, so the update
        // rewrites the row that caused the conflict, and the id itself never changes.
        statement.bindText(18, entity.id)
      }
    })
  }

  /**
   * Returns every row with no filter and no ORDER BY, so row order is not guaranteed; an empty
   * table yields an empty list. Runs read-only, outside a transaction.
   */
  public override suspend fun listAll(): List<RuleEntity> {
    val _sql: String = "SELECT * FROM rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name in the SELECT * result, so table column order does not
        // affect the mapping. A column missing from the schema throws here instead of being read
        // into the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "target_type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfMinutesPerDay: Int = getColumnIndexOrThrow(_stmt, "minutes_per_day")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfBlockUntilServer: Int = getColumnIndexOrThrow(_stmt, "block_until_server")
        val _columnIndexOfDeadlineRemainingMs: Int = getColumnIndexOrThrow(_stmt, "deadline_remaining_ms")
        val _columnIndexOfDeadlineAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_elapsed")
        val _columnIndexOfDeadlineAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_boot")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfRefusedCode: Int = getColumnIndexOrThrow(_stmt, "refused_code")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          // RuleEntity is built by position, so argument order must follow its constructor's
          // parameter order. Nullable columns check isNull first, because getLong on NULL returns
          // 0 and would turn an absent value into 0; booleans compare the stored integer with 0.
          _result.add(
            RuleEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfKind),
              _stmt.getText(_columnIndexOfTargetType),
              _stmt.getText(_columnIndexOfTarget),
              if (_stmt.isNull(_columnIndexOfMinutesPerDay)) null else _stmt.getLong(_columnIndexOfMinutesPerDay).toInt(),
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
              if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
              if (_stmt.isNull(_columnIndexOfBlockUntilServer)) null else _stmt.getLong(_columnIndexOfBlockUntilServer),
              if (_stmt.isNull(_columnIndexOfDeadlineRemainingMs)) null else _stmt.getLong(_columnIndexOfDeadlineRemainingMs),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorElapsed)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorElapsed),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorBoot)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorBoot).toInt(),
              _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getText(_columnIndexOfSyncState),
              if (_stmt.isNull(_columnIndexOfRefusedCode)) null else _stmt.getText(_columnIndexOfRefusedCode),
              if (_stmt.isNull(_columnIndexOfWindowStartMin)) null else _stmt.getLong(_columnIndexOfWindowStartMin).toInt(),
              if (_stmt.isNull(_columnIndexOfWindowEndMin)) null else _stmt.getLong(_columnIndexOfWindowEndMin).toInt(),
            )
          )
        }
        // The list is returned from inside the try, and the finally block still closes the
        // statement before the value leaves the block.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the rules whose sync_state differs from the argument, and emits again after each write
   * through this database that invalidates rules. For example, with rows in states "a", "b" and
   * "b", observeExcept("b") emits only the "a" row. If an upsert then changes that row to "b", the
   * next emission is empty.
   */
  public override fun observeExcept(syncState: String): Flow<List<RuleEntity>> {
    val _sql: String = "SELECT * FROM rules WHERE sync_state != ?"
    // inTransaction is false because each re-run is a single SELECT. The table list tells the
    // invalidation tracker which writes trigger a re-run.
    return createFlow(__db, false, arrayOf("rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The state is a bound parameter and is never spliced into the SQL text.
        _stmt.bindText(_argIndex, syncState)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // Same lookups as listAll; each re-run of the Flow repeats them against a freshly prepared
        // statement.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "target_type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfMinutesPerDay: Int = getColumnIndexOrThrow(_stmt, "minutes_per_day")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfBlockUntilServer: Int = getColumnIndexOrThrow(_stmt, "block_until_server")
        val _columnIndexOfDeadlineRemainingMs: Int = getColumnIndexOrThrow(_stmt, "deadline_remaining_ms")
        val _columnIndexOfDeadlineAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_elapsed")
        val _columnIndexOfDeadlineAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_boot")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfRefusedCode: Int = getColumnIndexOrThrow(_stmt, "refused_code")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            RuleEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfKind),
              _stmt.getText(_columnIndexOfTargetType),
              _stmt.getText(_columnIndexOfTarget),
              if (_stmt.isNull(_columnIndexOfMinutesPerDay)) null else _stmt.getLong(_columnIndexOfMinutesPerDay).toInt(),
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
              if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
              if (_stmt.isNull(_columnIndexOfBlockUntilServer)) null else _stmt.getLong(_columnIndexOfBlockUntilServer),
              if (_stmt.isNull(_columnIndexOfDeadlineRemainingMs)) null else _stmt.getLong(_columnIndexOfDeadlineRemainingMs),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorElapsed)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorElapsed),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorBoot)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorBoot).toInt(),
              _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getText(_columnIndexOfSyncState),
              if (_stmt.isNull(_columnIndexOfRefusedCode)) null else _stmt.getText(_columnIndexOfRefusedCode),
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

  /**
   * Same query and mapping as observeExcept, run once; a later write does not update the returned
   * list.
   */
  public override suspend fun listExcept(syncState: String): List<RuleEntity> {
    val _sql: String = "SELECT * FROM rules WHERE sync_state != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncState)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "target_type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfMinutesPerDay: Int = getColumnIndexOrThrow(_stmt, "minutes_per_day")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfBlockUntilServer: Int = getColumnIndexOrThrow(_stmt, "block_until_server")
        val _columnIndexOfDeadlineRemainingMs: Int = getColumnIndexOrThrow(_stmt, "deadline_remaining_ms")
        val _columnIndexOfDeadlineAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_elapsed")
        val _columnIndexOfDeadlineAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_boot")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfRefusedCode: Int = getColumnIndexOrThrow(_stmt, "refused_code")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            RuleEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfKind),
              _stmt.getText(_columnIndexOfTargetType),
              _stmt.getText(_columnIndexOfTarget),
              if (_stmt.isNull(_columnIndexOfMinutesPerDay)) null else _stmt.getLong(_columnIndexOfMinutesPerDay).toInt(),
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
              if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
              if (_stmt.isNull(_columnIndexOfBlockUntilServer)) null else _stmt.getLong(_columnIndexOfBlockUntilServer),
              if (_stmt.isNull(_columnIndexOfDeadlineRemainingMs)) null else _stmt.getLong(_columnIndexOfDeadlineRemainingMs),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorElapsed)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorElapsed),
              if (_stmt.isNull(_columnIndexOfDeadlineAnchorBoot)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorBoot).toInt(),
              _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getText(_columnIndexOfSyncState),
              if (_stmt.isNull(_columnIndexOfRefusedCode)) null else _stmt.getText(_columnIndexOfRefusedCode),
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

  /**
   * Reads only the first step, since id is the key that the update half of the upsert matches on;
   * a false step returns null.
   */
  public override suspend fun byId(id: String): RuleEntity? {
    val _sql: String = "SELECT * FROM rules WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "target_type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfMinutesPerDay: Int = getColumnIndexOrThrow(_stmt, "minutes_per_day")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfLockedUntilServer: Int = getColumnIndexOrThrow(_stmt, "locked_until_server")
        val _columnIndexOfBlockUntilServer: Int = getColumnIndexOrThrow(_stmt, "block_until_server")
        val _columnIndexOfDeadlineRemainingMs: Int = getColumnIndexOrThrow(_stmt, "deadline_remaining_ms")
        val _columnIndexOfDeadlineAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_elapsed")
        val _columnIndexOfDeadlineAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "deadline_anchor_boot")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfRefusedCode: Int = getColumnIndexOrThrow(_stmt, "refused_code")
        val _columnIndexOfWindowStartMin: Int = getColumnIndexOrThrow(_stmt, "window_start_min")
        val _columnIndexOfWindowEndMin: Int = getColumnIndexOrThrow(_stmt, "window_end_min")
        if (_stmt.step()) {
          // The mapping matches the list readers field for field, so a column added to RuleEntity
          // must be added here and in the three loops.
          RuleEntity(
            _stmt.getText(_columnIndexOfId),
            _stmt.getText(_columnIndexOfKind),
            _stmt.getText(_columnIndexOfTargetType),
            _stmt.getText(_columnIndexOfTarget),
            if (_stmt.isNull(_columnIndexOfMinutesPerDay)) null else _stmt.getLong(_columnIndexOfMinutesPerDay).toInt(),
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfLockedUntilServer)) null else _stmt.getLong(_columnIndexOfLockedUntilServer),
            if (_stmt.isNull(_columnIndexOfBlockUntilServer)) null else _stmt.getLong(_columnIndexOfBlockUntilServer),
            if (_stmt.isNull(_columnIndexOfDeadlineRemainingMs)) null else _stmt.getLong(_columnIndexOfDeadlineRemainingMs),
            if (_stmt.isNull(_columnIndexOfDeadlineAnchorElapsed)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorElapsed),
            if (_stmt.isNull(_columnIndexOfDeadlineAnchorBoot)) null else _stmt.getLong(_columnIndexOfDeadlineAnchorBoot).toInt(),
            _stmt.getLong(_columnIndexOfCreatedAt),
            _stmt.getText(_columnIndexOfSyncState),
            if (_stmt.isNull(_columnIndexOfRefusedCode)) null else _stmt.getText(_columnIndexOfRefusedCode),
            if (_stmt.isNull(_columnIndexOfWindowStartMin)) null else _stmt.getLong(_columnIndexOfWindowStartMin).toInt(),
            if (_stmt.isNull(_columnIndexOfWindowEndMin)) null else _stmt.getLong(_columnIndexOfWindowEndMin).toInt(),
          )
        } else {
          null
        }
      } finally {
        // Closed in finally, so an exception from a lookup or the mapping does not leave the
        // statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the adapter in a writable transaction, so the failed insert and the fallback update
   * commit together.
   */
  public override suspend fun upsert(rule: RuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRuleEntity.upsert(_connection, rule)
  }

  /**
   * The adapter upserts the list one entity at a time inside a single transaction. If one row
   * throws, the whole batch rolls back, and an empty list writes nothing.
   */
  public override suspend fun upsertAll(rules: List<RuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRuleEntity.upsert(_connection, rules)
  }

  /**
   * The SQL is built on each call because the number of placeholders equals ids.size: three ids
   * give DELETE FROM rules WHERE id IN (?,?,?). An empty list yields IN (), which SQLite accepts
   * and which matches no row. Every id needs its own placeholder, so the list must stay within
   * SQLite's limit on bound parameters per statement.
   */
  public override suspend fun deleteByIds(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM rules WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding starts at 1 and advances once per id, in list order, matching the placeholders
        // appended above. Ids absent from the table are skipped without error.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so one step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All columns are Strings, Ints, Longs or Booleans mapped directly, so no type converters are
   * required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
