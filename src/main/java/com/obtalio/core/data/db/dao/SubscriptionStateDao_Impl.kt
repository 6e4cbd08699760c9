/*
 * Implements the subscription-state DAO by binding SubscriptionStateEntity to the 17 columns of
 * subscription_state and mapping result rows back in that same order. Whole-row writes go through
 * one upsert adapter, built once in init, that pairs a plain INSERT with an UPDATE keyed by id;
 * setState runs a narrower UPDATE of just the state column. Every write runs as a writable
 * transaction through performSuspending. current runs the SELECT once as a read-only query, while
 * observe wraps the same SELECT in createFlow so it re-runs after each write to the table. The two
 * readers map columns identically and the two binders bind in the same order, so a column change
 * must be mirrored in all four places.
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

import com.obtalio.core.data.db.entity.SubscriptionStateEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SubscriptionStateDao_Impl(
  __db: RoomDatabase,
) : SubscriptionStateDao {
  private val __db: RoomDatabase

  /**
   * upsert first tries the INSERT and, if that fails on a uniqueness conflict, runs the UPDATE
   * instead, so one call covers both the first write of a row and every later overwrite.
   */
  private val __upsertAdapterOfSubscriptionStateEntity: EntityUpsertAdapter<SubscriptionStateEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSubscriptionStateEntity = EntityUpsertAdapter<SubscriptionStateEntity>(object : EntityInsertAdapter<SubscriptionStateEntity>() {
      // Plain INSERT rather than OR REPLACE: a conflict has to raise an error so the upsert
      // adapter can fall back to the UPDATE instead of deleting and re-creating the row.
      protected override fun createQuery(): String = "INSERT INTO `subscription_state` (`id`,`state`,`message`,`plan`,`started_at`,`expires_at`,`grace_ends_at`,`days_left`,`lifetime`,`warn_from`,`interval_hours`,`reminders_until`,`next_transition_at`,`received_at_server`,`received_at_elapsed`,`received_boot`,`last_fired_k`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 17 follow the column list in the INSERT text exactly; reordering
      // columns there without reordering these binds would silently store values in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: SubscriptionStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.state)
        val _tmpMessage: String? = entity.message
        // Every nullable field follows this pattern: bind SQL NULL when absent, otherwise the
        // value, widening Int to Long where needed, so a daysLeft of 5 binds 5L and a null
        // daysLeft binds NULL.
        if (_tmpMessage == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpMessage)
        }
        val _tmpPlan: String? = entity.plan
        if (_tmpPlan == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPlan)
        }
        val _tmpStartedAt: Long? = entity.startedAt
        if (_tmpStartedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartedAt)
        }
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpExpiresAt)
        }
        val _tmpGraceEndsAt: Long? = entity.graceEndsAt
        if (_tmpGraceEndsAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpGraceEndsAt)
        }
        val _tmpDaysLeft: Int? = entity.daysLeft
        if (_tmpDaysLeft == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDaysLeft.toLong())
        }
        // lifetime is stored as 1 or 0, and the readers treat any nonzero value as true, so true
        // binds 1L and reads back as true, and false binds 0L and reads back as false.
        statement.bindLong(9, if (entity.lifetime) 1L else 0L)
        val _tmpWarnFrom: Long? = entity.warnFrom
        if (_tmpWarnFrom == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWarnFrom)
        }
        // intervalHours is a non-null Int and is always bound with a value, so 24 binds 24L.
        statement.bindLong(11, entity.intervalHours.toLong())
        val _tmpRemindersUntil: Long? = entity.remindersUntil
        if (_tmpRemindersUntil == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRemindersUntil)
        }
        val _tmpNextTransitionAt: Long? = entity.nextTransitionAt
        if (_tmpNextTransitionAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpNextTransitionAt)
        }
        // The three received fields are non-nullable and are always bound with a value, never
        // NULL; receivedBoot is an Int widened to Long.
        statement.bindLong(14, entity.receivedAtServer)
        statement.bindLong(15, entity.receivedAtElapsed)
        statement.bindLong(16, entity.receivedBoot.toLong())
        val _tmpLastFiredK: Int? = entity.lastFiredK
        if (_tmpLastFiredK == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpLastFiredK.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<SubscriptionStateEntity>() {
      // Sets every column, id included, from the entity and selects the row with the same id bound
      // last, so an update through this path leaves the row's id unchanged.
      protected override fun createQuery(): String = "UPDATE `subscription_state` SET `id` = ?,`state` = ?,`message` = ?,`plan` = ?,`started_at` = ?,`expires_at` = ?,`grace_ends_at` = ?,`days_left` = ?,`lifetime` = ?,`warn_from` = ?,`interval_hours` = ?,`reminders_until` = ?,`next_transition_at` = ?,`received_at_server` = ?,`received_at_elapsed` = ?,`received_boot` = ?,`last_fired_k` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SubscriptionStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.state)
        val _tmpMessage: String? = entity.message
        if (_tmpMessage == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpMessage)
        }
        val _tmpPlan: String? = entity.plan
        if (_tmpPlan == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPlan)
        }
        val _tmpStartedAt: Long? = entity.startedAt
        if (_tmpStartedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartedAt)
        }
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpExpiresAt)
        }
        val _tmpGraceEndsAt: Long? = entity.graceEndsAt
        if (_tmpGraceEndsAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpGraceEndsAt)
        }
        val _tmpDaysLeft: Int? = entity.daysLeft
        if (_tmpDaysLeft == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDaysLeft.toLong())
        }
        statement.bindLong(9, if (entity.lifetime) 1L else 0L)
        val _tmpWarnFrom: Long? = entity.warnFrom
        if (_tmpWarnFrom == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWarnFrom)
        }
        statement.bindLong(11, entity.intervalHours.toLong())
        val _tmpRemindersUntil: Long? = entity.remindersUntil
        if (_tmpRemindersUntil == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRemindersUntil)
        }
        val _tmpNextTransitionAt: Long? = entity.nextTransitionAt
        if (_tmpNextTransitionAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpNextTransitionAt)
        }
        statement.bindLong(14, entity.receivedAtServer)
        statement.bindLong(15, entity.receivedAtElapsed)
        statement.bindLong(16, entity.receivedBoot.toLong())
        val _tmpLastFiredK: Int? = entity.lastFiredK
        if (_tmpLastFiredK == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpLastFiredK.toLong())
        }
        // Position 18 fills the WHERE clause; it repeats the id bound at position 1, choosing the
        // row to overwrite by the entity's own id.
        statement.bindLong(18, entity.id.toLong())
      }
    })
  }

  /**
   * Reads once with the read-only flag set and no transaction. Only the first matching row is
   * mapped, and null is returned when no row has this id.
   */
  public override suspend fun current(id: Int): SubscriptionStateEntity? {
    val _sql: String = "SELECT * FROM subscription_state WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1, and the counter moves past each bound argument;
        // here only the id at position 1 is bound.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // Like the id lookup before it, each lookup throws when the name is absent from the SELECT
        // * result, so a renamed or dropped column fails the read instead of mapping a wrong
        // index.
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfPlan: Int = getColumnIndexOrThrow(_stmt, "plan")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfGraceEndsAt: Int = getColumnIndexOrThrow(_stmt, "grace_ends_at")
        val _columnIndexOfDaysLeft: Int = getColumnIndexOrThrow(_stmt, "days_left")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfWarnFrom: Int = getColumnIndexOrThrow(_stmt, "warn_from")
        val _columnIndexOfIntervalHours: Int = getColumnIndexOrThrow(_stmt, "interval_hours")
        val _columnIndexOfRemindersUntil: Int = getColumnIndexOrThrow(_stmt, "reminders_until")
        val _columnIndexOfNextTransitionAt: Int = getColumnIndexOrThrow(_stmt, "next_transition_at")
        val _columnIndexOfReceivedAtServer: Int = getColumnIndexOrThrow(_stmt, "received_at_server")
        val _columnIndexOfReceivedAtElapsed: Int = getColumnIndexOrThrow(_stmt, "received_at_elapsed")
        val _columnIndexOfReceivedBoot: Int = getColumnIndexOrThrow(_stmt, "received_boot")
        val _columnIndexOfLastFiredK: Int = getColumnIndexOrThrow(_stmt, "last_fired_k")
        // step() returns true only when a row is present. Nullable columns are checked with isNull
        // first because SQLite reads NULL as 0 through getLong, which would turn a missing value
        // into a real zero. Each toInt keeps only the low 32 bits of the stored Long.
        if (_stmt.step()) {
          SubscriptionStateEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfState),
            if (_stmt.isNull(_columnIndexOfMessage)) null else _stmt.getText(_columnIndexOfMessage),
            if (_stmt.isNull(_columnIndexOfPlan)) null else _stmt.getText(_columnIndexOfPlan),
            if (_stmt.isNull(_columnIndexOfStartedAt)) null else _stmt.getLong(_columnIndexOfStartedAt),
            if (_stmt.isNull(_columnIndexOfExpiresAt)) null else _stmt.getLong(_columnIndexOfExpiresAt),
            if (_stmt.isNull(_columnIndexOfGraceEndsAt)) null else _stmt.getLong(_columnIndexOfGraceEndsAt),
            if (_stmt.isNull(_columnIndexOfDaysLeft)) null else _stmt.getLong(_columnIndexOfDaysLeft).toInt(),
            _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfWarnFrom)) null else _stmt.getLong(_columnIndexOfWarnFrom),
            _stmt.getLong(_columnIndexOfIntervalHours).toInt(),
            if (_stmt.isNull(_columnIndexOfRemindersUntil)) null else _stmt.getLong(_columnIndexOfRemindersUntil),
            if (_stmt.isNull(_columnIndexOfNextTransitionAt)) null else _stmt.getLong(_columnIndexOfNextTransitionAt),
            _stmt.getLong(_columnIndexOfReceivedAtServer),
            _stmt.getLong(_columnIndexOfReceivedAtElapsed),
            _stmt.getLong(_columnIndexOfReceivedBoot).toInt(),
            if (_stmt.isNull(_columnIndexOfLastFiredK)) null else _stmt.getLong(_columnIndexOfLastFiredK).toInt(),
          )
        } else {
          // No row for this id, so the caller gets null rather than an exception.
          null
        }
      } finally {
        // Closing in finally releases the statement even when a column lookup or step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this id and the full entity once one appears. Invalidation is per
   * table, so a write to any subscription_state row, even one with another id, re-runs the query
   * and can re-emit an unchanged value.
   */
  public override fun observe(id: Int): Flow<SubscriptionStateEntity?> {
    val _sql: String = "SELECT * FROM subscription_state WHERE id = ?"
    // false runs each re-query outside a transaction; the table array lists subscription_state as
    // the only table whose writes trigger a re-run.
    return createFlow(__db, false, arrayOf("subscription_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfPlan: Int = getColumnIndexOrThrow(_stmt, "plan")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfGraceEndsAt: Int = getColumnIndexOrThrow(_stmt, "grace_ends_at")
        val _columnIndexOfDaysLeft: Int = getColumnIndexOrThrow(_stmt, "days_left")
        val _columnIndexOfLifetime: Int = getColumnIndexOrThrow(_stmt, "lifetime")
        val _columnIndexOfWarnFrom: Int = getColumnIndexOrThrow(_stmt, "warn_from")
        val _columnIndexOfIntervalHours: Int = getColumnIndexOrThrow(_stmt, "interval_hours")
        val _columnIndexOfRemindersUntil: Int = getColumnIndexOrThrow(_stmt, "reminders_until")
        val _columnIndexOfNextTransitionAt: Int = getColumnIndexOrThrow(_stmt, "next_transition_at")
        val _columnIndexOfReceivedAtServer: Int = getColumnIndexOrThrow(_stmt, "received_at_server")
        val _columnIndexOfReceivedAtElapsed: Int = getColumnIndexOrThrow(_stmt, "received_at_elapsed")
        val _columnIndexOfReceivedBoot: Int = getColumnIndexOrThrow(_stmt, "received_boot")
        val _columnIndexOfLastFiredK: Int = getColumnIndexOrThrow(_stmt, "last_fired_k")
        // This mapping is the same as in current; both must change together when a column is
        // added, removed or reordered.
        if (_stmt.step()) {
          SubscriptionStateEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfState),
            if (_stmt.isNull(_columnIndexOfMessage)) null else _stmt.getText(_columnIndexOfMessage),
            if (_stmt.isNull(_columnIndexOfPlan)) null else _stmt.getText(_columnIndexOfPlan),
            if (_stmt.isNull(_columnIndexOfStartedAt)) null else _stmt.getLong(_columnIndexOfStartedAt),
            if (_stmt.isNull(_columnIndexOfExpiresAt)) null else _stmt.getLong(_columnIndexOfExpiresAt),
            if (_stmt.isNull(_columnIndexOfGraceEndsAt)) null else _stmt.getLong(_columnIndexOfGraceEndsAt),
            if (_stmt.isNull(_columnIndexOfDaysLeft)) null else _stmt.getLong(_columnIndexOfDaysLeft).toInt(),
            _stmt.getLong(_columnIndexOfLifetime).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfWarnFrom)) null else _stmt.getLong(_columnIndexOfWarnFrom),
            _stmt.getLong(_columnIndexOfIntervalHours).toInt(),
            if (_stmt.isNull(_columnIndexOfRemindersUntil)) null else _stmt.getLong(_columnIndexOfRemindersUntil),
            if (_stmt.isNull(_columnIndexOfNextTransitionAt)) null else _stmt.getLong(_columnIndexOfNextTransitionAt),
            _stmt.getLong(_columnIndexOfReceivedAtServer),
            _stmt.getLong(_columnIndexOfReceivedAtElapsed),
            _stmt.getLong(_columnIndexOfReceivedBoot).toInt(),
            if (_stmt.isNull(_columnIndexOfLastFiredK)) null else _stmt.getLong(_columnIndexOfLastFiredK).toInt(),
          )
        } else {
          // While the row is absent the Flow emits null rather than ending or throwing.
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writable and inside one transaction, so the insert attempt and any fallback update are
   * committed together.
   */
  public override suspend fun upsert(state: SubscriptionStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSubscriptionStateEntity.upsert(_connection, state)
  }

  /**
   * Changes only the state column, leaving the other 16 columns as stored. When no row has this id
   * the UPDATE matches nothing and no row is created, so calling setState before the first upsert
   * has no effect.
   */
  public override suspend fun setState(id: Int, state: String) {
    val _sql: String = "UPDATE subscription_state SET state = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments bind in the order they appear in the SQL: state at 1, then id at 2.
        _stmt.bindText(_argIndex, state)
        _argIndex++
        _stmt.bindLong(_argIndex, id.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a String, Long, Int or Boolean that the statement binds
     * directly, so no type converters are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
