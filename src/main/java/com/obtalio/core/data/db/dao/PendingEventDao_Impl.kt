package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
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
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_events` (`seq`,`type`,`at`,`detail`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEventEntity) {
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.at)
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
