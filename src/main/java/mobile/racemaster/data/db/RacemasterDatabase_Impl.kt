/*
 * Defines the SQLite schema behind the race database through Room and hands out one instance of
 * each of its five DAOs. On first open, createAllTables builds the five tables and their indexes
 * and records an identity hash. Every open then turns on foreign-key enforcement and starts
 * invalidation tracking, and onValidateSchema compares each live table against the layout it
 * expects. The table list in createAllTables, dropAllTables, onValidateSchema, the invalidation
 * tracker and clearAllTables must be kept in step when a table is added, renamed or removed.
 */
package mobile.racemaster.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.HistoryLineDao_Impl
import mobile.racemaster.data.db.dao.KnownDeviceDao
import mobile.racemaster.data.db.dao.KnownDeviceDao_Impl
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.LineSyncDao_Impl
import mobile.racemaster.data.db.dao.PulledRecordDao
import mobile.racemaster.data.db.dao.PulledRecordDao_Impl
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.dao.RaceDao_Impl

/**
 * The concrete database class that Room instantiates. The suppressions only quiet warnings about
 * casts and deprecated API used in the body.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RacemasterDatabase_Impl : RacemasterDatabase() {
  /**
   * Each DAO is built on first call to its accessor and then reused. Kotlin's lazy defaults to
   * synchronized mode, so concurrent first calls still get a single shared instance. Each DAO
   * receives this database, so every DAO works over the same connections.
   */
  private val _raceDao: Lazy<RaceDao> = lazy {
    RaceDao_Impl(this)
  }

  private val _historyLineDao: Lazy<HistoryLineDao> = lazy {
    HistoryLineDao_Impl(this)
  }

  private val _pulledRecordDao: Lazy<PulledRecordDao> = lazy {
    PulledRecordDao_Impl(this)
  }

  private val _lineSyncDao: Lazy<LineSyncDao> = lazy {
    LineSyncDao_Impl(this)
  }

  private val _knownDeviceDao: Lazy<KnownDeviceDao> = lazy {
    KnownDeviceDao_Impl(this)
  }

  /**
   * Supplies the object that Room calls to create, open, migrate and validate the database. It
   * holds no state of its own; all its work goes through the connection it is given.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash is the identity that
    // createAllTables writes to room_master_table, which Room later compares against the stored
    // value.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(26,
        "46540a4c9c0dc230209f379d951cc407", "a17177da7b46d8df6d18699da3cfcafc") {
      // Runs only when the database file has no schema yet. The IF NOT EXISTS clauses make a
      // repeated statement harmless, and races is created before history_lines, which references
      // it.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Ids use AUTOINCREMENT, so SQLite never hands out a row id lower than one it has already
        // used, even after deletes. The nullable started and stopped columns let each mode be not
        // yet started, running, or stopped.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `races` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `course` TEXT NOT NULL, `location` TEXT NOT NULL, `label` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `timeModeNextSplit` INTEGER NOT NULL, `bibsModeNextSplit` INTEGER NOT NULL, `nextLineNumber` INTEGER NOT NULL, `timeModeStartedAtMillis` INTEGER, `timeModeStoppedAtMillis` INTEGER, `bibsRangeStart` INTEGER, `bibsRangeCount` INTEGER, `bibsModeStartedAtMillis` INTEGER, `bibsModeStoppedAtMillis` INTEGER, `cpModeNextSplit` INTEGER NOT NULL, `cpModeStoppedAtMillis` INTEGER, `cpModeStartedAtMillis` INTEGER, `deviceRole` TEXT, `serverUrl` TEXT, `createdByDeviceName` TEXT NOT NULL)")
        // raceId must match an existing races.id while foreign keys are enforced. Deleting race 3
        // removes every history line whose raceId is 3.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_lines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `mode` TEXT NOT NULL, `action` TEXT NOT NULL, `bibNumber` INTEGER, `splitNumber` INTEGER, `lineNumber` INTEGER NOT NULL, `refLineNumber` INTEGER, `note` TEXT, `timestampMillis` INTEGER NOT NULL, `recordUuid` TEXT NOT NULL, `syncedAtMillis` INTEGER, FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Lets lookups and cascade deletes by raceId avoid a full scan of history_lines.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_history_lines_raceId` ON `history_lines` (`raceId`)")
        // This table has no foreign key. Its rows are keyed by the sending device and race label,
        // not by a local race id, so deleting a race does not touch them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pulled_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordUuid` TEXT NOT NULL, `sourceDeviceId` TEXT NOT NULL, `sourceRaceLabel` TEXT NOT NULL, `lineNumber` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `pulledAtMillis` INTEGER NOT NULL, `syncedAtMillis` INTEGER, `syncedTargetName` TEXT, `confirmationRelayedAtMillis` INTEGER)")
        // Uniqueness means the same recordUuid can be stored only once. Whether a second insert
        // fails, is ignored or replaces the row depends on the DAO's conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pulled_records_recordUuid` ON `pulled_records` (`recordUuid`)")
        // The composite index serves queries that filter on sourceDeviceId alone or on
        // sourceDeviceId together with sourceRaceLabel, in that column order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pulled_records_sourceDeviceId_sourceRaceLabel` ON `pulled_records` (`sourceDeviceId`, `sourceRaceLabel`)")
        // isSink is a boolean stored as INTEGER, since SQLite has no boolean type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `line_syncs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `lineNumber` INTEGER NOT NULL, `targetId` TEXT NOT NULL, `targetName` TEXT NOT NULL, `syncedAtMillis` INTEGER NOT NULL, `isSink` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_line_syncs_raceId_lineNumber_targetId` ON `line_syncs` (`raceId`, `lineNumber`, `targetId`)")
        // deviceId is a TEXT primary key, so each device has at most one row, and writes for a
        // known id must update or replace that row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `known_devices` (`deviceId` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `lastSeenAtMillis` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the same identity hash passed to the delegate, so later opens can detect a schema
        // mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46540a4c9c0dc230209f379d951cc407')")
      }

      // Drops the five app tables but leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `races`")
        connection.execSQL("DROP TABLE IF EXISTS `history_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `pulled_records`")
        connection.execSQL("DROP TABLE IF EXISTS `line_syncs`")
        connection.execSQL("DROP TABLE IF EXISTS `known_devices`")
      }

      // No extra setup is needed after creation; all schema work happens in createAllTables.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Runs on every open, including after createAllTables or a migration.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the change-tracking that createInvalidationTracker defined, so observers of
        // these tables see writes made through this connection.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations so that any full-text sync triggers do not get in the way of table
      // changes.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra step is needed after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables in a fixed order and stops at the first one whose live structure differs
      // from what the code expects. A change to any CREATE statement above must be mirrored here,
      // or every open will fail validation.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments give the column name, the declared type, whether it is NOT NULL, and its
        // position in the primary key, where 0 means not part of it. No default value is expected.
        _columnsRaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsRaces.put("course", TableInfo.Column("course", "TEXT", true, 0, null, 1))
        _columnsRaces.put("location", TableInfo.Column("location", "TEXT", true, 0, null, 1))
        _columnsRaces.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsRaces.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, 1))
        _columnsRaces.put("timeModeNextSplit", TableInfo.Column("timeModeNextSplit", "INTEGER", true, 0, null, 1))
        _columnsRaces.put("bibsModeNextSplit", TableInfo.Column("bibsModeNextSplit", "INTEGER", true, 0, null, 1))
        _columnsRaces.put("nextLineNumber", TableInfo.Column("nextLineNumber", "INTEGER", true, 0, null, 1))
        _columnsRaces.put("timeModeStartedAtMillis", TableInfo.Column("timeModeStartedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("timeModeStoppedAtMillis", TableInfo.Column("timeModeStoppedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("bibsRangeStart", TableInfo.Column("bibsRangeStart", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("bibsRangeCount", TableInfo.Column("bibsRangeCount", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("bibsModeStartedAtMillis", TableInfo.Column("bibsModeStartedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("bibsModeStoppedAtMillis", TableInfo.Column("bibsModeStoppedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("cpModeNextSplit", TableInfo.Column("cpModeNextSplit", "INTEGER", true, 0, null, 1))
        _columnsRaces.put("cpModeStoppedAtMillis", TableInfo.Column("cpModeStoppedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("cpModeStartedAtMillis", TableInfo.Column("cpModeStartedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsRaces.put("deviceRole", TableInfo.Column("deviceRole", "TEXT", false, 0, null, 1))
        _columnsRaces.put("serverUrl", TableInfo.Column("serverUrl", "TEXT", false, 0, null, 1))
        _columnsRaces.put("createdByDeviceName", TableInfo.Column("createdByDeviceName", "TEXT", true, 0, null, 1))
        val _foreignKeysRaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRaces: TableInfo = TableInfo("races", _columnsRaces, _foreignKeysRaces, _indicesRaces)
        // Reads the actual columns, foreign keys and indexes of the table from the open
        // connection.
        val _existingRaces: TableInfo = TableInfo.read(connection, "races")
        // Equality covers columns, foreign keys and indexes together, so one changed nullability
        // flag or one missing index is enough to fail.
        if (!_infoRaces.equals(_existingRaces)) {
          // The failure message names the table and its entity class and prints the expected
          // layout next to the found one, which is the quickest way to see which column or index
          // differs.
          return RoomOpenDelegate.ValidationResult(false, """
              |races(mobile.racemaster.data.db.entity.RaceEntity).
              | Expected:
              |${_infoRaces}
              | Found:
              |${_existingRaces}
              """.trimMargin())
        }
        val _columnsHistoryLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryLines.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsHistoryLines.put("raceId", TableInfo.Column("raceId", "INTEGER", true, 0, null, 1))
        _columnsHistoryLines.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, 1))
        _columnsHistoryLines.put("action", TableInfo.Column("action", "TEXT", true, 0, null, 1))
        _columnsHistoryLines.put("bibNumber", TableInfo.Column("bibNumber", "INTEGER", false, 0, null, 1))
        _columnsHistoryLines.put("splitNumber", TableInfo.Column("splitNumber", "INTEGER", false, 0, null, 1))
        _columnsHistoryLines.put("lineNumber", TableInfo.Column("lineNumber", "INTEGER", true, 0, null, 1))
        _columnsHistoryLines.put("refLineNumber", TableInfo.Column("refLineNumber", "INTEGER", false, 0, null, 1))
        _columnsHistoryLines.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsHistoryLines.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, 1))
        _columnsHistoryLines.put("recordUuid", TableInfo.Column("recordUuid", "TEXT", true, 0, null, 1))
        _columnsHistoryLines.put("syncedAtMillis", TableInfo.Column("syncedAtMillis", "INTEGER", false, 0, null, 1))
        val _foreignKeysHistoryLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the delete action, the update action, then the
        // local and referenced columns. These must match the ON DELETE CASCADE and ON UPDATE NO
        // ACTION in the CREATE statement.
        _foreignKeysHistoryLines.add(TableInfo.ForeignKey("races", "CASCADE", "NO ACTION", listOf("raceId"), listOf("id")))
        val _indicesHistoryLines: MutableSet<TableInfo.Index> = mutableSetOf()
        // The false marks this index as non-unique, matching the plain CREATE INDEX above.
        _indicesHistoryLines.add(TableInfo.Index("index_history_lines_raceId", false, listOf("raceId"), listOf("ASC")))
        val _infoHistoryLines: TableInfo = TableInfo("history_lines", _columnsHistoryLines, _foreignKeysHistoryLines, _indicesHistoryLines)
        val _existingHistoryLines: TableInfo = TableInfo.read(connection, "history_lines")
        if (!_infoHistoryLines.equals(_existingHistoryLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |history_lines(mobile.racemaster.data.db.entity.HistoryLineEntity).
              | Expected:
              |${_infoHistoryLines}
              | Found:
              |${_existingHistoryLines}
              """.trimMargin())
        }
        val _columnsPulledRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPulledRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPulledRecords.put("recordUuid", TableInfo.Column("recordUuid", "TEXT", true, 0, null, 1))
        _columnsPulledRecords.put("sourceDeviceId", TableInfo.Column("sourceDeviceId", "TEXT", true, 0, null, 1))
        _columnsPulledRecords.put("sourceRaceLabel", TableInfo.Column("sourceRaceLabel", "TEXT", true, 0, null, 1))
        _columnsPulledRecords.put("lineNumber", TableInfo.Column("lineNumber", "INTEGER", true, 0, null, 1))
        _columnsPulledRecords.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, 1))
        _columnsPulledRecords.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, 1))
        _columnsPulledRecords.put("pulledAtMillis", TableInfo.Column("pulledAtMillis", "INTEGER", true, 0, null, 1))
        _columnsPulledRecords.put("syncedAtMillis", TableInfo.Column("syncedAtMillis", "INTEGER", false, 0, null, 1))
        _columnsPulledRecords.put("syncedTargetName", TableInfo.Column("syncedTargetName", "TEXT", false, 0, null, 1))
        _columnsPulledRecords.put("confirmationRelayedAtMillis", TableInfo.Column("confirmationRelayedAtMillis", "INTEGER", false, 0, null, 1))
        val _foreignKeysPulledRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPulledRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag must agree with the UNIQUE in CREATE UNIQUE INDEX. A non-unique index of
        // the same name would fail validation.
        _indicesPulledRecords.add(TableInfo.Index("index_pulled_records_recordUuid", true, listOf("recordUuid"), listOf("ASC")))
        _indicesPulledRecords.add(TableInfo.Index("index_pulled_records_sourceDeviceId_sourceRaceLabel", false, listOf("sourceDeviceId",
            "sourceRaceLabel"), listOf("ASC", "ASC")))
        val _infoPulledRecords: TableInfo = TableInfo("pulled_records", _columnsPulledRecords, _foreignKeysPulledRecords, _indicesPulledRecords)
        val _existingPulledRecords: TableInfo = TableInfo.read(connection, "pulled_records")
        if (!_infoPulledRecords.equals(_existingPulledRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pulled_records(mobile.racemaster.data.db.entity.PulledRecordEntity).
              | Expected:
              |${_infoPulledRecords}
              | Found:
              |${_existingPulledRecords}
              """.trimMargin())
        }
        val _columnsLineSyncs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLineSyncs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLineSyncs.put("raceId", TableInfo.Column("raceId", "INTEGER", true, 0, null, 1))
        _columnsLineSyncs.put("lineNumber", TableInfo.Column("lineNumber", "INTEGER", true, 0, null, 1))
        _columnsLineSyncs.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null, 1))
        _columnsLineSyncs.put("targetName", TableInfo.Column("targetName", "TEXT", true, 0, null, 1))
        _columnsLineSyncs.put("syncedAtMillis", TableInfo.Column("syncedAtMillis", "INTEGER", true, 0, null, 1))
        _columnsLineSyncs.put("isSink", TableInfo.Column("isSink", "INTEGER", true, 0, null, 1))
        val _foreignKeysLineSyncs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLineSyncs: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both column order and sort order count here, so listing raceId, lineNumber and targetId
        // in another order would not match the live index.
        _indicesLineSyncs.add(TableInfo.Index("index_line_syncs_raceId_lineNumber_targetId", true, listOf("raceId", "lineNumber",
            "targetId"), listOf("ASC", "ASC", "ASC")))
        val _infoLineSyncs: TableInfo = TableInfo("line_syncs", _columnsLineSyncs, _foreignKeysLineSyncs, _indicesLineSyncs)
        val _existingLineSyncs: TableInfo = TableInfo.read(connection, "line_syncs")
        if (!_infoLineSyncs.equals(_existingLineSyncs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |line_syncs(mobile.racemaster.data.db.entity.LineSyncEntity).
              | Expected:
              |${_infoLineSyncs}
              | Found:
              |${_existingLineSyncs}
              """.trimMargin())
        }
        val _columnsKnownDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A primary-key position of 1 on a TEXT column matches PRIMARY KEY(deviceId). In this
        // schema, only the ids are INTEGER keys.
        _columnsKnownDevices.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null, 1))
        _columnsKnownDevices.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, 1))
        _columnsKnownDevices.put("lastSeenAtMillis", TableInfo.Column("lastSeenAtMillis", "INTEGER", true, 0, null, 1))
        val _foreignKeysKnownDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKnownDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKnownDevices: TableInfo = TableInfo("known_devices", _columnsKnownDevices, _foreignKeysKnownDevices, _indicesKnownDevices)
        val _existingKnownDevices: TableInfo = TableInfo.read(connection, "known_devices")
        if (!_infoKnownDevices.equals(_existingKnownDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |known_devices(mobile.racemaster.data.db.entity.KnownDeviceEntity).
              | Expected:
              |${_infoKnownDevices}
              | Found:
              |${_existingKnownDevices}
              """.trimMargin())
        }
        // Reached only when all five tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables that change observers can watch. The shadow-table and view maps are empty
   * because the schema has no FTS tables or views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "races", "history_lines", "pulled_records", "line_syncs", "known_devices")
  }

  public override fun clearAllTables() {
    // The true argument reports that the schema has foreign keys, since history_lines references
    // races. Rows are deleted from every listed table, but the tables themselves remain.
    super.performClear(true, "races", "history_lines", "pulled_records", "line_syncs", "known_devices")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so the library can
   * check that they were supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RaceDao::class, RaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HistoryLineDao::class, HistoryLineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PulledRecordDao::class, PulledRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LineSyncDao::class, LineSyncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KnownDeviceDao::class, KnownDeviceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this always returns an empty set.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations come from this class and schema upgrades
   * depend on migrations supplied when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built DAO described at the fields above.
   */
  public override fun raceDao(): RaceDao = _raceDao.value

  public override fun historyLineDao(): HistoryLineDao = _historyLineDao.value

  public override fun pulledRecordDao(): PulledRecordDao = _pulledRecordDao.value

  public override fun lineSyncDao(): LineSyncDao = _lineSyncDao.value

  public override fun knownDeviceDao(): KnownDeviceDao = _knownDeviceDao.value
}
