/*
 * Implements the URL blocklist DAO on a RoomDatabase by binding UrlBlocklistEntity to the domain
 * and rule_id columns and reading rows back in that order. observeAll is a createFlow query that
 * is re-run after each write to url_blocklist. deleteAll and insertAll run as separate write
 * transactions through performSuspending, and the insert adapter is built once in init.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.UrlBlocklistEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UrlBlocklistDao_Impl(
  __db: RoomDatabase,
) : UrlBlocklistDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUrlBlocklistEntity: EntityInsertAdapter<UrlBlocklistEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUrlBlocklistEntity = object : EntityInsertAdapter<UrlBlocklistEntity>() {
      // OR REPLACE lets a row that clashes with a uniqueness constraint overwrite the stored one
      // instead of failing the whole batch.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `url_blocklist` (`domain`,`rule_id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UrlBlocklistEntity) {
        statement.bindText(1, entity.domain)
        // A null ruleId is stored as SQL NULL, and observeAll turns it back into null through its
        // isNull check.
        val _tmpRuleId: String? = entity.ruleId
        if (_tmpRuleId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRuleId)
        }
      }
    }
  }

  public override fun observeAll(): Flow<List<UrlBlocklistEntity>> {
    val _sql: String = "SELECT * FROM url_blocklist"
    return createFlow(__db, false, arrayOf("url_blocklist")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "rule_id")
        val _result: MutableList<UrlBlocklistEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            UrlBlocklistEntity(
              _stmt.getText(_columnIndexOfDomain),
              if (_stmt.isNull(_columnIndexOfRuleId)) null else _stmt.getText(_columnIndexOfRuleId),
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
    val _sql: String = "DELETE FROM url_blocklist"
    // Writable and inside a transaction, but it commits on its own, so clearing and refilling
    // through insertAll is atomic only if the caller wraps both calls in one transaction.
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
   * Inserts every row in one transaction, so an exception on any row rolls back the whole list; an
   * empty list leaves the table unchanged.
   */
  public override suspend fun insertAll(rows: List<UrlBlocklistEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUrlBlocklistEntity.insert(_connection, rows)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
