/*
 * Implements AdultsDatabase on Room's open-delegate API, owning sixteen tables and handing out one
 * DAO per table group. When Room opens the file, the delegate from createOpenDelegate runs
 * createAllTables on a fresh database, or checks every table against an expected column list in
 * onValidateSchema; onOpen then starts the invalidation tracker. The same sixteen table names
 * appear in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, and must stay in step with each other and with the entity classes. Each DAO
 * implementation receives this database instance and is built only on its first request, then
 * reused for the life of the database object.
 */
package com.obtalio.adults.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.obtalio.core.data.db.dao.BlockedSiteDao
import com.obtalio.core.data.db.dao.BlockedSiteDao_Impl
import com.obtalio.core.data.db.dao.CommandSeenDao
import com.obtalio.core.data.db.dao.CommandSeenDao_Impl
import com.obtalio.core.data.db.dao.CustomModeDao
import com.obtalio.core.data.db.dao.CustomModeDao_Impl
import com.obtalio.core.data.db.dao.FactorTermDao
import com.obtalio.core.data.db.dao.FactorTermDao_Impl
import com.obtalio.core.data.db.dao.HardeningDao
import com.obtalio.core.data.db.dao.HardeningDao_Impl
import com.obtalio.core.data.db.dao.InstalledAppDao
import com.obtalio.core.data.db.dao.InstalledAppDao_Impl
import com.obtalio.core.data.db.dao.ModeSettingsDao
import com.obtalio.core.data.db.dao.ModeSettingsDao_Impl
import com.obtalio.core.data.db.dao.PendingEventDao
import com.obtalio.core.data.db.dao.PendingEventDao_Impl
import com.obtalio.core.data.db.dao.PendingMutationDao
import com.obtalio.core.data.db.dao.PendingMutationDao_Impl
import com.obtalio.core.data.db.dao.RuleDao
import com.obtalio.core.data.db.dao.RuleDao_Impl
import com.obtalio.core.data.db.dao.SessionDao
import com.obtalio.core.data.db.dao.SessionDao_Impl
import com.obtalio.core.data.db.dao.SslOverrideOriginDao
import com.obtalio.core.data.db.dao.SslOverrideOriginDao_Impl
import com.obtalio.core.data.db.dao.SubscriptionStateDao
import com.obtalio.core.data.db.dao.SubscriptionStateDao_Impl
import com.obtalio.core.data.db.dao.UrlBlocklistDao
import com.obtalio.core.data.db.dao.UrlBlocklistDao_Impl
import com.obtalio.core.data.db.dao.UsageDayDao
import com.obtalio.core.data.db.dao.UsageDayDao_Impl

import kotlin.reflect.KClass

/**
 * Concrete database handed to callers. Every DAO field below holds an implementation built around
 * this same instance, so all DAOs share one connection pool, one transaction scope and one
 * invalidation tracker.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AdultsDatabase_Impl : AdultsDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so two threads asking for ruleDao() at the same moment
   * still get one RuleDao_Impl. The block runs at most once; ruleDao() then returns the cached
   * value for as long as this database object lives.
   */
  private val _ruleDao: Lazy<RuleDao> = lazy {
    RuleDao_Impl(this)
  }

  /**
   * Same lazy pattern as the rule DAO: built on the first sessionDao() call and shared afterwards.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  /**
   * Built on the first modeSettingsDao() call. Nothing here creates it early, so a database that
   * never touches mode settings never builds this object.
   */
  private val _modeSettingsDao: Lazy<ModeSettingsDao> = lazy {
    ModeSettingsDao_Impl(this)
  }

  private val _customModeDao: Lazy<CustomModeDao> = lazy {
    CustomModeDao_Impl(this)
  }

  private val _blockedSiteDao: Lazy<BlockedSiteDao> = lazy {
    BlockedSiteDao_Impl(this)
  }

  private val _urlBlocklistDao: Lazy<UrlBlocklistDao> = lazy {
    UrlBlocklistDao_Impl(this)
  }

  private val _sslOverrideOriginDao: Lazy<SslOverrideOriginDao> = lazy {
    SslOverrideOriginDao_Impl(this)
  }

  /**
   * Built on the first subscriptionStateDao() call, like every other DAO field in this class.
   */
  private val _subscriptionStateDao: Lazy<SubscriptionStateDao> = lazy {
    SubscriptionStateDao_Impl(this)
  }

  private val _hardeningDao: Lazy<HardeningDao> = lazy {
    HardeningDao_Impl(this)
  }

  private val _installedAppDao: Lazy<InstalledAppDao> = lazy {
    InstalledAppDao_Impl(this)
  }

  private val _usageDayDao: Lazy<UsageDayDao> = lazy {
    UsageDayDao_Impl(this)
  }

  /**
   * Built on the first pendingMutationDao() call and reused by every later caller.
   */
  private val _pendingMutationDao: Lazy<PendingMutationDao> = lazy {
    PendingMutationDao_Impl(this)
  }

  private val _pendingEventDao: Lazy<PendingEventDao> = lazy {
    PendingEventDao_Impl(this)
  }

  private val _commandSeenDao: Lazy<CommandSeenDao> = lazy {
    CommandSeenDao_Impl(this)
  }

  /**
   * Declared after the other DAOs, but declaration order has no effect: each lazy field is
   * independent and is created only when its accessor is first called.
   */
  private val _factorTermDao: Lazy<FactorTermDao> = lazy {
    FactorTermDao_Impl(this)
  }

  /**
   * ModeTermDao and ModeTermDao_Impl resolve from this class's own package, as does the entity the
   * mode_terms validation message names.
   */
  private val _modeTermDao: Lazy<ModeTermDao> = lazy {
    ModeTermDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 7, is the schema version Room compares with the file's stored version.
    // No migrations or auto-migrations are declared in this class, so opening an older file needs
    // a Migration supplied to the builder or a destructive fallback. The first hash must match the
    // literal that createAllTables writes into room_master_table, because Room compares the stored
    // hash with these on open and refuses a file whose hash differs.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "93bfe3ac62992a7f8580e06b05096f59", "6b456c26444b10280a9bbdef917fffc3") {
      // Runs only on a brand-new file. Every NOT NULL and PRIMARY KEY clause here must agree with
      // the TableInfo expected in onValidateSchema, otherwise the next open fails validation. IF
      // NOT EXISTS means a table that is already present keeps its old shape instead of being
      // rebuilt.
      public override fun createAllTables(connection: SQLiteConnection) {
        // rules is keyed by the text id. minutes_per_day, locked_until_server, block_until_server,
        // all three deadline columns, refused_code and both window columns accept NULL. mandatory,
        // lifetime, created_at and sync_state do not, so every insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `target_type` TEXT NOT NULL, `target` TEXT NOT NULL, `minutes_per_day` INTEGER, `mandatory` INTEGER NOT NULL, `lifetime` INTEGER NOT NULL, `locked_until_server` INTEGER, `block_until_server` INTEGER, `deadline_remaining_ms` INTEGER, `deadline_anchor_elapsed` INTEGER, `deadline_anchor_boot` INTEGER, `created_at` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, `refused_code` TEXT, `window_start_min` INTEGER, `window_end_min` INTEGER, PRIMARY KEY(`id`))")
        // sessions is keyed by client_id; server_id may stay NULL. Unlike the deadline columns of
        // rules, remaining_ms, anchor_elapsed and anchor_boot are NOT NULL here, so every session
        // row carries all three. started_at_server, ends_at_server, ended_at and ended_reason may
        // be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`client_id` TEXT NOT NULL, `server_id` TEXT, `type` TEXT NOT NULL, `mandatory` INTEGER NOT NULL, `duration_sec` INTEGER NOT NULL, `allowed_packages` TEXT NOT NULL, `started_at_server` INTEGER, `ends_at_server` INTEGER, `remaining_ms` INTEGER NOT NULL, `anchor_elapsed` INTEGER NOT NULL, `anchor_boot` INTEGER NOT NULL, `tz_at_start` TEXT NOT NULL, `mode_client_id` TEXT, `mode_name` TEXT, `ended_at` INTEGER, `ended_reason` TEXT, `sync_state` TEXT NOT NULL, PRIMARY KEY(`client_id`))")
        // mode_settings has a plain INTEGER primary key without AUTOINCREMENT, so each row's id is
        // whatever the writer supplies. sleep_start_min and sleep_end_min may be NULL even though
        // sleep_enabled is always present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mode_settings` (`id` INTEGER NOT NULL, `tz` TEXT NOT NULL, `study_duration_min` INTEGER NOT NULL, `study_apps` TEXT NOT NULL, `sleep_enabled` INTEGER NOT NULL, `sleep_start_min` INTEGER, `sleep_end_min` INTEGER, `sleep_apps` TEXT NOT NULL, `strict_duration_min` INTEGER NOT NULL, `sleep_tz_captured` TEXT, PRIMARY KEY(`id`))")
        // custom_modes uses the same client_id key plus nullable server_id pair as sessions, and
        // the same pair of nullable window_start_min and window_end_min columns as rules.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_modes` (`client_id` TEXT NOT NULL, `server_id` TEXT, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `duration_min` INTEGER NOT NULL, `apps` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, `window_start_min` INTEGER, `window_end_min` INTEGER, PRIMARY KEY(`client_id`))")
        // domain is the primary key, so each domain is stored at most once; catalog_sites_version
        // is required on every row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blocked_sites` (`domain` TEXT NOT NULL, `catalog_sites_version` INTEGER NOT NULL, PRIMARY KEY(`domain`))")
        // rule_id is nullable text with no FOREIGN KEY clause, so SQLite neither checks that it
        // names an existing rule nor removes rows when that rule is deleted. onValidateSchema
        // expects an empty foreign-key set, so adding a constraint here also means changing the
        // expected TableInfo.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `url_blocklist` (`domain` TEXT NOT NULL, `rule_id` TEXT, PRIMARY KEY(`domain`))")
        // Keyed by origin text; like blocked_sites, each row also carries a required
        // catalog_sites_version.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ssl_override_origins` (`origin` TEXT NOT NULL, `catalog_sites_version` INTEGER NOT NULL, PRIMARY KEY(`origin`))")
        // subscription_state has a supplied INTEGER id. received_at_server, received_at_elapsed,
        // received_boot, lifetime and interval_hours are NOT NULL; the remaining columns besides
        // id and state may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `subscription_state` (`id` INTEGER NOT NULL, `state` TEXT NOT NULL, `message` TEXT, `plan` TEXT, `started_at` INTEGER, `expires_at` INTEGER, `grace_ends_at` INTEGER, `days_left` INTEGER, `lifetime` INTEGER NOT NULL, `warn_from` INTEGER, `interval_hours` INTEGER NOT NULL, `reminders_until` INTEGER, `next_transition_at` INTEGER, `received_at_server` INTEGER NOT NULL, `received_at_elapsed` INTEGER NOT NULL, `received_boot` INTEGER NOT NULL, `last_fired_k` INTEGER, PRIMARY KEY(`id`))")
        // hardening stores twelve required INTEGER columns beside its id; adb_lock_at_server is
        // the only nullable one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hardening` (`id` INTEGER NOT NULL, `lock_factory_reset` INTEGER NOT NULL, `lock_safe_boot` INTEGER NOT NULL, `lock_adb` INTEGER NOT NULL, `lock_unknown_sources` INTEGER NOT NULL, `lock_date_time` INTEGER NOT NULL, `lock_add_user` INTEGER NOT NULL, `hide_blocked_apps` INTEGER NOT NULL, `lock_managed_profile` INTEGER NOT NULL, `lock_clone_apps` INTEGER NOT NULL, `lock_private_space` INTEGER NOT NULL, `auto_time` INTEGER NOT NULL, `adb_lock_at_server` INTEGER, PRIMARY KEY(`id`))")
        // factor_terms is keyed by the factor text. Only locked_until_server accepts NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `factor_terms` (`factor` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `mandatory` INTEGER NOT NULL, `lifetime` INTEGER NOT NULL, `locked_until_server` INTEGER, `sync_state` TEXT NOT NULL, PRIMARY KEY(`factor`))")
        // The entity for this table lives in com.obtalio.adults.data, unlike the others, which come
        // from com.obtalio.core.data.db.entity. Its validation message below names it the same way.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mode_terms` (`client_id` TEXT NOT NULL, `mandatory` INTEGER NOT NULL, `locked_until` INTEGER, PRIMARY KEY(`client_id`))")
        // icon_png is the only BLOB column in the schema and may be NULL; the other six columns
        // are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installed_apps` (`package_name` TEXT NOT NULL, `label` TEXT NOT NULL, `icon_png` BLOB, `drawer` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `unsuspendable` INTEGER NOT NULL, `reported_at` INTEGER NOT NULL, PRIMARY KEY(`package_name`))")
        // The composite key (day, package_name) allows one row per package per day: rows for the
        // same package on two different days coexist, while a second insert for the same day and
        // package collides with the first. onValidateSchema expects day at key position 1 and
        // package_name at position 2, so swapping them in this clause fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage_days` (`day` TEXT NOT NULL, `package_name` TEXT NOT NULL, `used_minutes` INTEGER NOT NULL, `opens` INTEGER NOT NULL, `blocked_attempts` INTEGER NOT NULL, `reported_at` INTEGER, PRIMARY KEY(`day`, `package_name`))")
        // With AUTOINCREMENT, SQLite never hands out a seq that was used before, even after that
        // row is deleted, so seq order follows insert order. client_id is required but not unique,
        // so several queued rows may share one client_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_mutations` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `client_id` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `last_error` TEXT, `created_at` INTEGER NOT NULL)")
        // Uses the same AUTOINCREMENT seq as pending_mutations; detail is the only nullable
        // column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_events` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `at` INTEGER NOT NULL, `detail` TEXT)")
        // Keyed by the command id text, so recording the same id twice collides rather than adding
        // a second row. ack_status and ack_detail may be NULL, while ack_state is always present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `commands_seen` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `received_at` INTEGER NOT NULL, `ack_state` TEXT NOT NULL, `ack_status` TEXT, `ack_detail` TEXT, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table, holding one row that records which schema created the
        // file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row with id 42 and overwrites its hash on every
        // call. This literal must equal the first hash passed to the delegate; if the two differ,
        // Room rejects the file on its next open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '93bfe3ac62992a7f8580e06b05096f59')")
      }

      // Drops the sixteen entity tables, leaving room_master_table, whose row createAllTables
      // later replaces. The list must match createAllTables: a table left out here survives a
      // destructive rebuild, IF NOT EXISTS then keeps its old shape, and validation fails.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rules`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `mode_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_modes`")
        connection.execSQL("DROP TABLE IF EXISTS `blocked_sites`")
        connection.execSQL("DROP TABLE IF EXISTS `url_blocklist`")
        connection.execSQL("DROP TABLE IF EXISTS `ssl_override_origins`")
        connection.execSQL("DROP TABLE IF EXISTS `subscription_state`")
        connection.execSQL("DROP TABLE IF EXISTS `hardening`")
        connection.execSQL("DROP TABLE IF EXISTS `factor_terms`")
        connection.execSQL("DROP TABLE IF EXISTS `mode_terms`")
        connection.execSQL("DROP TABLE IF EXISTS `installed_apps`")
        connection.execSQL("DROP TABLE IF EXISTS `usage_days`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_mutations`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_events`")
        connection.execSQL("DROP TABLE IF EXISTS `commands_seen`")
      }

      // Runs after creation or migration and validation have succeeded. It starts change tracking
      // on this connection, so writes to the tracked tables reach observers registered through
      // createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. No table here is full-text and the shadow-table map is
      // empty, so this schema gives it no triggers of its own to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // For each table in turn, builds the expected TableInfo, reads the live one with
      // TableInfo.read and compares them. The first mismatch returns false with a message naming
      // the table, its entity class and both descriptions, and Room then refuses to open the
      // database. Tables later in the order are not checked once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // LinkedHashMap keeps columns in insertion order, so the Expected text prints them in
        // entity order. Each Column takes the name, the declared type, whether it is NOT NULL, its
        // position in the primary key (0 for none), a default value (null for none), and where the
        // description came from.
        val _columnsRules: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // true and 1: id must be NOT NULL and the first and only key column, matching PRIMARY
        // KEY(`id`) in createAllTables.
        _columnsRules.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("target_type", TableInfo.Column("target_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("target", TableInfo.Column("target", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false here matches the missing NOT NULL on minutes_per_day in the CREATE statement;
        // adding NOT NULL to either side alone breaks validation.
        _columnsRules.put("minutes_per_day", TableInfo.Column("minutes_per_day", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("mandatory", TableInfo.Column("mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("lifetime", TableInfo.Column("lifetime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("locked_until_server", TableInfo.Column("locked_until_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("block_until_server", TableInfo.Column("block_until_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("deadline_remaining_ms", TableInfo.Column("deadline_remaining_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("deadline_anchor_elapsed", TableInfo.Column("deadline_anchor_elapsed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("deadline_anchor_boot", TableInfo.Column("deadline_anchor_boot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("refused_code", TableInfo.Column("refused_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("window_start_min", TableInfo.Column("window_start_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("window_end_min", TableInfo.Column("window_end_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live rules table must have no foreign keys and no indices. An index
        // added by hand in SQL, without the matching expectation here, makes this check fail.
        val _foreignKeysRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRules: TableInfo = TableInfo("rules", _columnsRules, _foreignKeysRules, _indicesRules)
        // Reads the table's actual columns, foreign keys and indices from the open connection, so
        // the comparison reflects the file on disk and not the CREATE text.
        val _existingRules: TableInfo = TableInfo.read(connection, "rules")
        // Uses TableInfo equality over columns, foreign keys and indices; a single differing
        // column flag is enough to fail.
        if (!_infoRules.equals(_existingRules)) {
          // Returning here skips every later table. The message joins the table name and entity
          // class with the printed expected and found descriptions.
          return ValidationResult(false, """
              |rules(com.obtalio.core.data.db.entity.RuleEntity).
              | Expected:
              |""".trimMargin() + _infoRules + """
              |
              | Found:
              |""".trimMargin() + _existingRules)
        }
        // Expected shape of sessions: client_id is key position 1 and only key column; server_id,
        // the two server times, the mode columns and the end columns are nullable.
        val _columnsSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSessions.put("client_id", TableInfo.Column("client_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("server_id", TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("mandatory", TableInfo.Column("mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("duration_sec", TableInfo.Column("duration_sec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("allowed_packages", TableInfo.Column("allowed_packages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("started_at_server", TableInfo.Column("started_at_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ends_at_server", TableInfo.Column("ends_at_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // true: remaining_ms must be NOT NULL in the file, like anchor_elapsed and anchor_boot
        // below, unlike the nullable deadline columns of rules.
        _columnsSessions.put("remaining_ms", TableInfo.Column("remaining_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("anchor_elapsed", TableInfo.Column("anchor_elapsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("anchor_boot", TableInfo.Column("anchor_boot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("tz_at_start", TableInfo.Column("tz_at_start", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("mode_client_id", TableInfo.Column("mode_client_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("mode_name", TableInfo.Column("mode_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ended_at", TableInfo.Column("ended_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ended_reason", TableInfo.Column("ended_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions,
            _indicesSessions)
        val _existingSessions: TableInfo = TableInfo.read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return ValidationResult(false, """
              |sessions(com.obtalio.core.data.db.entity.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        // Expected shape of mode_settings. Its INTEGER id at key position 1 matches the
        // single-column key in createAllTables.
        val _columnsModeSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModeSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("tz", TableInfo.Column("tz", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("study_duration_min", TableInfo.Column("study_duration_min", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("study_apps", TableInfo.Column("study_apps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("sleep_enabled", TableInfo.Column("sleep_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // sleep_start_min and sleep_end_min are expected nullable, while sleep_enabled above is
        // required; the file must keep exactly that split.
        _columnsModeSettings.put("sleep_start_min", TableInfo.Column("sleep_start_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("sleep_end_min", TableInfo.Column("sleep_end_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("sleep_apps", TableInfo.Column("sleep_apps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("strict_duration_min", TableInfo.Column("strict_duration_min", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeSettings.put("sleep_tz_captured", TableInfo.Column("sleep_tz_captured", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModeSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesModeSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoModeSettings: TableInfo = TableInfo("mode_settings", _columnsModeSettings,
            _foreignKeysModeSettings, _indicesModeSettings)
        val _existingModeSettings: TableInfo = TableInfo.read(connection, "mode_settings")
        if (!_infoModeSettings.equals(_existingModeSettings)) {
          return ValidationResult(false, """
              |mode_settings(com.obtalio.core.data.db.entity.ModeSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoModeSettings + """
              |
              | Found:
              |""".trimMargin() + _existingModeSettings)
        }
        // Expected shape of custom_modes, with client_id as the only key column and nullable
        // server_id and window bounds.
        val _columnsCustomModes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCustomModes.put("client_id", TableInfo.Column("client_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("server_id", TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("duration_min", TableInfo.Column("duration_min", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("apps", TableInfo.Column("apps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("window_start_min", TableInfo.Column("window_start_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomModes.put("window_end_min", TableInfo.Column("window_end_min", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomModes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomModes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomModes: TableInfo = TableInfo("custom_modes", _columnsCustomModes,
            _foreignKeysCustomModes, _indicesCustomModes)
        val _existingCustomModes: TableInfo = TableInfo.read(connection, "custom_modes")
        if (!_infoCustomModes.equals(_existingCustomModes)) {
          return ValidationResult(false, """
              |custom_modes(com.obtalio.core.data.db.entity.CustomModeEntity).
              | Expected:
              |""".trimMargin() + _infoCustomModes + """
              |
              | Found:
              |""".trimMargin() + _existingCustomModes)
        }
        // blocked_sites has just two columns, domain as key and a required version number; any
        // extra column in the live table fails the comparison.
        val _columnsBlockedSites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBlockedSites.put("domain", TableInfo.Column("domain", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedSites.put("catalog_sites_version", TableInfo.Column("catalog_sites_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlockedSites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlockedSites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBlockedSites: TableInfo = TableInfo("blocked_sites", _columnsBlockedSites,
            _foreignKeysBlockedSites, _indicesBlockedSites)
        val _existingBlockedSites: TableInfo = TableInfo.read(connection, "blocked_sites")
        if (!_infoBlockedSites.equals(_existingBlockedSites)) {
          return ValidationResult(false, """
              |blocked_sites(com.obtalio.core.data.db.entity.BlockedSiteEntity).
              | Expected:
              |""".trimMargin() + _infoBlockedSites + """
              |
              | Found:
              |""".trimMargin() + _existingBlockedSites)
        }
        // rule_id is expected nullable and is not a key column; the empty foreign-key set below
        // confirms that no link to rules is enforced.
        val _columnsUrlBlocklist: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUrlBlocklist.put("domain", TableInfo.Column("domain", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUrlBlocklist.put("rule_id", TableInfo.Column("rule_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUrlBlocklist: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUrlBlocklist: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUrlBlocklist: TableInfo = TableInfo("url_blocklist", _columnsUrlBlocklist,
            _foreignKeysUrlBlocklist, _indicesUrlBlocklist)
        val _existingUrlBlocklist: TableInfo = TableInfo.read(connection, "url_blocklist")
        if (!_infoUrlBlocklist.equals(_existingUrlBlocklist)) {
          return ValidationResult(false, """
              |url_blocklist(com.obtalio.core.data.db.entity.UrlBlocklistEntity).
              | Expected:
              |""".trimMargin() + _infoUrlBlocklist + """
              |
              | Found:
              |""".trimMargin() + _existingUrlBlocklist)
        }
        // ssl_override_origins mirrors blocked_sites, with origin in place of domain as the key.
        val _columnsSslOverrideOrigins: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSslOverrideOrigins.put("origin", TableInfo.Column("origin", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSslOverrideOrigins.put("catalog_sites_version", TableInfo.Column("catalog_sites_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSslOverrideOrigins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSslOverrideOrigins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSslOverrideOrigins: TableInfo = TableInfo("ssl_override_origins",
            _columnsSslOverrideOrigins, _foreignKeysSslOverrideOrigins, _indicesSslOverrideOrigins)
        val _existingSslOverrideOrigins: TableInfo = TableInfo.read(connection, "ssl_override_origins")
        if (!_infoSslOverrideOrigins.equals(_existingSslOverrideOrigins)) {
          return ValidationResult(false, """
              |ssl_override_origins(com.obtalio.core.data.db.entity.SslOverrideOriginEntity).
              | Expected:
              |""".trimMargin() + _infoSslOverrideOrigins + """
              |
              | Found:
              |""".trimMargin() + _existingSslOverrideOrigins)
        }
        // Expected shape of subscription_state: INTEGER id as key, with six required columns and
        // ten nullable ones.
        val _columnsSubscriptionState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSubscriptionState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("message", TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("plan", TableInfo.Column("plan", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("started_at", TableInfo.Column("started_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("expires_at", TableInfo.Column("expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("grace_ends_at", TableInfo.Column("grace_ends_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("days_left", TableInfo.Column("days_left", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("lifetime", TableInfo.Column("lifetime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("warn_from", TableInfo.Column("warn_from", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("interval_hours", TableInfo.Column("interval_hours", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("reminders_until", TableInfo.Column("reminders_until", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("next_transition_at", TableInfo.Column("next_transition_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three received columns are expected NOT NULL, so every stored state row carries all
        // three values.
        _columnsSubscriptionState.put("received_at_server", TableInfo.Column("received_at_server", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("received_at_elapsed", TableInfo.Column("received_at_elapsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("received_boot", TableInfo.Column("received_boot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptionState.put("last_fired_k", TableInfo.Column("last_fired_k", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSubscriptionState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSubscriptionState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSubscriptionState: TableInfo = TableInfo("subscription_state",
            _columnsSubscriptionState, _foreignKeysSubscriptionState, _indicesSubscriptionState)
        val _existingSubscriptionState: TableInfo = TableInfo.read(connection, "subscription_state")
        if (!_infoSubscriptionState.equals(_existingSubscriptionState)) {
          return ValidationResult(false, """
              |subscription_state(com.obtalio.core.data.db.entity.SubscriptionStateEntity).
              | Expected:
              |""".trimMargin() + _infoSubscriptionState + """
              |
              | Found:
              |""".trimMargin() + _existingSubscriptionState)
        }
        // Expected shape of hardening: all lock and flag columns are required, and only
        // adb_lock_at_server, at the end, is nullable.
        val _columnsHardening: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHardening.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_factory_reset", TableInfo.Column("lock_factory_reset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_safe_boot", TableInfo.Column("lock_safe_boot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_adb", TableInfo.Column("lock_adb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_unknown_sources", TableInfo.Column("lock_unknown_sources", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_date_time", TableInfo.Column("lock_date_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_add_user", TableInfo.Column("lock_add_user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("hide_blocked_apps", TableInfo.Column("hide_blocked_apps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_managed_profile", TableInfo.Column("lock_managed_profile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_clone_apps", TableInfo.Column("lock_clone_apps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("lock_private_space", TableInfo.Column("lock_private_space", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("auto_time", TableInfo.Column("auto_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHardening.put("adb_lock_at_server", TableInfo.Column("adb_lock_at_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHardening: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHardening: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHardening: TableInfo = TableInfo("hardening", _columnsHardening, _foreignKeysHardening,
            _indicesHardening)
        val _existingHardening: TableInfo = TableInfo.read(connection, "hardening")
        if (!_infoHardening.equals(_existingHardening)) {
          return ValidationResult(false, """
              |hardening(com.obtalio.core.data.db.entity.HardeningEntity).
              | Expected:
              |""".trimMargin() + _infoHardening + """
              |
              | Found:
              |""".trimMargin() + _existingHardening)
        }
        // Expected shape of factor_terms, keyed by factor text, with locked_until_server as the
        // only nullable column.
        val _columnsFactorTerms: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFactorTerms.put("factor", TableInfo.Column("factor", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactorTerms.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactorTerms.put("mandatory", TableInfo.Column("mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactorTerms.put("lifetime", TableInfo.Column("lifetime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactorTerms.put("locked_until_server", TableInfo.Column("locked_until_server", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactorTerms.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFactorTerms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFactorTerms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFactorTerms: TableInfo = TableInfo("factor_terms", _columnsFactorTerms,
            _foreignKeysFactorTerms, _indicesFactorTerms)
        val _existingFactorTerms: TableInfo = TableInfo.read(connection, "factor_terms")
        if (!_infoFactorTerms.equals(_existingFactorTerms)) {
          return ValidationResult(false, """
              |factor_terms(com.obtalio.core.data.db.entity.FactorTermEntity).
              | Expected:
              |""".trimMargin() + _infoFactorTerms + """
              |
              | Found:
              |""".trimMargin() + _existingFactorTerms)
        }
        // mode_terms names its optional column locked_until, not locked_until_server as in rules
        // and factor_terms, so code moving values between these tables must map the names.
        val _columnsModeTerms: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModeTerms.put("client_id", TableInfo.Column("client_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeTerms.put("mandatory", TableInfo.Column("mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModeTerms.put("locked_until", TableInfo.Column("locked_until", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModeTerms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesModeTerms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoModeTerms: TableInfo = TableInfo("mode_terms", _columnsModeTerms,
            _foreignKeysModeTerms, _indicesModeTerms)
        val _existingModeTerms: TableInfo = TableInfo.read(connection, "mode_terms")
        if (!_infoModeTerms.equals(_existingModeTerms)) {
          return ValidationResult(false, """
              |mode_terms(com.obtalio.adults.data.ModeTermEntity).
              | Expected:
              |""".trimMargin() + _infoModeTerms + """
              |
              | Found:
              |""".trimMargin() + _existingModeTerms)
        }
        // Expected shape of installed_apps; icon_png is expected as a nullable BLOB and the other
        // columns as required.
        val _columnsInstalledApps: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInstalledApps.put("package_name", TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("icon_png", TableInfo.Column("icon_png", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("drawer", TableInfo.Column("drawer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("unsuspendable", TableInfo.Column("unsuspendable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("reported_at", TableInfo.Column("reported_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInstalledApps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInstalledApps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInstalledApps: TableInfo = TableInfo("installed_apps", _columnsInstalledApps,
            _foreignKeysInstalledApps, _indicesInstalledApps)
        val _existingInstalledApps: TableInfo = TableInfo.read(connection, "installed_apps")
        if (!_infoInstalledApps.equals(_existingInstalledApps)) {
          return ValidationResult(false, """
              |installed_apps(com.obtalio.core.data.db.entity.InstalledAppEntity).
              | Expected:
              |""".trimMargin() + _infoInstalledApps + """
              |
              | Found:
              |""".trimMargin() + _existingInstalledApps)
        }
        // Expected shape of usage_days; the two key positions below must match the order in
        // PRIMARY KEY(`day`, `package_name`).
        val _columnsUsageDays: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUsageDays.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes package_name the second key column. Example: a live table created with
        // PRIMARY KEY(`package_name`, `day`) reads back as package_name 1 and day 2, so it would
        // not equal this description.
        _columnsUsageDays.put("package_name", TableInfo.Column("package_name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("used_minutes", TableInfo.Column("used_minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("opens", TableInfo.Column("opens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("blocked_attempts", TableInfo.Column("blocked_attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("reported_at", TableInfo.Column("reported_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsageDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageDays: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsageDays: TableInfo = TableInfo("usage_days", _columnsUsageDays, _foreignKeysUsageDays,
            _indicesUsageDays)
        val _existingUsageDays: TableInfo = TableInfo.read(connection, "usage_days")
        if (!_infoUsageDays.equals(_existingUsageDays)) {
          return ValidationResult(false, """
              |usage_days(com.obtalio.core.data.db.entity.UsageDayEntity).
              | Expected:
              |""".trimMargin() + _infoUsageDays + """
              |
              | Found:
              |""".trimMargin() + _existingUsageDays)
        }
        // Expected shape of pending_mutations: seq is the only key column, and last_error is the
        // only nullable one.
        val _columnsPendingMutations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingMutations.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("client_id", TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMutations.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingMutations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingMutations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingMutations: TableInfo = TableInfo("pending_mutations",
            _columnsPendingMutations, _foreignKeysPendingMutations, _indicesPendingMutations)
        val _existingPendingMutations: TableInfo = TableInfo.read(connection, "pending_mutations")
        if (!_infoPendingMutations.equals(_existingPendingMutations)) {
          return ValidationResult(false, """
              |pending_mutations(com.obtalio.core.data.db.entity.PendingMutationEntity).
              | Expected:
              |""".trimMargin() + _infoPendingMutations + """
              |
              | Found:
              |""".trimMargin() + _existingPendingMutations)
        }
        // Expected shape of pending_events: four columns, with detail the only nullable one.
        val _columnsPendingEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingEvents.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvents.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEvents.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingEvents: TableInfo = TableInfo("pending_events", _columnsPendingEvents,
            _foreignKeysPendingEvents, _indicesPendingEvents)
        val _existingPendingEvents: TableInfo = TableInfo.read(connection, "pending_events")
        if (!_infoPendingEvents.equals(_existingPendingEvents)) {
          return ValidationResult(false, """
              |pending_events(com.obtalio.core.data.db.entity.PendingEventEntity).
              | Expected:
              |""".trimMargin() + _infoPendingEvents + """
              |
              | Found:
              |""".trimMargin() + _existingPendingEvents)
        }
        // Expected shape of commands_seen: id is the key, and ack_status and ack_detail may be
        // NULL.
        val _columnsCommandsSeen: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCommandsSeen.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandsSeen.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandsSeen.put("received_at", TableInfo.Column("received_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandsSeen.put("ack_state", TableInfo.Column("ack_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandsSeen.put("ack_status", TableInfo.Column("ack_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandsSeen.put("ack_detail", TableInfo.Column("ack_detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommandsSeen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommandsSeen: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCommandsSeen: TableInfo = TableInfo("commands_seen", _columnsCommandsSeen,
            _foreignKeysCommandsSeen, _indicesCommandsSeen)
        val _existingCommandsSeen: TableInfo = TableInfo.read(connection, "commands_seen")
        if (!_infoCommandsSeen.equals(_existingCommandsSeen)) {
          return ValidationResult(false, """
              |commands_seen(com.obtalio.core.data.db.entity.CommandSeenEntity).
              | Expected:
              |""".trimMargin() + _infoCommandsSeen + """
              |
              | Found:
              |""".trimMargin() + _existingCommandsSeen)
        }
        // Reached only when all sixteen tables matched, which lets the open continue to onOpen.
        return ValidationResult(true, null)
      }

      // Left empty, so no rows are seeded after createAllTables; apart from room_master_table,
      // every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Left empty: nothing is fixed up or inserted after migrations run.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    // Room keeps this delegate and calls its methods while opening the database; all of its
    // methods share only the connection passed to each call.
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no full-text shadow tables and no views. The listed
   * names are the tables whose changes trigger re-running of observed queries; an observer naming
   * a table missing from this list is rejected.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rules", "sessions",
        "mode_settings", "custom_modes", "blocked_sites", "url_blocklist", "ssl_override_origins",
        "subscription_state", "hardening", "factor_terms", "mode_terms", "installed_apps",
        "usage_days", "pending_mutations", "pending_events", "commands_seen")
  }

  /**
   * Deletes all rows from the sixteen tables. false says no table declares foreign keys, which
   * matches the empty foreign-key sets in onValidateSchema. SQLite keeps AUTOINCREMENT counters
   * outside the tables, so a later insert into pending_mutations or pending_events gets a seq
   * above any value used before the clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "rules", "sessions", "mode_settings", "custom_modes", "blocked_sites",
        "url_blocklist", "ssl_override_origins", "subscription_state", "hardening", "factor_terms",
        "mode_terms", "installed_apps", "usage_days", "pending_mutations", "pending_events",
        "commands_seen")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * the builder supplies them. Entries are keyed by class, so their order here has no effect;
   * FactorTermDao and ModeTermDao simply come last.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RuleDao::class, RuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ModeSettingsDao::class, ModeSettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomModeDao::class, CustomModeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BlockedSiteDao::class, BlockedSiteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UrlBlocklistDao::class, UrlBlocklistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SslOverrideOriginDao::class,
        SslOverrideOriginDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SubscriptionStateDao::class,
        SubscriptionStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HardeningDao::class, HardeningDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstalledAppDao::class, InstalledAppDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UsageDayDao::class, UsageDayDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingMutationDao::class,
        PendingMutationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingEventDao::class, PendingEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CommandSeenDao::class, CommandSeenDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FactorTermDao::class, FactorTermDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ModeTermDao::class, ModeTermDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no AutoMigrationSpec class has to be passed to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room gets no automatic migration from this class; moving a file to a
   * new version needs a Migration supplied to the builder or a destructive fallback, otherwise
   * opening fails.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached lazy value; the first call builds RuleDao_Impl around this database, and
   * later calls return that same object.
   */
  public override fun ruleDao(): RuleDao = _ruleDao.value

  /**
   * Same cached pattern: the first call constructs the session DAO and every later call reuses it.
   */
  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun modeSettingsDao(): ModeSettingsDao = _modeSettingsDao.value

  public override fun customModeDao(): CustomModeDao = _customModeDao.value

  public override fun blockedSiteDao(): BlockedSiteDao = _blockedSiteDao.value

  public override fun urlBlocklistDao(): UrlBlocklistDao = _urlBlocklistDao.value

  /**
   * Returns the one SslOverrideOriginDao_Impl kept for this database, creating it on first use.
   */
  public override fun sslOverrideOriginDao(): SslOverrideOriginDao = _sslOverrideOriginDao.value

  public override fun subscriptionStateDao(): SubscriptionStateDao = _subscriptionStateDao.value

  public override fun hardeningDao(): HardeningDao = _hardeningDao.value

  public override fun installedAppDao(): InstalledAppDao = _installedAppDao.value

  public override fun usageDayDao(): UsageDayDao = _usageDayDao.value

  /**
   * Returns the shared pending-mutation DAO, created on first use from this database instance.
   */
  public override fun pendingMutationDao(): PendingMutationDao = _pendingMutationDao.value

  public override fun pendingEventDao(): PendingEventDao = _pendingEventDao.value

  /**
   * Returns the shared command DAO, built on first request and reused afterwards.
   */
  public override fun commandSeenDao(): CommandSeenDao = _commandSeenDao.value

  public override fun factorTermDao(): FactorTermDao = _factorTermDao.value

  /**
   * Returns the shared ModeTermDao_Impl, built on first request; its converters come from the last
   * entry in getRequiredTypeConverterClasses.
   */
  public override fun modeTermDao(): ModeTermDao = _modeTermDao.value
}
