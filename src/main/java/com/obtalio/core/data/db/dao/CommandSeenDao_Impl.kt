/*
 * Implements CommandSeenDao. Every method opens a writable connection in its own transaction
 * through performSuspending. Parameters bind by position, starting at 1, in the order their
 * placeholders appear in the SQL.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.CommandSeenEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CommandSeenDao_Impl(
  __db: RoomDatabase,
) : CommandSeenDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCommandSeenEntity: EntityInsertAdapter<CommandSeenEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCommandSeenEntity = object : EntityInsertAdapter<CommandSeenEntity>() {
      // OR IGNORE turns a conflicting insert into a no-op, so a second delivery of the same
      // command id leaves the first row untouched, including its received_at and ack fields.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `commands_seen` (`id`,`type`,`received_at`,`ack_state`,`ack_status`,`ack_detail`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CommandSeenEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.receivedAt)
        statement.bindText(4, entity.ackState)
        // The nullable ack columns get an explicit bindNull, because bindText takes only a
        // non-null String.
        val _tmpAckStatus: String? = entity.ackStatus
        if (_tmpAckStatus == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAckStatus)
        }
        val _tmpAckDetail: String? = entity.ackDetail
        if (_tmpAckDetail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAckDetail)
        }
      }
    }
  }

  public override suspend fun insertIfAbsent(command: CommandSeenEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCommandSeenEntity.insertAndReturnId(_connection, command)
  }

  public override suspend fun setAckState(id: String, ackState: String) {
    val _sql: String = "UPDATE commands_seen SET ack_state = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows placeholder order: ackState fills the SET value and id fills the WHERE
        // value.
        _stmt.bindText(_argIndex, ackState)
        _argIndex++
        _stmt.bindText(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setAck(id: String, status: String, detail: String?) {
    val _sql: String = "UPDATE commands_seen SET ack_status = ?, ack_detail = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex++
        if (detail == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, detail)
        }
        _argIndex++
        _stmt.bindText(_argIndex, id)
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
