/*
 * Backs every SessionDao call with prepared SQLite statements on the RoomDatabase passed in. Reads
 * run in performSuspending on a read-only connection, or in createFlow keyed to the sessions table
 * so the query reruns and emits again after writes touch that table. Each read resolves column
 * indexes by name, turns rows into SessionEntity and closes its statement in finally. Writes run
 * in a write transaction, either through the entity adapters built once in init or, for close,
 * through a hand-bound UPDATE. The 17 bind positions and the row-to-constructor mapping repeat in
 * several places and must all follow the same column order.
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

import com.obtalio.core.data.db.entity.SessionEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * Database that every query, write transaction and invalidation-driven flow in this class runs
   * on; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Used by upsert: runs the INSERT first and, when that collides with an existing row's unique
   * key, runs the paired UPDATE keyed on client_id instead, so the row is replaced in place rather
   * than duplicated.
   */
  private val __upsertAdapterOfSessionEntity: EntityUpsertAdapter<SessionEntity>
  /**
   * Used by update: it only rewrites a row whose client_id already exists and never inserts one.
   */
  private val __updateAdapterOfSessionEntity: EntityDeleteOrUpdateAdapter<SessionEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSessionEntity = EntityUpsertAdapter<SessionEntity>(object : EntityInsertAdapter<SessionEntity>() {
      // The column list fixes the parameter positions: bind must put client_id at 1 through
      // sync_state at 17, and adding a column means changing this list, both binds and every row
      // mapping together.
      protected override fun createQuery(): String = "INSERT INTO `sessions` (`client_id`,`server_id`,`type`,`mandatory`,`duration_sec`,`allowed_packages`,`started_at_server`,`ends_at_server`,`remaining_ms`,`anchor_elapsed`,`anchor_boot`,`tz_at_start`,`mode_client_id`,`mode_name`,`ended_at`,`ended_reason`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null fields bind directly; each nullable one binds as SQL NULL when null, so the
      // isNull checks in the readers turn it back into Kotlin null.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.clientId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.type)
        // The Boolean is stored as an integer: true binds 1 and false 0, and the readers turn it
        // back with != 0.
        statement.bindLong(4, if (entity.mandatory) 1L else 0L)
        // durationSec and, at position 11, anchorBoot are Ints widened to Long for binding and
        // narrowed with toInt on read.
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindText(6, entity.allowedPackages)
        val _tmpStartedAtServer: Long? = entity.startedAtServer
        if (_tmpStartedAtServer == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStartedAtServer)
        }
        val _tmpEndsAtServer: Long? = entity.endsAtServer
        if (_tmpEndsAtServer == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEndsAtServer)
        }
        statement.bindLong(9, entity.remainingMs)
        statement.bindLong(10, entity.anchorElapsed)
        statement.bindLong(11, entity.anchorBoot.toLong())
        statement.bindText(12, entity.tzAtStart)
        val _tmpModeClientId: String? = entity.modeClientId
        if (_tmpModeClientId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpModeClientId)
        }
        val _tmpModeName: String? = entity.modeName
        if (_tmpModeName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpModeName)
        }
        // A NULL ended_at is what marks a session open for observeOpen, open and close, so writing
        // an entity whose endedAt is null leaves that session open.
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpEndedAt)
        }
        val _tmpEndedReason: String? = entity.endedReason
        if (_tmpEndedReason == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpEndedReason)
        }
        statement.bindText(17, entity.syncState)
      }
    }, object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
      // Second half of the upsert: rewrites every column of the existing row, including client_id
      // to the same value, matching on the 18th parameter.
      protected override fun createQuery(): String = "UPDATE `sessions` SET `client_id` = ?,`server_id` = ?,`type` = ?,`mandatory` = ?,`duration_sec` = ?,`allowed_packages` = ?,`started_at_server` = ?,`ends_at_server` = ?,`remaining_ms` = ?,`anchor_elapsed` = ?,`anchor_boot` = ?,`tz_at_start` = ?,`mode_client_id` = ?,`mode_name` = ?,`ended_at` = ?,`ended_reason` = ?,`sync_state` = ? WHERE `client_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.clientId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.type)
        statement.bindLong(4, if (entity.mandatory) 1L else 0L)
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindText(6, entity.allowedPackages)
        val _tmpStartedAtServer: Long? = entity.startedAtServer
        if (_tmpStartedAtServer == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStartedAtServer)
        }
        val _tmpEndsAtServer: Long? = entity.endsAtServer
        if (_tmpEndsAtServer == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEndsAtServer)
        }
        statement.bindLong(9, entity.remainingMs)
        statement.bindLong(10, entity.anchorElapsed)
        statement.bindLong(11, entity.anchorBoot.toLong())
        statement.bindText(12, entity.tzAtStart)
        val _tmpModeClientId: String? = entity.modeClientId
        if (_tmpModeClientId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpModeClientId)
        }
        val _tmpModeName: String? = entity.modeName
        if (_tmpModeName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpModeName)
        }
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpEndedAt)
        }
        val _tmpEndedReason: String? = entity.endedReason
        if (_tmpEndedReason == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpEndedReason)
        }
        statement.bindText(17, entity.syncState)
        // The 18th parameter is the WHERE key; it repeats the client_id bound at 1, so the key
        // column is set to the value it already has.
        statement.bindText(18, entity.clientId)
      }
    })
    // The same UPDATE as the upsert's fallback, kept as its own adapter for update(); when no row
    // matches client_id the statement changes nothing.
    this.__updateAdapterOfSessionEntity = object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "UPDATE `sessions` SET `client_id` = ?,`server_id` = ?,`type` = ?,`mandatory` = ?,`duration_sec` = ?,`allowed_packages` = ?,`started_at_server` = ?,`ends_at_server` = ?,`remaining_ms` = ?,`anchor_elapsed` = ?,`anchor_boot` = ?,`tz_at_start` = ?,`mode_client_id` = ?,`mode_name` = ?,`ended_at` = ?,`ended_reason` = ?,`sync_state` = ? WHERE `client_id` = ?"

      // The bind order must mirror the one in the upsert adapters, since both drive the same
      // 18-placeholder UPDATE.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.clientId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.type)
        statement.bindLong(4, if (entity.mandatory) 1L else 0L)
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindText(6, entity.allowedPackages)
        val _tmpStartedAtServer: Long? = entity.startedAtServer
        if (_tmpStartedAtServer == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStartedAtServer)
        }
        val _tmpEndsAtServer: Long? = entity.endsAtServer
        if (_tmpEndsAtServer == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEndsAtServer)
        }
        statement.bindLong(9, entity.remainingMs)
        statement.bindLong(10, entity.anchorElapsed)
        statement.bindLong(11, entity.anchorBoot.toLong())
        statement.bindText(12, entity.tzAtStart)
        val _tmpModeClientId: String? = entity.modeClientId
        if (_tmpModeClientId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpModeClientId)
        }
        val _tmpModeName: String? = entity.modeName
        if (_tmpModeName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpModeName)
        }
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpEndedAt)
        }
        val _tmpEndedReason: String? = entity.endedReason
        if (_tmpEndedReason == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpEndedReason)
        }
        statement.bindText(17, entity.syncState)
        // Without this 18th bind the WHERE clause would compare against an unbound parameter,
        // which SQLite treats as NULL, so no row would match.
        statement.bindText(18, entity.clientId)
      }
    }
  }

  /**
   * Reads on a read-only connection outside a transaction and binds clientId as the only
   * parameter; when the id is absent, step returns false and the result is null, and if several
   * rows shared the id only the first stepped row would be mapped.
   */
  public override suspend fun byClientId(clientId: String): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE client_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        _argIndex++
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "duration_sec")
        val _columnIndexOfAllowedPackages: Int = getColumnIndexOrThrow(_stmt, "allowed_packages")
        val _columnIndexOfStartedAtServer: Int = getColumnIndexOrThrow(_stmt, "started_at_server")
        val _columnIndexOfEndsAtServer: Int = getColumnIndexOrThrow(_stmt, "ends_at_server")
        val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remaining_ms")
        val _columnIndexOfAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "anchor_elapsed")
        val _columnIndexOfAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "anchor_boot")
        val _columnIndexOfTzAtStart: Int = getColumnIndexOrThrow(_stmt, "tz_at_start")
        val _columnIndexOfModeClientId: Int = getColumnIndexOrThrow(_stmt, "mode_client_id")
        val _columnIndexOfModeName: Int = getColumnIndexOrThrow(_stmt, "mode_name")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfEndedReason: Int = getColumnIndexOrThrow(_stmt, "ended_reason")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        // A single step: true means a row is positioned and can be read.
        if (_stmt.step()) {
          // Arguments go positionally into SessionEntity in its constructor order; each nullable
          // column is tested with isNull first because the typed getters do not return Kotlin null
          // for a NULL value.
          SessionEntity(
            _stmt.getText(_columnIndexOfClientId),
            if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
            _stmt.getText(_columnIndexOfType),
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            _stmt.getLong(_columnIndexOfDurationSec).toInt(),
            _stmt.getText(_columnIndexOfAllowedPackages),
            if (_stmt.isNull(_columnIndexOfStartedAtServer)) null else _stmt.getLong(_columnIndexOfStartedAtServer),
            if (_stmt.isNull(_columnIndexOfEndsAtServer)) null else _stmt.getLong(_columnIndexOfEndsAtServer),
            _stmt.getLong(_columnIndexOfRemainingMs),
            _stmt.getLong(_columnIndexOfAnchorElapsed),
            _stmt.getLong(_columnIndexOfAnchorBoot).toInt(),
            _stmt.getText(_columnIndexOfTzAtStart),
            if (_stmt.isNull(_columnIndexOfModeClientId)) null else _stmt.getText(_columnIndexOfModeClientId),
            if (_stmt.isNull(_columnIndexOfModeName)) null else _stmt.getText(_columnIndexOfModeName),
            if (_stmt.isNull(_columnIndexOfEndedAt)) null else _stmt.getLong(_columnIndexOfEndedAt),
            if (_stmt.isNull(_columnIndexOfEndedReason)) null else _stmt.getText(_columnIndexOfEndedReason),
            _stmt.getText(_columnIndexOfSyncState),
          )
        } else {
          null
        }
      } finally {
        // Runs even when mapping throws, so the statement is released on every path.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike open, this flow watches the sessions table: any write to it, including close, reruns
   * the query and emits the newest open session or null; it does not run inside a transaction.
   */
  public override fun observeOpen(): Flow<SessionEntity?> {
    val _sql: String = "SELECT * FROM sessions WHERE ended_at IS NULL ORDER BY rowid DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "duration_sec")
        val _columnIndexOfAllowedPackages: Int = getColumnIndexOrThrow(_stmt, "allowed_packages")
        val _columnIndexOfStartedAtServer: Int = getColumnIndexOrThrow(_stmt, "started_at_server")
        val _columnIndexOfEndsAtServer: Int = getColumnIndexOrThrow(_stmt, "ends_at_server")
        val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remaining_ms")
        val _columnIndexOfAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "anchor_elapsed")
        val _columnIndexOfAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "anchor_boot")
        val _columnIndexOfTzAtStart: Int = getColumnIndexOrThrow(_stmt, "tz_at_start")
        val _columnIndexOfModeClientId: Int = getColumnIndexOrThrow(_stmt, "mode_client_id")
        val _columnIndexOfModeName: Int = getColumnIndexOrThrow(_stmt, "mode_name")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfEndedReason: Int = getColumnIndexOrThrow(_stmt, "ended_reason")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        // Newest open session by rowid: with open rows at rowid 3 and 5 and an ended one at 7, the
        // row at 5 is mapped.
        if (_stmt.step()) {
          SessionEntity(
            _stmt.getText(_columnIndexOfClientId),
            if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
            _stmt.getText(_columnIndexOfType),
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            _stmt.getLong(_columnIndexOfDurationSec).toInt(),
            _stmt.getText(_columnIndexOfAllowedPackages),
            if (_stmt.isNull(_columnIndexOfStartedAtServer)) null else _stmt.getLong(_columnIndexOfStartedAtServer),
            if (_stmt.isNull(_columnIndexOfEndsAtServer)) null else _stmt.getLong(_columnIndexOfEndsAtServer),
            _stmt.getLong(_columnIndexOfRemainingMs),
            _stmt.getLong(_columnIndexOfAnchorElapsed),
            _stmt.getLong(_columnIndexOfAnchorBoot).toInt(),
            _stmt.getText(_columnIndexOfTzAtStart),
            if (_stmt.isNull(_columnIndexOfModeClientId)) null else _stmt.getText(_columnIndexOfModeClientId),
            if (_stmt.isNull(_columnIndexOfModeName)) null else _stmt.getText(_columnIndexOfModeName),
            if (_stmt.isNull(_columnIndexOfEndedAt)) null else _stmt.getLong(_columnIndexOfEndedAt),
            if (_stmt.isNull(_columnIndexOfEndedReason)) null else _stmt.getText(_columnIndexOfEndedReason),
            _stmt.getText(_columnIndexOfSyncState),
          )
        } else {
          // Emitted once no row has a NULL ended_at, for example right after close ends the last
          // open session.
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeOpen with the same SQL and mapping, run on a read-only connection; it
   * returns the current value and does not follow later writes.
   */
  public override suspend fun open(): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE ended_at IS NULL ORDER BY rowid DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "duration_sec")
        val _columnIndexOfAllowedPackages: Int = getColumnIndexOrThrow(_stmt, "allowed_packages")
        val _columnIndexOfStartedAtServer: Int = getColumnIndexOrThrow(_stmt, "started_at_server")
        val _columnIndexOfEndsAtServer: Int = getColumnIndexOrThrow(_stmt, "ends_at_server")
        val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remaining_ms")
        val _columnIndexOfAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "anchor_elapsed")
        val _columnIndexOfAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "anchor_boot")
        val _columnIndexOfTzAtStart: Int = getColumnIndexOrThrow(_stmt, "tz_at_start")
        val _columnIndexOfModeClientId: Int = getColumnIndexOrThrow(_stmt, "mode_client_id")
        val _columnIndexOfModeName: Int = getColumnIndexOrThrow(_stmt, "mode_name")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfEndedReason: Int = getColumnIndexOrThrow(_stmt, "ended_reason")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        // A freshly inserted open row normally takes the highest rowid and so outranks older open
        // rows, while an upsert that updates an existing row keeps that row's rowid and its place
        // in the order.
        if (_stmt.step()) {
          SessionEntity(
            _stmt.getText(_columnIndexOfClientId),
            if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
            _stmt.getText(_columnIndexOfType),
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            _stmt.getLong(_columnIndexOfDurationSec).toInt(),
            _stmt.getText(_columnIndexOfAllowedPackages),
            if (_stmt.isNull(_columnIndexOfStartedAtServer)) null else _stmt.getLong(_columnIndexOfStartedAtServer),
            if (_stmt.isNull(_columnIndexOfEndsAtServer)) null else _stmt.getLong(_columnIndexOfEndsAtServer),
            _stmt.getLong(_columnIndexOfRemainingMs),
            _stmt.getLong(_columnIndexOfAnchorElapsed),
            _stmt.getLong(_columnIndexOfAnchorBoot).toInt(),
            _stmt.getText(_columnIndexOfTzAtStart),
            if (_stmt.isNull(_columnIndexOfModeClientId)) null else _stmt.getText(_columnIndexOfModeClientId),
            if (_stmt.isNull(_columnIndexOfModeName)) null else _stmt.getText(_columnIndexOfModeName),
            if (_stmt.isNull(_columnIndexOfEndedAt)) null else _stmt.getLong(_columnIndexOfEndedAt),
            if (_stmt.isNull(_columnIndexOfEndedReason)) null else _stmt.getText(_columnIndexOfEndedReason),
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

  /**
   * Binds limit as the single parameter; SQLite treats a negative LIMIT as no limit and 0 as an
   * empty result, so limit = 3 over five rows emits the rows with the three highest rowids, newest
   * first.
   */
  public override fun observeHistory(limit: Int): Flow<List<SessionEntity>> {
    val _sql: String = "SELECT * FROM sessions ORDER BY rowid DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "duration_sec")
        val _columnIndexOfAllowedPackages: Int = getColumnIndexOrThrow(_stmt, "allowed_packages")
        val _columnIndexOfStartedAtServer: Int = getColumnIndexOrThrow(_stmt, "started_at_server")
        val _columnIndexOfEndsAtServer: Int = getColumnIndexOrThrow(_stmt, "ends_at_server")
        val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remaining_ms")
        val _columnIndexOfAnchorElapsed: Int = getColumnIndexOrThrow(_stmt, "anchor_elapsed")
        val _columnIndexOfAnchorBoot: Int = getColumnIndexOrThrow(_stmt, "anchor_boot")
        val _columnIndexOfTzAtStart: Int = getColumnIndexOrThrow(_stmt, "tz_at_start")
        val _columnIndexOfModeClientId: Int = getColumnIndexOrThrow(_stmt, "mode_client_id")
        val _columnIndexOfModeName: Int = getColumnIndexOrThrow(_stmt, "mode_name")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfEndedReason: Int = getColumnIndexOrThrow(_stmt, "ended_reason")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        // A fresh list is built on every rerun of the flow, so each emission is its own list and
        // an earlier one is not changed afterwards.
        val _result: MutableList<SessionEntity> = mutableListOf()
        // Reads every returned row, ended and open alike, until step reports no more rows.
        while (_stmt.step()) {
          _result.add(
            SessionEntity(
              _stmt.getText(_columnIndexOfClientId),
              if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
              _stmt.getText(_columnIndexOfType),
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              _stmt.getLong(_columnIndexOfDurationSec).toInt(),
              _stmt.getText(_columnIndexOfAllowedPackages),
              if (_stmt.isNull(_columnIndexOfStartedAtServer)) null else _stmt.getLong(_columnIndexOfStartedAtServer),
              if (_stmt.isNull(_columnIndexOfEndsAtServer)) null else _stmt.getLong(_columnIndexOfEndsAtServer),
              _stmt.getLong(_columnIndexOfRemainingMs),
              _stmt.getLong(_columnIndexOfAnchorElapsed),
              _stmt.getLong(_columnIndexOfAnchorBoot).toInt(),
              _stmt.getText(_columnIndexOfTzAtStart),
              if (_stmt.isNull(_columnIndexOfModeClientId)) null else _stmt.getText(_columnIndexOfModeClientId),
              if (_stmt.isNull(_columnIndexOfModeName)) null else _stmt.getText(_columnIndexOfModeName),
              if (_stmt.isNull(_columnIndexOfEndedAt)) null else _stmt.getLong(_columnIndexOfEndedAt),
              if (_stmt.isNull(_columnIndexOfEndedReason)) null else _stmt.getText(_columnIndexOfEndedReason),
              _stmt.getText(_columnIndexOfSyncState),
            )
          )
        }
        // An empty list, not null, when the table has no rows.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction; a new client_id inserts a row, and an existing one has its whole
   * row overwritten, server_id and sync_state included.
   */
  public override suspend fun upsert(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSessionEntity.upsert(_connection, session)
  }

  /**
   * Also a write transaction, but through the UPDATE-only adapter: a session not yet stored is
   * left unsaved, unlike with upsert.
   */
  public override suspend fun update(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionEntity.handle(_connection, session)
  }

  /**
   * Binds at, reason and clientId in placeholder order; the ended_at IS NULL filter makes a second
   * call change nothing: close("a", 1000, "done") then close("a", 2000, null) leaves ended_at 1000
   * and ended_reason "done", and an unknown clientId matches no row.
   */
  public override suspend fun close(clientId: String, at: Long, reason: String?) {
    val _sql: String = "UPDATE sessions SET ended_at = ?, ended_reason = ? WHERE client_id = ? AND ended_at IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex walks the three placeholders in order; reordering the SQL's placeholders means
        // reordering these binds too.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex++
        if (reason == null) {
          // A null reason stores SQL NULL in ended_reason, which the readers map back to null.
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reason)
        }
        _argIndex++
        _stmt.bindText(_argIndex, clientId)
        // A single step executes the UPDATE; the caller gets no count of changed rows, so a close
        // that matched nothing looks the same as one that ended a session.
        _argIndex++
        _stmt.step()
      } finally {
        // Closed on every path, including when the step fails.
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no TypeConverter classes are needed: every SessionEntity field is bound and read
   * directly as SQLite text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
