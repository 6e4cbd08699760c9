/*
 * Implements InstalledAppDao on Room's connection helpers. observeAll watches installed_apps
 * through createFlow. The two name queries run read-only outside a transaction, and every write
 * runs in its own write transaction. Rows map to InstalledAppEntity by column name, with a
 * nullable icon blob and three flags stored as 1 or 0.
 */
package com.obtalio.core.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obtalio.core.data.db.entity.InstalledAppEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InstalledAppDao_Impl(
  __db: RoomDatabase,
) : InstalledAppDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfInstalledAppEntity: EntityInsertAdapter<InstalledAppEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfInstalledAppEntity = object : EntityInsertAdapter<InstalledAppEntity>() {
      // OR REPLACE means an inserted row that conflicts on a unique key replaces the stored row,
      // flags included. An earlier setUnsuspendable result is then overwritten by the entity's own
      // value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `installed_apps` (`package_name`,`label`,`icon_png`,`drawer`,`hidden`,`unsuspendable`,`reported_at`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InstalledAppEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.label)
        val _tmpIconPng: ByteArray? = entity.iconPng
        if (_tmpIconPng == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpIconPng)
        }
        statement.bindLong(4, if (entity.drawer) 1L else 0L)
        statement.bindLong(5, if (entity.hidden) 1L else 0L)
        statement.bindLong(6, if (entity.unsuspendable) 1L else 0L)
        statement.bindLong(7, entity.reportedAt)
      }
    }
  }

  public override fun observeAll(): Flow<List<InstalledAppEntity>> {
    val _sql: String = "SELECT * FROM installed_apps"
    // Any write to installed_apps, including setUnsuspendable, reruns this query, so the Flow
    // emits the full list after each one.
    return createFlow(__db, false, arrayOf("installed_apps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfIconPng: Int = getColumnIndexOrThrow(_stmt, "icon_png")
        val _columnIndexOfDrawer: Int = getColumnIndexOrThrow(_stmt, "drawer")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfUnsuspendable: Int = getColumnIndexOrThrow(_stmt, "unsuspendable")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reported_at")
        val _result: MutableList<InstalledAppEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            InstalledAppEntity(
              _stmt.getText(_columnIndexOfPackageName),
              _stmt.getText(_columnIndexOfLabel),
              if (_stmt.isNull(_columnIndexOfIconPng)) null else _stmt.getBlob(_columnIndexOfIconPng),
              _stmt.getLong(_columnIndexOfDrawer).toInt() != 0,
              _stmt.getLong(_columnIndexOfHidden).toInt() != 0,
              _stmt.getLong(_columnIndexOfUnsuspendable).toInt() != 0,
              _stmt.getLong(_columnIndexOfReportedAt),
            )
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun packageNames(): List<String> {
    val _sql: String = "SELECT package_name FROM installed_apps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is the only column the query selects, so getText reads it by position rather
          // than by name.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUnsuspendable(packages: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The IN test yields 1 or 0 for each row, so one UPDATE sets every row. For a list holding
    // only a, row a gets 1 and every other row gets 0.
    _stringBuilder.append("UPDATE installed_apps SET unsuspendable = package_name IN (")
    // An empty list adds no placeholders, and the SQL reads IN (). SQLite evaluates that as false,
    // which clears the flag on every row.
    appendPlaceholders(_stringBuilder, packages.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each package is one bound parameter, from index 1 in list order. There is no WHERE
        // clause, so nothing else is bound.
        for (_item: String in packages) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unsuspendablePackages(): List<String> {
    // WHERE unsuspendable keeps rows whose stored value is non-zero, which the UPDATE above leaves
    // as exactly 1.
    val _sql: String = "SELECT package_name FROM installed_apps WHERE unsuspendable"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears every package. The observeAll Flow reruns after this call and again after a following
   * insertAll, since each call commits on its own.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM installed_apps"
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
   * All rows go in inside one transaction, so a failure partway rolls back and leaves none of them
   * inserted.
   */
  public override suspend fun insertAll(rows: List<InstalledAppEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInstalledAppEntity.insert(_connection, rows)
  }

  public override suspend fun delete(packageName: String) {
    val _sql: String = "DELETE FROM installed_apps WHERE package_name = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The statement has only one placeholder, so _argIndex stays at 1 and is not advanced
        // after binding.
        _stmt.bindText(_argIndex, packageName)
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
