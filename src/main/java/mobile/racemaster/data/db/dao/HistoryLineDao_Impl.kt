/*
 * Maps rows of the history_lines table of a SQLite database to HistoryLineEntity objects through
 * Room's statement-level API. It gives HistoryLineDao one insert, several one-shot reads, reactive
 * Flow queries and a bulk sync-stamp update. Each method prepares its SQL on a connection supplied
 * by performSuspending or createFlow, binds arguments by 1-based position, reads rows with step
 * and closes the statement in a finally block. The mode and action columns pass through one shared
 * Converters instance in both directions. Writes run in a transaction, and every Flow query
 * watches history_lines, so it is re-run after insert or markSynced change that table.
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
import mobile.racemaster.data.db.Converters
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode

/**
 * Implements HistoryLineDao over the RoomDatabase passed to the constructor. State shared across
 * calls is only the database, the converter and the insert adapter, all set once at construction.
 * Per-call statements are local and are closed before each method returns.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class HistoryLineDao_Impl(
  __db: RoomDatabase,
) : HistoryLineDao {
  /**
   * Database through which every query and write runs; assigned in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Turns HistoryMode and HistoryAction into the text stored in the mode and action columns and
   * back. Binding and reading use this same instance, so text written by insert is parsed by the
   * matching to-function in the read methods.
   */
  private val __converters: Converters = Converters()

  /**
   * Holds the INSERT text and the binding of one HistoryLineEntity into it; built once in init and
   * reused by every insert call.
   */
  private val __insertAdapterOfHistoryLineEntity: EntityInsertAdapter<HistoryLineEntity>
  /**
   * __converters is already set by its initializer when this block runs, and the adapter reads it
   * only later, when bind is called.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryLineEntity = object : EntityInsertAdapter<HistoryLineEntity>() {
      // INSERT OR ABORT makes a constraint violation abort the statement with an error instead of
      // replacing or skipping the row. nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a
      // fresh row id; any other id is stored as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `history_lines` (`id`,`raceId`,`mode`,`action`,`bibNumber`,`splitNumber`,`lineNumber`,`refLineNumber`,`note`,`timestampMillis`,`recordUuid`,`syncedAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Each property is bound to the placeholder at the same 1-based position as its column in
      // createQuery. Changing the column list or these calls without the other would put values in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: HistoryLineEntity) {
        // An entity with id 0 is bound as 0, and nullif makes it NULL; insertAndReturnId then
        // reports the id SQLite picked.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        // mode and action are non-null and are always stored as converter text, never as NULL.
        val _tmp: String = __converters.fromHistoryMode(entity.mode)
        statement.bindText(3, _tmp)
        val _tmp_1: String = __converters.fromHistoryAction(entity.action)
        statement.bindText(4, _tmp_1)
        // Absent optional values are bound with bindNull, so the column holds SQL NULL rather than
        // a sentinel number. Present Int values are widened to Long for bindLong.
        val _tmpBibNumber: Int? = entity.bibNumber
        if (_tmpBibNumber == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpBibNumber.toLong())
        }
        val _tmpSplitNumber: Int? = entity.splitNumber
        if (_tmpSplitNumber == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSplitNumber.toLong())
        }
        // lineNumber is required; the segment and since-line queries filter on it, and the Flow
        // reads sort by it.
        statement.bindLong(7, entity.lineNumber)
        val _tmpRefLineNumber: Long? = entity.refLineNumber
        if (_tmpRefLineNumber == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRefLineNumber)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpNote)
        }
        // timestampMillis is what observeLastActivityAtMillis takes the maximum of.
        statement.bindLong(10, entity.timestampMillis)
        // recordUuid is the value that markSynced and getLineNumbersForUuids match rows on.
        statement.bindText(11, entity.recordUuid)
        // A NULL here marks the row as unsynced. The unsynced counts test for exactly this, and
        // markSynced later replaces it with a time.
        val _tmpSyncedAtMillis: Long? = entity.syncedAtMillis
        if (_tmpSyncedAtMillis == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpSyncedAtMillis)
        }
      }
    }
  }

  /**
   * Runs as a write (isReadOnly false) inside a transaction and returns the row id that was
   * stored. A constraint failure comes out as an exception, not as a return value.
   */
  public override suspend fun insert(entry: HistoryLineEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfHistoryLineEntity.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * Emits all lines of one race across every mode, highest lineNumber first. It emits again
   * whenever history_lines changes, running the block with a fresh statement each time.
   */
  public override fun observeAllForRace(raceId: Long): Flow<List<HistoryLineEntity>> {
    val _sql: String = "SELECT * FROM history_lines WHERE raceId = ? ORDER BY lineNumber DESC"
    // The false argument means the block is not wrapped in a transaction. The table array names
    // what the Flow watches for invalidation.
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // raceId is the only placeholder.
        _stmt.bindLong(_argIndex, raceId)
        // Columns are looked up by name, so the order in which SELECT * returns them does not
        // matter. A column missing from the result throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        // A race with no lines yields an empty list, not null.
        val _result: MutableList<HistoryLineEntity> = mutableListOf()
        // step returns true while a row is available, so the loop converts each result row once
        // and stops after the last.
        while (_stmt.step()) {
          val _item: HistoryLineEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp: String
          // The stored text goes straight to the converter; what happens with text that matches no
          // enum value is decided by Converters.
          _tmp = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp)
          val _tmpAction: HistoryAction
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_1)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            // Integer columns come back as Long and are narrowed with toInt, which keeps only the
            // low 32 bits.
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          // Arguments follow the entity constructor's parameter order. They are positional, so a
          // change to that constructor must be reflected here.
          _item = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or converter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of the current-segment query: it emits the lines of one race and mode that come
   * after its latest resetAction line, and it re-emits on each table change.
   */
  public override fun observeCurrentSegment(
    raceId: Long,
    mode: HistoryMode,
    resetAction: HistoryAction,
  ): Flow<List<HistoryLineEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM history_lines WHERE raceId = ? AND mode = ? AND lineNumber >
        |            (SELECT COALESCE(MAX(lineNumber), 0) FROM history_lines
        |                WHERE raceId = ? AND mode = ? AND action = ?)
        |        ORDER BY lineNumber DESC
        |        
        """.trimMargin()
    // trimMargin strips each line up to its leading '|', leaving a blank first line and
    // indentation that SQLite ignores as whitespace.
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // raceId and mode each appear twice in the SQL, once in the outer query and once in the
        // subquery. They fill placeholders 1 and 3 and placeholders 2 and 4, and resetAction takes
        // 5.
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        // mode is converted once per placeholder with the same converter, so both get equal text
        // and the subquery filters on the same mode as the outer query.
        val _tmp: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 4
        val _tmp_1: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 5
        val _tmp_2: String = __converters.fromHistoryAction(resetAction)
        _stmt.bindText(_argIndex, _tmp_2)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _result: MutableList<HistoryLineEntity> = mutableListOf()
        // Rows arrive highest lineNumber first, so index 0 of each emitted list is the latest line
        // of the segment.
        while (_stmt.step()) {
          val _item: HistoryLineEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp_3)
          val _tmpAction: HistoryAction
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_4)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          _item = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeCurrentSegment with identical SQL and bindings. It returns the segment
   * as it stands at the call and does not follow later changes.
   */
  public override suspend fun getCurrentSegmentSnapshot(
    raceId: Long,
    mode: HistoryMode,
    resetAction: HistoryAction,
  ): List<HistoryLineEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM history_lines WHERE raceId = ? AND mode = ? AND lineNumber >
        |            (SELECT COALESCE(MAX(lineNumber), 0) FROM history_lines
        |                WHERE raceId = ? AND mode = ? AND action = ?)
        |        ORDER BY lineNumber DESC
        |        
        """.trimMargin()
    // Read-only (true) and without a transaction (false), the same flags every one-shot read here
    // uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        val _tmp: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 4
        val _tmp_1: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 5
        val _tmp_2: String = __converters.fromHistoryAction(resetAction)
        _stmt.bindText(_argIndex, _tmp_2)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _result: MutableList<HistoryLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryLineEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp_3)
          val _tmpAction: HistoryAction
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_4)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          _item = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with this id, or null if there is none.
   */
  public override suspend fun getById(id: Long): HistoryLineEntity? {
    val _sql: String = "SELECT * FROM history_lines WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _result: HistoryLineEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp)
          val _tmpAction: HistoryAction
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_1)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          _result = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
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
   * Looks up a line by race and line number in any mode, because mode is not part of the filter.
   */
  public override suspend fun getByLineNumber(raceId: Long, lineNumber: Long): HistoryLineEntity?
      {
    val _sql: String = "SELECT * FROM history_lines WHERE raceId = ? AND lineNumber = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, lineNumber)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _result: HistoryLineEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp)
          val _tmpAction: HistoryAction
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_1)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          _result = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSinceLineNumber(raceId: Long, sinceLineNumber: Long):
      List<HistoryLineEntity> {
    // Ascending order, unlike the descending Flow queries, so the list runs from the oldest new
    // line to the newest.
    val _sql: String = "SELECT * FROM history_lines WHERE raceId = ? AND lineNumber > ? ORDER BY lineNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceLineNumber)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBibNumber: Int = getColumnIndexOrThrow(_stmt, "bibNumber")
        val _columnIndexOfSplitNumber: Int = getColumnIndexOrThrow(_stmt, "splitNumber")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfRefLineNumber: Int = getColumnIndexOrThrow(_stmt, "refLineNumber")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfRecordUuid: Int = getColumnIndexOrThrow(_stmt, "recordUuid")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _result: MutableList<HistoryLineEntity> = mutableListOf()
        // Each matching row adds one entity; an empty range gives an empty list.
        while (_stmt.step()) {
          val _item: HistoryLineEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpMode: HistoryMode
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toHistoryMode(_tmp)
          val _tmpAction: HistoryAction
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAction)
          _tmpAction = __converters.toHistoryAction(_tmp_1)
          val _tmpBibNumber: Int?
          if (_stmt.isNull(_columnIndexOfBibNumber)) {
            _tmpBibNumber = null
          } else {
            _tmpBibNumber = _stmt.getLong(_columnIndexOfBibNumber).toInt()
          }
          val _tmpSplitNumber: Int?
          if (_stmt.isNull(_columnIndexOfSplitNumber)) {
            _tmpSplitNumber = null
          } else {
            _tmpSplitNumber = _stmt.getLong(_columnIndexOfSplitNumber).toInt()
          }
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpRefLineNumber: Long?
          if (_stmt.isNull(_columnIndexOfRefLineNumber)) {
            _tmpRefLineNumber = null
          } else {
            _tmpRefLineNumber = _stmt.getLong(_columnIndexOfRefLineNumber)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpRecordUuid: String
          _tmpRecordUuid = _stmt.getText(_columnIndexOfRecordUuid)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          _item = HistoryLineEntity(_tmpId,_tmpRaceId,_tmpMode,_tmpAction,_tmpBibNumber,_tmpSplitNumber,_tmpLineNumber,_tmpRefLineNumber,_tmpNote,_tmpTimestampMillis,_tmpRecordUuid,_tmpSyncedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the lines of one race and mode whose syncedAtMillis is NULL and re-emits after each
   * table change. markSynced lowers the count, and inserting a line with no sync time raises it.
   */
  public override fun observeUnsyncedCountForRace(raceId: Long, mode: HistoryMode): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM history_lines WHERE raceId = ? AND mode = ? AND syncedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        val _tmp: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp)
        val _result: Int
        // COUNT(*) always produces exactly one row, 0 when nothing matches. The else branch only
        // covers a statement that yields no row.
        if (_stmt.step()) {
          val _tmp_1: Int
          // The count is read from column 0 as Long and narrowed to Int.
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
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
   * Emits the newest sync time for a race and mode, or null.
   */
  public override fun observeLastSyncedAtMillis(raceId: Long, mode: HistoryMode): Flow<Long?> {
    val _sql: String =
        "SELECT MAX(syncedAtMillis) FROM history_lines WHERE raceId = ? AND mode = ?"
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _argIndex = 2
        val _tmp: String = __converters.fromHistoryMode(mode)
        _stmt.bindText(_argIndex, _tmp)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = _tmp_1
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
   * The unsynced count over the whole table, with no race or mode filter, so it sums unsynced
   * lines of every race and mode.
   */
  public override fun observeUnsyncedCountAcrossAllRaces(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM history_lines WHERE syncedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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
   * Newest sync time anywhere in the table; null until at least one row has been stamped by
   * markSynced.
   */
  public override fun observeLastSyncedAtMillisAcrossAllRaces(): Flow<Long?> {
    val _sql: String = "SELECT MAX(syncedAtMillis) FROM history_lines"
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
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
   * Latest timestampMillis of a race across all modes; null when the race has no lines. This
   * compares timestamps, not line numbers, so it can differ from the highest-numbered line.
   */
  public override fun observeLastActivityAtMillis(raceId: Long): Flow<Long?> {
    val _sql: String = "SELECT MAX(timestampMillis) FROM history_lines WHERE raceId = ?"
    return createFlow(__db, false, arrayOf("history_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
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
   * Looks up line numbers for record UUIDs. The SQL is built before a connection is taken, because
   * the number of placeholders depends on the list size.
   */
  public override suspend fun getLineNumbersForUuids(recordUuids: List<String>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT lineNumber FROM history_lines WHERE recordUuid IN (")
    val _inputSize: Int = recordUuids.size
    // appendPlaceholders writes one comma-separated ? per element; for example, three UUIDs give
    // IN (?,?,?). The list length is therefore bounded by SQLite's limit on host parameters.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // UUIDs are bound in list order from placeholder 1, one per placeholder written above.
        for (_item in recordUuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The result has one number per matching row, not per input. A UUID with no row adds
        // nothing, and a UUID repeated in the input matches its rows only once. With no ORDER BY,
        // the order need not follow the input list.
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps every row whose recordUuid is in the list with syncedAtMillis inside a write
   * transaction. The unsynced-count and last-synced Flows then re-emit.
   */
  public override suspend fun markSynced(recordUuids: List<String>, syncedAtMillis: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE history_lines SET syncedAtMillis = ")
    // The time placeholder comes before the IN list, so it is bound at index 1 and the UUIDs start
    // at 2. Example: two UUIDs produce SET syncedAtMillis = ? WHERE recordUuid IN (?,?), with
    // indices 1, 2 and 3.
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE recordUuid IN (")
    val _inputSize: Int = recordUuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // isReadOnly false and inTransaction true, the same flags insert uses for its write.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, syncedAtMillis)
        _argIndex = 2
        for (_item in recordUuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step executes the UPDATE, and its Boolean result is not used. Rows already stamped
        // get the new time, and UUIDs with no row change nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list, so the database supplies no converter instances
   * to this class; it builds its own Converters in the __converters initializer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
