/*
 * Room-backed access to the mode_terms table, which maps each ModeTermEntity to a row of
 * client_id, mandatory and locked_until. Writes go through performSuspending in write
 * transactions. observeAll returns a Flow that re-runs its query whenever Room marks the table as
 * changed. Reads look up column indices by name, so the order of columns in the table does not
 * matter. The upsert adapter pairs an INSERT with an UPDATE keyed on client_id, and deleteExcept
 * builds its SQL with one placeholder per kept id before binding the ids in order.
 */
package com.obtalio.adults.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ModeTermDao_Impl(
    __db: RoomDatabase,
) : ModeTermDao {
    private val __db: RoomDatabase

    private val __upsertAdapterOfModeTermEntity: EntityUpsertAdapter<ModeTermEntity>
    init {
        this.__db = __db
        // Room's upsert adapter tries the insert first and falls back to the update when the
        // insert hits a unique-key conflict, so one call either creates or replaces the row for
        // that client_id.
        this.__upsertAdapterOfModeTermEntity = EntityUpsertAdapter<ModeTermEntity>(object :
                EntityInsertAdapter<ModeTermEntity>() {
          protected override fun createQuery(): String =
              "INSERT INTO `mode_terms` (`client_id`,`mandatory`,`locked_until`) VALUES (?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: ModeTermEntity) {
            statement.bindText(1, entity.clientId)
            // SQLite has no boolean type, so mandatory is stored as 1 or 0, and a null lock end is
            // stored as SQL NULL rather than as any number.
            statement.bindLong(2, if (entity.mandatory) 1L else 0L)
            val _tmpLockedUntilMs: Long? = entity.lockedUntilMs
            if (_tmpLockedUntilMs == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpLockedUntilMs)
            }
          }
        }, object : EntityDeleteOrUpdateAdapter<ModeTermEntity>() {
          protected override fun createQuery(): String =
              "UPDATE `mode_terms` SET `client_id` = ?,`mandatory` = ?,`locked_until` = ? WHERE `client_id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: ModeTermEntity) {
            statement.bindText(1, entity.clientId)
            statement.bindLong(2, if (entity.mandatory) 1L else 0L)
            val _tmpLockedUntilMs: Long? = entity.lockedUntilMs
            if (_tmpLockedUntilMs == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpLockedUntilMs)
            }
            // The fourth placeholder is the WHERE key, so the update changes only the row whose
            // client_id equals the entity's own id.
            statement.bindText(4, entity.clientId)
          }
        })
  }

  public override suspend fun upsert(term: ModeTermEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfModeTermEntity.upsert(_connection, term)
  }

  public override fun observeAll(): Flow<List<ModeTermEntity>> {
    val _sql: String = "SELECT * FROM mode_terms"
    // mode_terms is the watched table, and each change to it re-runs this block and emits a fresh
    // full list rather than a diff.
    return createFlow(__db, false, arrayOf("mode_terms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by column name, so a missing column throws here instead of reading the
        // wrong field.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLockedUntilMs: Int = getColumnIndexOrThrow(_stmt, "locked_until")
        val _result: MutableList<ModeTermEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            ModeTermEntity(
              _stmt.getText(_columnIndexOfClientId),
              _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
              if (_stmt.isNull(_columnIndexOfLockedUntilMs)) null else _stmt.getLong(_columnIndexOfLockedUntilMs),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byClientId(clientId: String): ModeTermEntity? {
    val _sql: String = "SELECT * FROM mode_terms WHERE client_id = ?"
    // This read is read-only and outside a transaction; only the first matching row is mapped, and
    // no match yields null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfLockedUntilMs: Int = getColumnIndexOrThrow(_stmt, "locked_until")
        if (_stmt.step()) {
          ModeTermEntity(
            _stmt.getText(_columnIndexOfClientId),
            _stmt.getLong(_columnIndexOfMandatory).toInt() != 0,
            if (_stmt.isNull(_columnIndexOfLockedUntilMs)) null else _stmt.getLong(_columnIndexOfLockedUntilMs),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(clientId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM mode_terms WHERE client_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, clientId)
      _stmt.step()
    }
  }

  public override suspend fun deleteExcept(keep: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mode_terms WHERE client_id NOT IN (")
    val _inputSize: Int = keep.size
    // For example, three kept ids give "NOT IN (?,?,?)", and the loop below binds them at indices
    // 1 to 3 in list order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in keep) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since each of the three columns maps directly to a String,
     * Boolean or nullable Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
