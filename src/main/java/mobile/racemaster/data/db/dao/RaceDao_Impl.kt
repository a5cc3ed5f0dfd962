/*
 * Implements RaceDao over a Room RoomDatabase, turning rows of the races table into RaceEntity
 * objects and back. New rows go through one shared insert adapter. One-shot reads run through
 * performSuspending. Observed reads are built with createFlow, which re-runs the query whenever
 * the races table changes. The remaining methods are single UPDATE or DELETE statements that
 * change per-mode counters, start and stop timestamps, the line number or the descriptive details
 * of one race chosen by id. Each statement is prepared, bound by position, stepped and closed in a
 * finally block. The three row readers and the insert column list must stay in step with
 * RaceEntity's constructor.
 */
package mobile.racemaster.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.RaceEntity

/**
 * The suppressions silence unchecked-cast warnings and the warnings for the underscore-prefixed
 * local names used throughout. The class keeps no mutable state of its own. Every method works on
 * the RoomDatabase passed to the constructor, so one instance can serve concurrent callers as far
 * as Room's connection handling allows.
 */
@Suppress("unchecked_cast", "LocalVariableName")
public class RaceDao_Impl(
  private val __db: RoomDatabase,
) : RaceDao {
  /**
   * Built once per DAO instance and reused by insert. It pairs the INSERT text from createQuery
   * with bind, which copies one RaceEntity into the statement's 21 placeholders.
   */
  private val __insertAdapterOfRaceEntity: EntityInsertAdapter<RaceEntity> = object :
      EntityInsertAdapter<RaceEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the row id itself. For example, id
    // 0 is stored under a fresh id such as 7, while id 5 is stored as 5. OR ABORT makes a
    // constraint violation, such as reusing an existing id, fail the statement and throw rather
    // than replace or skip the row. Column order here fixes the placeholder numbers used in bind.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `races` (`id`,`name`,`course`,`location`,`label`,`createdAtMillis`,`timeModeNextSplit`,`bibsModeNextSplit`,`nextLineNumber`,`timeModeStartedAtMillis`,`timeModeStoppedAtMillis`,`bibsRangeStart`,`bibsRangeCount`,`bibsModeStartedAtMillis`,`bibsModeStoppedAtMillis`,`cpModeNextSplit`,`cpModeStoppedAtMillis`,`cpModeStartedAtMillis`,`deviceRole`,`serverUrl`,`createdByDeviceName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers run from 1 to 21 and must match the column list in createQuery one for
    // one. Adding, removing or reordering a column means renumbering every later bind call.
    // Nullable properties are read into a local once and bound with bindNull when absent, so SQL
    // NULL round-trips to Kotlin null in the readers.
    protected override fun bind(statement: SQLiteStatement, entity: RaceEntity) {
      // Bound as is, so the nullif in the SQL sees the raw value. A default id of 0 is what lets
      // the database assign the key.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.course)
      statement.bindText(4, entity.location)
      statement.bindText(5, entity.label)
      statement.bindLong(6, entity.createdAtMillis)
      // Int counters are widened to Long because SQLiteStatement only binds 64-bit integers. The
      // readers narrow them back with toInt.
      statement.bindLong(7, entity.timeModeNextSplit.toLong())
      statement.bindLong(8, entity.bibsModeNextSplit.toLong())
      statement.bindLong(9, entity.nextLineNumber)
      // The first of several nullable timestamps. Null is written as SQL NULL rather than 0, so a
      // cleared start time stays distinguishable from a start at epoch 0.
      val _tmpTimeModeStartedAtMillis: Long? = entity.timeModeStartedAtMillis
      if (_tmpTimeModeStartedAtMillis == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpTimeModeStartedAtMillis)
      }
      val _tmpTimeModeStoppedAtMillis: Long? = entity.timeModeStoppedAtMillis
      if (_tmpTimeModeStoppedAtMillis == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpTimeModeStoppedAtMillis)
      }
      // The bib range start and count are nullable independently of each other. Either one can be
      // NULL while the other holds a number.
      val _tmpBibsRangeStart: Int? = entity.bibsRangeStart
      if (_tmpBibsRangeStart == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpBibsRangeStart.toLong())
      }
      val _tmpBibsRangeCount: Int? = entity.bibsRangeCount
      if (_tmpBibsRangeCount == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpBibsRangeCount.toLong())
      }
      val _tmpBibsModeStartedAtMillis: Long? = entity.bibsModeStartedAtMillis
      if (_tmpBibsModeStartedAtMillis == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpBibsModeStartedAtMillis)
      }
      val _tmpBibsModeStoppedAtMillis: Long? = entity.bibsModeStoppedAtMillis
      if (_tmpBibsModeStoppedAtMillis == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpBibsModeStoppedAtMillis)
      }
      // The checkpoint columns appear as stopped (17) before started (18), unlike the time and
      // bibs modes. The placeholder numbers follow that order, not the order the modes are usually
      // read.
      statement.bindLong(16, entity.cpModeNextSplit.toLong())
      val _tmpCpModeStoppedAtMillis: Long? = entity.cpModeStoppedAtMillis
      if (_tmpCpModeStoppedAtMillis == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpCpModeStoppedAtMillis)
      }
      val _tmpCpModeStartedAtMillis: Long? = entity.cpModeStartedAtMillis
      if (_tmpCpModeStartedAtMillis == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpCpModeStartedAtMillis)
      }
      // Role and server URL are optional text. createdByDeviceName at 21 is bound with bindText
      // without a null branch, because the entity property is non-null.
      val _tmpDeviceRole: String? = entity.deviceRole
      if (_tmpDeviceRole == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpDeviceRole)
      }
      val _tmpServerUrl: String? = entity.serverUrl
      if (_tmpServerUrl == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpServerUrl)
      }
      statement.bindText(21, entity.createdByDeviceName)
    }
  }

  /**
   * Writes one race and returns the row id SQLite assigned or accepted, for example 7 when the
   * entity carried id 0. The arguments false and true ask for a writable connection and a
   * transaction. A failed insert throws out of the suspend call and leaves no row behind.
   */
  public override suspend fun insert(race: RaceEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfRaceEntity.insertAndReturnId(_connection, race)
    _result
  }

  /**
   * Returns the race whose id matches, or null when none does. The statement is prepared, bound,
   * stepped once and closed inside the same connection block.
   */
  public override suspend fun getById(id: Long): RaceEntity? {
    val _sql: String = "SELECT * FROM races WHERE id = ?"
    // The arguments true and false request a read-only connection without an explicit transaction,
    // which is enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, a column lookup or a getter
      // throws. Without it the prepared statement would outlive the connection block.
      try {
        var _argIndex: Int = 1
        // Placeholder numbering is 1-based, so the single id goes to index 1.
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name because the query uses SELECT *. A table whose
        // column order differs from the entity still maps correctly. A missing column throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfTimeModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "timeModeNextSplit")
        val _columnIndexOfBibsModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeNextSplit")
        val _columnIndexOfNextLineNumber: Int = getColumnIndexOrThrow(_stmt, "nextLineNumber")
        val _columnIndexOfTimeModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStartedAtMillis")
        val _columnIndexOfTimeModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStoppedAtMillis")
        val _columnIndexOfBibsRangeStart: Int = getColumnIndexOrThrow(_stmt, "bibsRangeStart")
        val _columnIndexOfBibsRangeCount: Int = getColumnIndexOrThrow(_stmt, "bibsRangeCount")
        val _columnIndexOfBibsModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStartedAtMillis")
        val _columnIndexOfBibsModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStoppedAtMillis")
        val _columnIndexOfCpModeNextSplit: Int = getColumnIndexOrThrow(_stmt, "cpModeNextSplit")
        val _columnIndexOfCpModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStoppedAtMillis")
        val _columnIndexOfCpModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStartedAtMillis")
        val _columnIndexOfDeviceRole: Int = getColumnIndexOrThrow(_stmt, "deviceRole")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfCreatedByDeviceName: Int = getColumnIndexOrThrow(_stmt,
            "createdByDeviceName")
        // step returns false when the query yields no row, which selects the null branch. Only the
        // first row is read, even if more would match.
        val _result: RaceEntity? = if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourse: String
          _tmpCourse = _stmt.getText(_columnIndexOfCourse)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpTimeModeNextSplit: Int
          // The stored 64-bit value is narrowed with toInt. A value outside the Int range keeps
          // only its low 32 bits, so 4294967297 would read back as 1.
          _tmpTimeModeNextSplit = _stmt.getLong(_columnIndexOfTimeModeNextSplit).toInt()
          val _tmpBibsModeNextSplit: Int
          _tmpBibsModeNextSplit = _stmt.getLong(_columnIndexOfBibsModeNextSplit).toInt()
          val _tmpNextLineNumber: Long
          _tmpNextLineNumber = _stmt.getLong(_columnIndexOfNextLineNumber)
          // Nullable columns are checked with isNull before reading. Calling getLong directly
          // would turn a NULL timestamp into 0 and lose the difference between "not set" and a
          // real time.
          val _tmpTimeModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStartedAtMillis)) {
            _tmpTimeModeStartedAtMillis = null
          } else {
            _tmpTimeModeStartedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStartedAtMillis)
          }
          val _tmpTimeModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStoppedAtMillis)) {
            _tmpTimeModeStoppedAtMillis = null
          } else {
            _tmpTimeModeStoppedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStoppedAtMillis)
          }
          val _tmpBibsRangeStart: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeStart)) {
            _tmpBibsRangeStart = null
          } else {
            _tmpBibsRangeStart = _stmt.getLong(_columnIndexOfBibsRangeStart).toInt()
          }
          val _tmpBibsRangeCount: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeCount)) {
            _tmpBibsRangeCount = null
          } else {
            _tmpBibsRangeCount = _stmt.getLong(_columnIndexOfBibsRangeCount).toInt()
          }
          val _tmpBibsModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStartedAtMillis)) {
            _tmpBibsModeStartedAtMillis = null
          } else {
            _tmpBibsModeStartedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStartedAtMillis)
          }
          val _tmpBibsModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStoppedAtMillis)) {
            _tmpBibsModeStoppedAtMillis = null
          } else {
            _tmpBibsModeStoppedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStoppedAtMillis)
          }
          val _tmpCpModeNextSplit: Int
          _tmpCpModeNextSplit = _stmt.getLong(_columnIndexOfCpModeNextSplit).toInt()
          val _tmpCpModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStoppedAtMillis)) {
            _tmpCpModeStoppedAtMillis = null
          } else {
            _tmpCpModeStoppedAtMillis = _stmt.getLong(_columnIndexOfCpModeStoppedAtMillis)
          }
          val _tmpCpModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStartedAtMillis)) {
            _tmpCpModeStartedAtMillis = null
          } else {
            _tmpCpModeStartedAtMillis = _stmt.getLong(_columnIndexOfCpModeStartedAtMillis)
          }
          val _tmpDeviceRole: String?
          if (_stmt.isNull(_columnIndexOfDeviceRole)) {
            _tmpDeviceRole = null
          } else {
            _tmpDeviceRole = _stmt.getText(_columnIndexOfDeviceRole)
          }
          val _tmpServerUrl: String?
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _tmpServerUrl = null
          } else {
            _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          }
          val _tmpCreatedByDeviceName: String
          _tmpCreatedByDeviceName = _stmt.getText(_columnIndexOfCreatedByDeviceName)
          // Arguments are positional, so their order must match the RaceEntity constructor
          // exactly. Two adjacent Long or String properties swapped here would compile and
          // silently mix up the fields.
          RaceEntity(_tmpId,_tmpName,_tmpCourse,_tmpLocation,_tmpLabel,_tmpCreatedAtMillis,_tmpTimeModeNextSplit,_tmpBibsModeNextSplit,_tmpNextLineNumber,_tmpTimeModeStartedAtMillis,_tmpTimeModeStoppedAtMillis,_tmpBibsRangeStart,_tmpBibsRangeCount,_tmpBibsModeStartedAtMillis,_tmpBibsModeStoppedAtMillis,_tmpCpModeNextSplit,_tmpCpModeStoppedAtMillis,_tmpCpModeStartedAtMillis,_tmpDeviceRole,_tmpServerUrl,_tmpCreatedByDeviceName)
        } else {
          // No matching id gives null rather than an exception, so callers must handle a missing
          // race.
          null
        }
        _result
      } finally {
        // Closing here releases the statement before performSuspending hands the connection back.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getById, this returns a Flow instead of suspending. The query runs when the flow is
   * collected and again after each change Room reports for the races table. Changes to other races
   * also trigger a re-run, which can emit an equal value again.
   */
  public override fun observeById(id: Long): Flow<RaceEntity?> {
    val _sql: String = "SELECT * FROM races WHERE id = ?"
    // The false means the query is not wrapped in a transaction. The array names the tables whose
    // invalidation re-runs the block; here that is races only.
    return createFlow(__db, false, arrayOf("races")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is captured from the method argument, so every re-run of the flow reads the same
        // race.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfTimeModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "timeModeNextSplit")
        val _columnIndexOfBibsModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeNextSplit")
        val _columnIndexOfNextLineNumber: Int = getColumnIndexOrThrow(_stmt, "nextLineNumber")
        val _columnIndexOfTimeModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStartedAtMillis")
        val _columnIndexOfTimeModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStoppedAtMillis")
        val _columnIndexOfBibsRangeStart: Int = getColumnIndexOrThrow(_stmt, "bibsRangeStart")
        val _columnIndexOfBibsRangeCount: Int = getColumnIndexOrThrow(_stmt, "bibsRangeCount")
        val _columnIndexOfBibsModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStartedAtMillis")
        val _columnIndexOfBibsModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStoppedAtMillis")
        val _columnIndexOfCpModeNextSplit: Int = getColumnIndexOrThrow(_stmt, "cpModeNextSplit")
        val _columnIndexOfCpModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStoppedAtMillis")
        val _columnIndexOfCpModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStartedAtMillis")
        val _columnIndexOfDeviceRole: Int = getColumnIndexOrThrow(_stmt, "deviceRole")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfCreatedByDeviceName: Int = getColumnIndexOrThrow(_stmt,
            "createdByDeviceName")
        // After the race is deleted, the next re-run finds no row and the flow emits null. It does
        // not complete, so collectors must treat null as "gone or not yet present".
        val _result: RaceEntity? = if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourse: String
          _tmpCourse = _stmt.getText(_columnIndexOfCourse)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpTimeModeNextSplit: Int
          _tmpTimeModeNextSplit = _stmt.getLong(_columnIndexOfTimeModeNextSplit).toInt()
          val _tmpBibsModeNextSplit: Int
          _tmpBibsModeNextSplit = _stmt.getLong(_columnIndexOfBibsModeNextSplit).toInt()
          val _tmpNextLineNumber: Long
          _tmpNextLineNumber = _stmt.getLong(_columnIndexOfNextLineNumber)
          val _tmpTimeModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStartedAtMillis)) {
            _tmpTimeModeStartedAtMillis = null
          } else {
            _tmpTimeModeStartedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStartedAtMillis)
          }
          val _tmpTimeModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStoppedAtMillis)) {
            _tmpTimeModeStoppedAtMillis = null
          } else {
            _tmpTimeModeStoppedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStoppedAtMillis)
          }
          val _tmpBibsRangeStart: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeStart)) {
            _tmpBibsRangeStart = null
          } else {
            _tmpBibsRangeStart = _stmt.getLong(_columnIndexOfBibsRangeStart).toInt()
          }
          val _tmpBibsRangeCount: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeCount)) {
            _tmpBibsRangeCount = null
          } else {
            _tmpBibsRangeCount = _stmt.getLong(_columnIndexOfBibsRangeCount).toInt()
          }
          val _tmpBibsModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStartedAtMillis)) {
            _tmpBibsModeStartedAtMillis = null
          } else {
            _tmpBibsModeStartedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStartedAtMillis)
          }
          val _tmpBibsModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStoppedAtMillis)) {
            _tmpBibsModeStoppedAtMillis = null
          } else {
            _tmpBibsModeStoppedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStoppedAtMillis)
          }
          val _tmpCpModeNextSplit: Int
          _tmpCpModeNextSplit = _stmt.getLong(_columnIndexOfCpModeNextSplit).toInt()
          val _tmpCpModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStoppedAtMillis)) {
            _tmpCpModeStoppedAtMillis = null
          } else {
            _tmpCpModeStoppedAtMillis = _stmt.getLong(_columnIndexOfCpModeStoppedAtMillis)
          }
          val _tmpCpModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStartedAtMillis)) {
            _tmpCpModeStartedAtMillis = null
          } else {
            _tmpCpModeStartedAtMillis = _stmt.getLong(_columnIndexOfCpModeStartedAtMillis)
          }
          val _tmpDeviceRole: String?
          if (_stmt.isNull(_columnIndexOfDeviceRole)) {
            _tmpDeviceRole = null
          } else {
            _tmpDeviceRole = _stmt.getText(_columnIndexOfDeviceRole)
          }
          val _tmpServerUrl: String?
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _tmpServerUrl = null
          } else {
            _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          }
          val _tmpCreatedByDeviceName: String
          _tmpCreatedByDeviceName = _stmt.getText(_columnIndexOfCreatedByDeviceName)
          RaceEntity(_tmpId,_tmpName,_tmpCourse,_tmpLocation,_tmpLabel,_tmpCreatedAtMillis,_tmpTimeModeNextSplit,_tmpBibsModeNextSplit,_tmpNextLineNumber,_tmpTimeModeStartedAtMillis,_tmpTimeModeStoppedAtMillis,_tmpBibsRangeStart,_tmpBibsRangeCount,_tmpBibsModeStartedAtMillis,_tmpBibsModeStoppedAtMillis,_tmpCpModeNextSplit,_tmpCpModeStoppedAtMillis,_tmpCpModeStartedAtMillis,_tmpDeviceRole,_tmpServerUrl,_tmpCreatedByDeviceName)
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole races table as a list, newest first, and re-emits the full list after each
   * change to the table.
   */
  public override fun observeAll(): Flow<List<RaceEntity>> {
    // Rows are sorted by createdAtMillis descending, so a race created at 2000 comes before one
    // created at 1000. Rows with equal timestamps come out in an order SQLite does not fix.
    val _sql: String = "SELECT * FROM races ORDER BY createdAtMillis DESC"
    return createFlow(__db, false, arrayOf("races")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfTimeModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "timeModeNextSplit")
        val _columnIndexOfBibsModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeNextSplit")
        val _columnIndexOfNextLineNumber: Int = getColumnIndexOrThrow(_stmt, "nextLineNumber")
        val _columnIndexOfTimeModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStartedAtMillis")
        val _columnIndexOfTimeModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStoppedAtMillis")
        val _columnIndexOfBibsRangeStart: Int = getColumnIndexOrThrow(_stmt, "bibsRangeStart")
        val _columnIndexOfBibsRangeCount: Int = getColumnIndexOrThrow(_stmt, "bibsRangeCount")
        val _columnIndexOfBibsModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStartedAtMillis")
        val _columnIndexOfBibsModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStoppedAtMillis")
        val _columnIndexOfCpModeNextSplit: Int = getColumnIndexOrThrow(_stmt, "cpModeNextSplit")
        val _columnIndexOfCpModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStoppedAtMillis")
        val _columnIndexOfCpModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStartedAtMillis")
        val _columnIndexOfDeviceRole: Int = getColumnIndexOrThrow(_stmt, "deviceRole")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfCreatedByDeviceName: Int = getColumnIndexOrThrow(_stmt,
            "createdByDeviceName")
        // Starts empty, so an empty table emits an empty list rather than null.
        val _result: MutableList<RaceEntity> = mutableListOf()
        // Each step moves to the next row. The loop ends when step returns false after the last
        // one.
        while (_stmt.step()) {
          val _item: RaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourse: String
          _tmpCourse = _stmt.getText(_columnIndexOfCourse)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpTimeModeNextSplit: Int
          _tmpTimeModeNextSplit = _stmt.getLong(_columnIndexOfTimeModeNextSplit).toInt()
          val _tmpBibsModeNextSplit: Int
          _tmpBibsModeNextSplit = _stmt.getLong(_columnIndexOfBibsModeNextSplit).toInt()
          val _tmpNextLineNumber: Long
          _tmpNextLineNumber = _stmt.getLong(_columnIndexOfNextLineNumber)
          val _tmpTimeModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStartedAtMillis)) {
            _tmpTimeModeStartedAtMillis = null
          } else {
            _tmpTimeModeStartedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStartedAtMillis)
          }
          val _tmpTimeModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStoppedAtMillis)) {
            _tmpTimeModeStoppedAtMillis = null
          } else {
            _tmpTimeModeStoppedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStoppedAtMillis)
          }
          val _tmpBibsRangeStart: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeStart)) {
            _tmpBibsRangeStart = null
          } else {
            _tmpBibsRangeStart = _stmt.getLong(_columnIndexOfBibsRangeStart).toInt()
          }
          val _tmpBibsRangeCount: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeCount)) {
            _tmpBibsRangeCount = null
          } else {
            _tmpBibsRangeCount = _stmt.getLong(_columnIndexOfBibsRangeCount).toInt()
          }
          val _tmpBibsModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStartedAtMillis)) {
            _tmpBibsModeStartedAtMillis = null
          } else {
            _tmpBibsModeStartedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStartedAtMillis)
          }
          val _tmpBibsModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStoppedAtMillis)) {
            _tmpBibsModeStoppedAtMillis = null
          } else {
            _tmpBibsModeStoppedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStoppedAtMillis)
          }
          val _tmpCpModeNextSplit: Int
          _tmpCpModeNextSplit = _stmt.getLong(_columnIndexOfCpModeNextSplit).toInt()
          val _tmpCpModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStoppedAtMillis)) {
            _tmpCpModeStoppedAtMillis = null
          } else {
            _tmpCpModeStoppedAtMillis = _stmt.getLong(_columnIndexOfCpModeStoppedAtMillis)
          }
          val _tmpCpModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStartedAtMillis)) {
            _tmpCpModeStartedAtMillis = null
          } else {
            _tmpCpModeStartedAtMillis = _stmt.getLong(_columnIndexOfCpModeStartedAtMillis)
          }
          val _tmpDeviceRole: String?
          if (_stmt.isNull(_columnIndexOfDeviceRole)) {
            _tmpDeviceRole = null
          } else {
            _tmpDeviceRole = _stmt.getText(_columnIndexOfDeviceRole)
          }
          val _tmpServerUrl: String?
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _tmpServerUrl = null
          } else {
            _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          }
          val _tmpCreatedByDeviceName: String
          _tmpCreatedByDeviceName = _stmt.getText(_columnIndexOfCreatedByDeviceName)
          _item =
              RaceEntity(_tmpId,_tmpName,_tmpCourse,_tmpLocation,_tmpLabel,_tmpCreatedAtMillis,_tmpTimeModeNextSplit,_tmpBibsModeNextSplit,_tmpNextLineNumber,_tmpTimeModeStartedAtMillis,_tmpTimeModeStoppedAtMillis,_tmpBibsRangeStart,_tmpBibsRangeCount,_tmpBibsModeStartedAtMillis,_tmpBibsModeStoppedAtMillis,_tmpCpModeNextSplit,_tmpCpModeStoppedAtMillis,_tmpCpModeStartedAtMillis,_tmpDeviceRole,_tmpServerUrl,_tmpCreatedByDeviceName)
          // Rows are appended in the order the query returns them, which keeps the descending
          // createdAtMillis order in the list.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a race up by its label text and returns null when no row has that label.
   */
  public override suspend fun getByLabel(label: String): RaceEntity? {
    // LIMIT 1 stops after the first match. Because there is no ORDER BY, when several races share
    // a label SQLite decides which one is returned.
    val _sql: String = "SELECT * FROM races WHERE label = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The label is bound as text, so the comparison uses SQLite's default exact,
        // case-sensitive string equality.
        _stmt.bindText(_argIndex, label)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfTimeModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "timeModeNextSplit")
        val _columnIndexOfBibsModeNextSplit: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeNextSplit")
        val _columnIndexOfNextLineNumber: Int = getColumnIndexOrThrow(_stmt, "nextLineNumber")
        val _columnIndexOfTimeModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStartedAtMillis")
        val _columnIndexOfTimeModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "timeModeStoppedAtMillis")
        val _columnIndexOfBibsRangeStart: Int = getColumnIndexOrThrow(_stmt, "bibsRangeStart")
        val _columnIndexOfBibsRangeCount: Int = getColumnIndexOrThrow(_stmt, "bibsRangeCount")
        val _columnIndexOfBibsModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStartedAtMillis")
        val _columnIndexOfBibsModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "bibsModeStoppedAtMillis")
        val _columnIndexOfCpModeNextSplit: Int = getColumnIndexOrThrow(_stmt, "cpModeNextSplit")
        val _columnIndexOfCpModeStoppedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStoppedAtMillis")
        val _columnIndexOfCpModeStartedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "cpModeStartedAtMillis")
        val _columnIndexOfDeviceRole: Int = getColumnIndexOrThrow(_stmt, "deviceRole")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfCreatedByDeviceName: Int = getColumnIndexOrThrow(_stmt,
            "createdByDeviceName")
        // With LIMIT 1 at most one row can come back, so a single step is enough.
        val _result: RaceEntity? = if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourse: String
          _tmpCourse = _stmt.getText(_columnIndexOfCourse)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpTimeModeNextSplit: Int
          _tmpTimeModeNextSplit = _stmt.getLong(_columnIndexOfTimeModeNextSplit).toInt()
          val _tmpBibsModeNextSplit: Int
          _tmpBibsModeNextSplit = _stmt.getLong(_columnIndexOfBibsModeNextSplit).toInt()
          val _tmpNextLineNumber: Long
          _tmpNextLineNumber = _stmt.getLong(_columnIndexOfNextLineNumber)
          val _tmpTimeModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStartedAtMillis)) {
            _tmpTimeModeStartedAtMillis = null
          } else {
            _tmpTimeModeStartedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStartedAtMillis)
          }
          val _tmpTimeModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimeModeStoppedAtMillis)) {
            _tmpTimeModeStoppedAtMillis = null
          } else {
            _tmpTimeModeStoppedAtMillis = _stmt.getLong(_columnIndexOfTimeModeStoppedAtMillis)
          }
          val _tmpBibsRangeStart: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeStart)) {
            _tmpBibsRangeStart = null
          } else {
            _tmpBibsRangeStart = _stmt.getLong(_columnIndexOfBibsRangeStart).toInt()
          }
          val _tmpBibsRangeCount: Int?
          if (_stmt.isNull(_columnIndexOfBibsRangeCount)) {
            _tmpBibsRangeCount = null
          } else {
            _tmpBibsRangeCount = _stmt.getLong(_columnIndexOfBibsRangeCount).toInt()
          }
          val _tmpBibsModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStartedAtMillis)) {
            _tmpBibsModeStartedAtMillis = null
          } else {
            _tmpBibsModeStartedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStartedAtMillis)
          }
          val _tmpBibsModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfBibsModeStoppedAtMillis)) {
            _tmpBibsModeStoppedAtMillis = null
          } else {
            _tmpBibsModeStoppedAtMillis = _stmt.getLong(_columnIndexOfBibsModeStoppedAtMillis)
          }
          val _tmpCpModeNextSplit: Int
          _tmpCpModeNextSplit = _stmt.getLong(_columnIndexOfCpModeNextSplit).toInt()
          val _tmpCpModeStoppedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStoppedAtMillis)) {
            _tmpCpModeStoppedAtMillis = null
          } else {
            _tmpCpModeStoppedAtMillis = _stmt.getLong(_columnIndexOfCpModeStoppedAtMillis)
          }
          val _tmpCpModeStartedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfCpModeStartedAtMillis)) {
            _tmpCpModeStartedAtMillis = null
          } else {
            _tmpCpModeStartedAtMillis = _stmt.getLong(_columnIndexOfCpModeStartedAtMillis)
          }
          val _tmpDeviceRole: String?
          if (_stmt.isNull(_columnIndexOfDeviceRole)) {
            _tmpDeviceRole = null
          } else {
            _tmpDeviceRole = _stmt.getText(_columnIndexOfDeviceRole)
          }
          val _tmpServerUrl: String?
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _tmpServerUrl = null
          } else {
            _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          }
          val _tmpCreatedByDeviceName: String
          _tmpCreatedByDeviceName = _stmt.getText(_columnIndexOfCreatedByDeviceName)
          RaceEntity(_tmpId,_tmpName,_tmpCourse,_tmpLocation,_tmpLabel,_tmpCreatedAtMillis,_tmpTimeModeNextSplit,_tmpBibsModeNextSplit,_tmpNextLineNumber,_tmpTimeModeStartedAtMillis,_tmpTimeModeStoppedAtMillis,_tmpBibsRangeStart,_tmpBibsRangeCount,_tmpBibsModeStartedAtMillis,_tmpBibsModeStoppedAtMillis,_tmpCpModeNextSplit,_tmpCpModeStoppedAtMillis,_tmpCpModeStartedAtMillis,_tmpDeviceRole,_tmpServerUrl,_tmpCreatedByDeviceName)
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the race with the given id. An id with no row deletes nothing and does not throw.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM races WHERE id = ?"
    // Like every write here, it runs on a writable connection inside a transaction. The Flow
    // readers on races are then re-run after it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // One step runs the DELETE to completion; its boolean result is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to the time-mode split counter of one race.
   */
  public override suspend fun incrementTimeCounter(raceId: Long) {
    // The read and the write happen in one UPDATE statement. Two increments on the same race
    // therefore add 2 rather than racing each other. An unknown raceId changes nothing and raises
    // no error.
    val _sql: String = "UPDATE races SET timeModeNextSplit = timeModeNextSplit + 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Subtracts one from the time-mode split counter, so 3 becomes 2. The statement applies no lower
   * bound, so 1 becomes 0 and 0 becomes -1.
   */
  public override suspend fun decrementTimeCounter(raceId: Long) {
    val _sql: String = "UPDATE races SET timeModeNextSplit = timeModeNextSplit - 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-statement increment as the time counter, applied to bibsModeNextSplit.
   */
  public override suspend fun incrementBibsCounter(raceId: Long) {
    val _sql: String = "UPDATE races SET bibsModeNextSplit = bibsModeNextSplit + 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-statement decrement, applied to bibsModeNextSplit, again with no lower bound in
   * the SQL.
   */
  public override suspend fun decrementBibsCounter(raceId: Long) {
    val _sql: String = "UPDATE races SET bibsModeNextSplit = bibsModeNextSplit - 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites any earlier time-mode start time of the race with the given value.
   */
  public override suspend fun setTimeModeStartedAt(raceId: Long, startedAtMillis: Long) {
    val _sql: String = "UPDATE races SET timeModeStartedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startedAtMillis)
        // Placeholders are numbered in SQL text order. The SET value comes before the WHERE id, so
        // the timestamp takes 1 and raceId takes 2, even though raceId is the first parameter.
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the time-mode stop time. It leaves the start time as it is, so both can be set at
   * once.
   */
  public override suspend fun setTimeModeStoppedAt(raceId: Long, stoppedAtMillis: Long) {
    val _sql: String = "UPDATE races SET timeModeStoppedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stoppedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the start time back to NULL. The counter and the stop time stay as they are.
   */
  public override suspend fun clearTimeModeStartedAt(raceId: Long) {
    val _sql: String = "UPDATE races SET timeModeStartedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the stop time back to NULL, for example to resume after a stop without losing the
   * original start.
   */
  public override suspend fun clearTimeModeStoppedAt(raceId: Long) {
    val _sql: String = "UPDATE races SET timeModeStoppedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts time mode back to its first split in one statement. The counter becomes 1 and both
   * timestamps become NULL together, so no reader sees a half-reset row.
   */
  public override suspend fun resetTimeMode(raceId: Long) {
    val _sql: String =
        "UPDATE races SET timeModeNextSplit = 1, timeModeStartedAtMillis = NULL, timeModeStoppedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the bibs-mode start time. Placeholder order is value first, raceId second, as in
   * the time-mode setter.
   */
  public override suspend fun setBibsModeStartedAt(raceId: Long, startedAtMillis: Long) {
    val _sql: String = "UPDATE races SET bibsModeStartedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the bibs-mode stop time and leaves the start time unchanged.
   */
  public override suspend fun setBibsModeStoppedAt(raceId: Long, stoppedAtMillis: Long) {
    val _sql: String = "UPDATE races SET bibsModeStoppedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stoppedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the bibs-mode stop time back to NULL; the start time and counter are untouched.
   */
  public override suspend fun clearBibsModeStoppedAt(raceId: Long) {
    val _sql: String = "UPDATE races SET bibsModeStoppedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets bibs mode in one statement: the counter becomes 1 and both the stop and start
   * timestamps become NULL together.
   */
  public override suspend fun resetBibsMode(raceId: Long) {
    val _sql: String =
        "UPDATE races SET bibsModeNextSplit = 1, bibsModeStoppedAtMillis = NULL, bibsModeStartedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-statement increment of cpModeNextSplit for one race; an unknown raceId changes nothing.
   */
  public override suspend fun incrementCpCounter(raceId: Long) {
    val _sql: String = "UPDATE races SET cpModeNextSplit = cpModeNextSplit + 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-statement decrement of cpModeNextSplit with no lower bound in the SQL, so 1 becomes 0.
   */
  public override suspend fun decrementCpCounter(raceId: Long) {
    val _sql: String = "UPDATE races SET cpModeNextSplit = cpModeNextSplit - 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the checkpoint-mode stop time. The timestamp is bound to 1 and raceId to 2, following
   * the SQL text.
   */
  public override suspend fun setCpModeStoppedAt(raceId: Long, stoppedAtMillis: Long) {
    val _sql: String = "UPDATE races SET cpModeStoppedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stoppedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the checkpoint-mode stop time back to NULL, leaving the start time and counter.
   */
  public override suspend fun clearCpModeStoppedAt(raceId: Long) {
    val _sql: String = "UPDATE races SET cpModeStoppedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the checkpoint-mode start time, binding the timestamp before raceId.
   */
  public override suspend fun setCpModeStartedAt(raceId: Long, startedAtMillis: Long) {
    val _sql: String = "UPDATE races SET cpModeStartedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets checkpoint mode in one statement: the counter becomes 1 and both the stop and start
   * timestamps become NULL together.
   */
  public override suspend fun resetCpMode(raceId: Long) {
    val _sql: String =
        "UPDATE races SET cpModeNextSplit = 1, cpModeStoppedAtMillis = NULL, cpModeStartedAtMillis = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to nextLineNumber as a single UPDATE, so 41 becomes 42. The column is Long in the
   * entity, so it is not narrowed on the way back.
   */
  public override suspend fun incrementLineNumber(raceId: Long) {
    val _sql: String = "UPDATE races SET nextLineNumber = nextLineNumber + 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites the descriptive fields and the bib range of one race in a single statement. id,
   * createdAtMillis, the counters, the timestamps, deviceRole, serverUrl and createdByDeviceName
   * are left as they are.
   */
  public override suspend fun updateDetails(
    raceId: Long,
    name: String,
    course: String,
    location: String,
    label: String,
    bibsRangeStart: Int?,
    bibsRangeCount: Int?,
  ) {
    // Seven placeholders: the six SET values in order, then the id in the WHERE clause.
    val _sql: String =
        "UPDATE races SET name = ?, course = ?, location = ?, label = ?, bibsRangeStart = ?, bibsRangeCount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, course)
        _argIndex = 3
        _stmt.bindText(_argIndex, location)
        _argIndex = 4
        _stmt.bindText(_argIndex, label)
        _argIndex = 5
        // A null start is written as SQL NULL, so passing null clears a stored range start instead
        // of leaving it unchanged.
        if (bibsRangeStart == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bibsRangeStart.toLong())
        }
        _argIndex = 6
        // The count is handled independently of the start, so a call can clear one and set the
        // other.
        if (bibsRangeCount == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bibsRangeCount.toLong())
        }
        // raceId is bound last because its placeholder is the last one in the SQL text.
        _argIndex = 7
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks the DAO for its type converters through this companion method.
   */
  public companion object {
    /**
     * The list is empty because every column maps straight to an SQLite integer or text value
     * through the bind and get calls above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
