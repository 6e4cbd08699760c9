/*
 * Implements BlockedSiteDao by preparing SQLite statements on connections handed out by Room's
 * performSuspending and createFlow. Each write call runs in its own writable transaction. A
 * deleteAll followed by insertAll is therefore two commits, and an observer of observeAll can see
 * the empty table between them. Rows map to BlockedSiteEntity by column name.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.BlockedSiteEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class BlockedSiteDao_Impl(
  __db: RoomDatabase,
) : BlockedSiteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBlockedSiteEntity: EntityInsertAdapter<BlockedSiteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBlockedSiteEntity = object : EntityInsertAdapter<BlockedSiteEntity>() {
      // OR REPLACE means a row that breaks a uniqueness constraint replaces the stored row, so
      // among duplicates within one list the later row wins.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `blocked_sites` (`domain`,`catalog_sites_version`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BlockedSiteEntity) {
        statement.bindText(1, entity.domain)
        // The Int version is stored as a 64-bit integer and is narrowed back with toInt when read.
        statement.bindLong(2, entity.catalogSitesVersion.toLong())
      }
    }
  }

  public override fun observeAll(): Flow<List<BlockedSiteEntity>> {
    val _sql: String = "SELECT * FROM blocked_sites"
    // Names blocked_sites as the table to watch: each committed change to it reruns this block,
    // and the Flow emits a fresh list.
    return createFlow(__db, false, arrayOf("blocked_sites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfCatalogSitesVersion: Int = getColumnIndexOrThrow(_stmt, "catalog_sites_version")
        val _result: MutableList<BlockedSiteEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            BlockedSiteEntity(
              _stmt.getText(_columnIndexOfDomain),
              _stmt.getLong(_columnIndexOfCatalogSitesVersion).toInt(),
            )
          )
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM blocked_sites"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertAll(rows: List<BlockedSiteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBlockedSiteEntity.insert(_connection, rows)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
