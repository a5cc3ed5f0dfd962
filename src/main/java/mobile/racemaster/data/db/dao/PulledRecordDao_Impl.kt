/*
 * Keeps a local table of records pulled from source devices, each tagged with a race label and
 * device id, and tracks every record through three stages: pulled (syncedAtMillis null), synced to
 * a target (syncedAtMillis set) and confirmation relayed (confirmationRelayedAtMillis set).
 * Records enter through insertAll. markSynced and markConfirmationRelayed move them forward by
 * recordUuid, and deleteForSource drops a whole source. The suspend reads return one snapshot. The
 * Flow-returning reads run their query again each time pulled_records changes, so counts,
 * summaries and last-activity times follow every insert, update and delete made through the same
 * RoomDatabase.
 */
package mobile.racemaster.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.PulledRecordEntity

/**
 * Implements PulledRecordDao against one RoomDatabase. Each suspend method opens a statement,
 * binds its arguments by position, walks the rows and closes the statement in a finally block.
 * Each observe method hands that same work to createFlow so it runs again when the table changes.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PulledRecordDao_Impl(
  __db: RoomDatabase,
) : PulledRecordDao {
  /**
   * The database that every query and flow in this class runs against. It is set once in init and
   * then only read.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertAll call. It holds the insert SQL and how each
   * entity field maps to a parameter position.
   */
  private val __insertAdapterOfPulledRecordEntity: EntityInsertAdapter<PulledRecordEntity>

  /**
   * Both fields are assigned here, before any method can run, so every method sees a non-null
   * database and adapter.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPulledRecordEntity = object : EntityInsertAdapter<PulledRecordEntity>() {
      // nullif(?, 0) sends an id of 0 as NULL, so a new entity with id 0 lets the database pick
      // the key instead of storing 0. OR IGNORE skips, without error, any row that would break a
      // table constraint, and the rest of the batch is still inserted.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `pulled_records` (`id`,`recordUuid`,`sourceDeviceId`,`sourceRaceLabel`,`lineNumber`,`deviceName`,`payloadJson`,`pulledAtMillis`,`syncedAtMillis`,`syncedTargetName`,`confirmationRelayedAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 11 must follow the column order in the INSERT text above. Adding, removing
      // or reordering a column needs both places changed together, or values land in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: PulledRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.recordUuid)
        statement.bindText(3, entity.sourceDeviceId)
        statement.bindText(4, entity.sourceRaceLabel)
        statement.bindLong(5, entity.lineNumber)
        statement.bindText(6, entity.deviceName)
        statement.bindText(7, entity.payloadJson)
        statement.bindLong(8, entity.pulledAtMillis)
        // The three trailing fields are nullable and are bound as SQL NULL when absent. That is
        // what keeps a freshly pulled record visible to getUnsynced, which filters on
        // syncedAtMillis IS NULL.
        val _tmpSyncedAtMillis: Long? = entity.syncedAtMillis
        if (_tmpSyncedAtMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSyncedAtMillis)
        }
        val _tmpSyncedTargetName: String? = entity.syncedTargetName
        if (_tmpSyncedTargetName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSyncedTargetName)
        }
        val _tmpConfirmationRelayedAtMillis: Long? = entity.confirmationRelayedAtMillis
        if (_tmpConfirmationRelayedAtMillis == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpConfirmationRelayedAtMillis)
        }
      }
    }
  }

  /**
   * Writes the whole list in one write transaction, so a failure part way rolls back every row of
   * the batch. Rows skipped by OR IGNORE do not fail the batch. An empty list writes nothing.
   */
  public override suspend fun insertAll(records: List<PulledRecordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPulledRecordEntity.insert(_connection, records)
  }

  /**
   * Emits one summary per (sourceRaceLabel, sourceDeviceId) pair, newest pull first. Each summary
   * holds the latest pull time, the highest line number and the device name from that pair's most
   * recent pull.
   */
  public override fun observeSourceSummaries(): Flow<List<PulledSourceSummary>> {
    // The correlated subquery picks the deviceName of the newest row in the same group. Example:
    // rows for one pair pulled at 100 as "A" and at 200 as "B" give deviceName "B",
    // lastPulledAtMillis 200, and lastLineNumber as the larger lineNumber of the two, whichever
    // row it came from.
    val _sql: String = """
        SELECT sourceRaceLabel,
               sourceDeviceId,
               MAX(pulledAtMillis) AS lastPulledAtMillis,
               MAX(lineNumber) AS lastLineNumber,
               (SELECT deviceName FROM pulled_records p2
                WHERE p2.sourceRaceLabel = p.sourceRaceLabel AND p2.sourceDeviceId = p.sourceDeviceId
                ORDER BY p2.pulledAtMillis DESC LIMIT 1) AS deviceName
        FROM pulled_records p
        GROUP BY sourceRaceLabel, sourceDeviceId
        ORDER BY lastPulledAtMillis DESC
        """
    // The block runs once at collection and again whenever pulled_records is written. Each run
    // emits a fresh list. No transaction is used.
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed positions are used here because the SELECT lists its five columns explicitly.
        // Reordering the select list means changing these indexes too.
        val _columnIndexOfSourceRaceLabel: Int = 0
        val _columnIndexOfSourceDeviceId: Int = 1
        val _columnIndexOfLastPulledAtMillis: Int = 2
        val _columnIndexOfLastLineNumber: Int = 3
        val _columnIndexOfDeviceName: Int = 4
        val _result: MutableList<PulledSourceSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: PulledSourceSummary
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpLastPulledAtMillis: Long
          _tmpLastPulledAtMillis = _stmt.getLong(_columnIndexOfLastPulledAtMillis)
          val _tmpLastLineNumber: Long
          _tmpLastLineNumber = _stmt.getLong(_columnIndexOfLastLineNumber)
          val _tmpDeviceName: String
          // Read as non-null text. The subquery always finds a row, because the group it belongs
          // to has at least one row.
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          _item =
              PulledSourceSummary(_tmpSourceRaceLabel,_tmpSourceDeviceId,_tmpDeviceName,_tmpLastPulledAtMillis,_tmpLastLineNumber)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every record of one source in ascending lineNumber order and emits again after any
   * change to the table. The parameters come label first, then device id, which is the reverse of
   * getRecordsSince. Passing them swapped matches no rows.
   */
  public override fun observeForSource(sourceRaceLabel: String, sourceDeviceId: String):
      Flow<List<PulledRecordEntity>> {
    val _sql: String = "SELECT * FROM pulled_records WHERE sourceRaceLabel = ? AND sourceDeviceId = ? ORDER BY lineNumber"
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceRaceLabel)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceDeviceId)
        // Columns are found by name because the query uses SELECT *. A missing column throws
        // instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceRaceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceRaceLabel")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPulledAtMillis: Int = getColumnIndexOrThrow(_stmt, "pulledAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfSyncedTargetName: Int = getColumnIndexOrThrow(_stmt, "syncedTargetName")
        val _columnIndexOfConfirmationRelayedAtMillis: Int =
            getColumnIndexOrThrow(_stmt, "confirmationRelayedAtMillis")
        val _result: MutableList<PulledRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PulledRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPulledAtMillis: Long
          _tmpPulledAtMillis = _stmt.getLong(_columnIndexOfPulledAtMillis)
          // Nullable columns are checked with isNull before reading, so a stored NULL comes back
          // as null and not as a number.
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpSyncedTargetName: String?
          if (_stmt.isNull(_columnIndexOfSyncedTargetName)) {
            _tmpSyncedTargetName = null
          } else {
            _tmpSyncedTargetName = _stmt.getText(_columnIndexOfSyncedTargetName)
          }
          val _tmpConfirmationRelayedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConfirmationRelayedAtMillis)) {
            _tmpConfirmationRelayedAtMillis = null
          } else {
            _tmpConfirmationRelayedAtMillis = _stmt.getLong(_columnIndexOfConfirmationRelayedAtMillis)
          }
          // The constructor arguments follow the entity's field order, which is the same order as
          // the insert columns.
          _item =
              PulledRecordEntity(_tmpId,_tmpRecordUuid,_tmpSourceDeviceId,_tmpSourceRaceLabel,_tmpLineNumber,_tmpDeviceName,_tmpPayloadJson,_tmpPulledAtMillis,_tmpSyncedAtMillis,_tmpSyncedTargetName,_tmpConfirmationRelayedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordsSince(
    sourceDeviceId: String,
    sourceRaceLabel: String,
    sinceLineNumber: Long,
  ): List<PulledRecordEntity> {
    val _sql: String = "SELECT * FROM pulled_records WHERE sourceDeviceId = ? AND sourceRaceLabel = ? AND lineNumber > ? ORDER BY lineNumber"
    // Runs read-only and outside a transaction. The list is a snapshot that later writes do not
    // change.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceRaceLabel)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sinceLineNumber)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceRaceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceRaceLabel")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPulledAtMillis: Int = getColumnIndexOrThrow(_stmt, "pulledAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfSyncedTargetName: Int = getColumnIndexOrThrow(_stmt, "syncedTargetName")
        val _columnIndexOfConfirmationRelayedAtMillis: Int =
            getColumnIndexOrThrow(_stmt, "confirmationRelayedAtMillis")
        val _result: MutableList<PulledRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PulledRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPulledAtMillis: Long
          _tmpPulledAtMillis = _stmt.getLong(_columnIndexOfPulledAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpSyncedTargetName: String?
          if (_stmt.isNull(_columnIndexOfSyncedTargetName)) {
            _tmpSyncedTargetName = null
          } else {
            _tmpSyncedTargetName = _stmt.getText(_columnIndexOfSyncedTargetName)
          }
          val _tmpConfirmationRelayedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConfirmationRelayedAtMillis)) {
            _tmpConfirmationRelayedAtMillis = null
          } else {
            _tmpConfirmationRelayedAtMillis = _stmt.getLong(_columnIndexOfConfirmationRelayedAtMillis)
          }
          _item =
              PulledRecordEntity(_tmpId,_tmpRecordUuid,_tmpSourceDeviceId,_tmpSourceRaceLabel,_tmpLineNumber,_tmpDeviceName,_tmpPayloadJson,_tmpPulledAtMillis,_tmpSyncedAtMillis,_tmpSyncedTargetName,_tmpConfirmationRelayedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record that has not yet been marked by markSynced, oldest pull first, across all
   * sources. Records leave this list once markSynced sets their syncedAtMillis.
   */
  public override suspend fun getUnsynced(): List<PulledRecordEntity> {
    val _sql: String = "SELECT * FROM pulled_records WHERE syncedAtMillis IS NULL ORDER BY pulledAtMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceRaceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceRaceLabel")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPulledAtMillis: Int = getColumnIndexOrThrow(_stmt, "pulledAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfSyncedTargetName: Int = getColumnIndexOrThrow(_stmt, "syncedTargetName")
        val _columnIndexOfConfirmationRelayedAtMillis: Int =
            getColumnIndexOrThrow(_stmt, "confirmationRelayedAtMillis")
        val _result: MutableList<PulledRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PulledRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPulledAtMillis: Long
          _tmpPulledAtMillis = _stmt.getLong(_columnIndexOfPulledAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpSyncedTargetName: String?
          if (_stmt.isNull(_columnIndexOfSyncedTargetName)) {
            _tmpSyncedTargetName = null
          } else {
            _tmpSyncedTargetName = _stmt.getText(_columnIndexOfSyncedTargetName)
          }
          val _tmpConfirmationRelayedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConfirmationRelayedAtMillis)) {
            _tmpConfirmationRelayedAtMillis = null
          } else {
            _tmpConfirmationRelayedAtMillis = _stmt.getLong(_columnIndexOfConfirmationRelayedAtMillis)
          }
          _item =
              PulledRecordEntity(_tmpId,_tmpRecordUuid,_tmpSourceDeviceId,_tmpSourceRaceLabel,_tmpLineNumber,_tmpDeviceName,_tmpPayloadJson,_tmpPulledAtMillis,_tmpSyncedAtMillis,_tmpSyncedTargetName,_tmpConfirmationRelayedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the whole table as one snapshot, ordered by pull time. The order of rows that share a
   * pulledAtMillis value is not fixed by the query.
   */
  public override suspend fun getAll(): List<PulledRecordEntity> {
    val _sql: String = "SELECT * FROM pulled_records ORDER BY pulledAtMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceRaceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceRaceLabel")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPulledAtMillis: Int = getColumnIndexOrThrow(_stmt, "pulledAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfSyncedTargetName: Int = getColumnIndexOrThrow(_stmt, "syncedTargetName")
        val _columnIndexOfConfirmationRelayedAtMillis: Int =
            getColumnIndexOrThrow(_stmt, "confirmationRelayedAtMillis")
        val _result: MutableList<PulledRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PulledRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPulledAtMillis: Long
          _tmpPulledAtMillis = _stmt.getLong(_columnIndexOfPulledAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpSyncedTargetName: String?
          if (_stmt.isNull(_columnIndexOfSyncedTargetName)) {
            _tmpSyncedTargetName = null
          } else {
            _tmpSyncedTargetName = _stmt.getText(_columnIndexOfSyncedTargetName)
          }
          val _tmpConfirmationRelayedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConfirmationRelayedAtMillis)) {
            _tmpConfirmationRelayedAtMillis = null
          } else {
            _tmpConfirmationRelayedAtMillis = _stmt.getLong(_columnIndexOfConfirmationRelayedAtMillis)
          }
          _item =
              PulledRecordEntity(_tmpId,_tmpRecordUuid,_tmpSourceDeviceId,_tmpSourceRaceLabel,_tmpLineNumber,_tmpDeviceName,_tmpPayloadJson,_tmpPulledAtMillis,_tmpSyncedAtMillis,_tmpSyncedTargetName,_tmpConfirmationRelayedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of records still awaiting markSynced and emits again after each table change,
   * so it drops as markSynced runs and rises as insertAll adds rows.
   */
  public override fun observeUnsyncedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pulled_records WHERE syncedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) with no GROUP BY returns one row even for an empty table, so 0 normally comes
        // from that row. The else branch only covers a query that yields no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer. It is narrowed to Int here to match the
          // Flow type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the most recent syncedAtMillis across all records. It emits null when the table is empty
   * or when no record has been synced yet, because MAX ignores NULLs and returns NULL when nothing
   * is left.
   */
  public override fun observeLastSyncedAtMillis(): Flow<Long?> {
    val _sql: String = "SELECT MAX(syncedAtMillis) FROM pulled_records"
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest pulledAtMillis in the table, or null when the table is empty. Example: rows
   * pulled at 100 and 250 give 250, and deleting both turns the next emission to null.
   */
  public override fun observeLastPulledAtMillis(): Flow<Long?> {
    val _sql: String = "SELECT MAX(pulledAtMillis) FROM pulled_records"
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Highest lineNumber stored for one source, or null if that source has no rows. A null result is
   * different from 0, so callers can tell whether anything was pulled at all.
   */
  public override suspend fun getLastPulledLineNumber(sourceDeviceId: String, sourceRaceLabel: String): Long? {
    val _sql: String = "SELECT MAX(lineNumber) FROM pulled_records WHERE sourceDeviceId = ? AND sourceRaceLabel = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceRaceLabel)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the recordUuids of one source that have been synced but whose confirmation has not yet
   * been relayed. A uuid appears here after markSynced and disappears after
   * markConfirmationRelayed. No order is requested, so the list order is whatever the database
   * returns.
   */
  public override suspend fun getUnrelayedSinkConfirmedRecordUuidsForSource(
    sourceDeviceId: String,
    sourceRaceLabel: String,
  ): List<String> {
    val _sql: String = "SELECT recordUuid FROM pulled_records WHERE sourceDeviceId = ? AND sourceRaceLabel = ? AND syncedAtMillis IS NOT NULL AND confirmationRelayedAtMillis IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceRaceLabel)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one entry per race label with the newest pull time across all its devices. Because the
   * query has no ORDER BY, the order of entries is not fixed.
   */
  public override fun observeLastTouchedByRaceLabel(): Flow<List<RaceLabelActivity>> {
    // Groups only by sourceRaceLabel, so rows from different devices under the same label merge
    // into one entry. Every group has at least one row, so lastTouchedAtMillis is never null.
    val _sql: String = "SELECT sourceRaceLabel, MAX(pulledAtMillis) AS lastTouchedAtMillis FROM pulled_records GROUP BY sourceRaceLabel"
    return createFlow(__db, false, arrayOf("pulled_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceRaceLabel: Int = 0
        val _columnIndexOfLastTouchedAtMillis: Int = 1
        val _result: MutableList<RaceLabelActivity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RaceLabelActivity
          val _tmpSourceRaceLabel: String
          _tmpSourceRaceLabel = _stmt.getText(_columnIndexOfSourceRaceLabel)
          val _tmpLastTouchedAtMillis: Long
          _tmpLastTouchedAtMillis = _stmt.getLong(_columnIndexOfLastTouchedAtMillis)
          _item = RaceLabelActivity(_tmpSourceRaceLabel,_tmpLastTouchedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps every record whose uuid is in recordUuids with the sync time and target name in one
   * statement. Records moved this way leave getUnsynced and start showing up in
   * getUnrelayedSinkConfirmedRecordUuidsForSource. Uuids that match no row are ignored.
   */
  public override suspend fun markSynced(
    recordUuids: List<String>,
    syncedAtMillis: Long,
    targetName: String?,
  ): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pulled_records SET syncedAtMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", syncedTargetName = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE recordUuid IN (")
    val _inputSize: Int = recordUuids.size
    // Adds one "?" per uuid, separated by commas. Example: three uuids give "IN (?,?,?)", which
    // with the two leading parameters makes five bound values. An empty list gives "IN ()", which
    // SQLite accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL text is built outside the database call because its placeholder count depends on the
    // list size. The UPDATE itself runs inside a write transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, syncedAtMillis)
        _argIndex = 2
        // A null targetName stores SQL NULL in syncedTargetName, while syncedAtMillis is still
        // set, so the record still counts as synced.
        if (targetName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, targetName)
        }
        _argIndex = 3
        // Uuids are bound from position 3 onward because positions 1 and 2 hold the time and the
        // target name. The order follows recordUuids, and any order matches the same rows.
        for (_item: String in recordUuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE. No rows come back and the changed-row count is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets confirmationRelayedAtMillis on every listed uuid, which takes those records out of
   * getUnrelayedSinkConfirmedRecordUuidsForSource. It does not check syncedAtMillis, so unsynced
   * uuids passed here are stamped as well.
   */
  public override suspend fun markConfirmationRelayed(recordUuids: List<String>,
      relayedAtMillis: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pulled_records SET confirmationRelayedAtMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE recordUuid IN (")
    val _inputSize: Int = recordUuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, relayedAtMillis)
        _argIndex = 2
        // Position 1 holds relayedAtMillis, so the uuids fill positions 2 up to list size plus 1.
        for (_item: String in recordUuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every record of one (label, device) pair in a write transaction, whatever its sync or
   * relay state. Active flows then emit again without that source. Parameters come label first,
   * then device id, the same order as observeForSource.
   */
  public override suspend fun deleteForSource(sourceRaceLabel: String, sourceDeviceId: String): Unit {
    val _sql: String = "DELETE FROM pulled_records WHERE sourceRaceLabel = ? AND sourceDeviceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceRaceLabel)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceDeviceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to Long or String through the statement's own
     * getters and binders, so this DAO needs no type converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
