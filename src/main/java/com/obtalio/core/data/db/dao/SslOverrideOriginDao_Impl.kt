/*
 * Implements the SSL-override origin DAO on a RoomDatabase, running each method's SQL on a
 * connection the database lends for that call. observeAll goes through createFlow, which re-runs
 * the SELECT and emits a fresh list after any write to ssl_override_origins. deleteAll and
 * insertAll go through performSuspending as writable transactions. The insert adapter is built
 * once in init and reused by every insertAll.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.SslOverrideOriginEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SslOverrideOriginDao_Impl(
  __db: RoomDatabase,
) : SslOverrideOriginDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSslOverrideOriginEntity: EntityInsertAdapter<SslOverrideOriginEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSslOverrideOriginEntity = object : EntityInsertAdapter<SslOverrideOriginEntity>() {
      // OR REPLACE makes a row that breaks a uniqueness constraint delete the stored row and take
      // its place, so such a conflict never makes insertAll throw.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ssl_override_origins` (`origin`,`catalog_sites_version`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SslOverrideOriginEntity) {
        statement.bindText(1, entity.origin)
        // The Int version is widened to Long for SQLite and narrowed back with toInt in
        // observeAll, so 7 is stored as 7L and read as 7.
        statement.bindLong(2, entity.catalogSitesVersion.toLong())
      }
    }
  }

  public override fun observeAll(): Flow<List<SslOverrideOriginEntity>> {
    val _sql: String = "SELECT * FROM ssl_override_origins"
    // false runs the read outside a transaction, and the table array decides which writes re-run
    // the block; an empty table emits an empty list, never null.
    return createFlow(__db, false, arrayOf("ssl_override_origins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfCatalogSitesVersion: Int = getColumnIndexOrThrow(_stmt, "catalog_sites_version")
        val _result: MutableList<SslOverrideOriginEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            SslOverrideOriginEntity(
              _stmt.getText(_columnIndexOfOrigin),
              _stmt.getLong(_columnIndexOfCatalogSitesVersion).toInt(),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM ssl_override_origins"
    // The flags mean writable and inside a transaction. This commits on its own, so clearing and
    // then refilling through insertAll is atomic only if the caller wraps both calls in one
    // transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All rows go in on one connection within a single transaction, so an exception on any row rolls
   * back the batch; an empty list writes nothing.
   */
  public override suspend fun insertAll(rows: List<SslOverrideOriginEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSslOverrideOriginEntity.insert(_connection, rows)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
