/*
 * Turns LineSyncEntity into line_syncs rows and back. insertAll binds each entity into one
 * insert-or-ignore statement, and observeForRace reads a race's rows into entities in line order.
 * Because of the unique (race, line, target) rule, the same batch can be inserted again without
 * adding duplicates.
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
import mobile.racemaster.data.db.entity.LineSyncEntity

/**
 * Maps line_syncs rows to and from LineSyncEntity. Writes run in a transaction; the observe
 * method returns a flow tied to the line_syncs table.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LineSyncDao_Impl(
  __db: RoomDatabase,
) : LineSyncDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLineSyncEntity: EntityInsertAdapter<LineSyncEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfLineSyncEntity = object : EntityInsertAdapter<LineSyncEntity>() {
      // OR IGNORE: a row that repeats a (raceId, lineNumber, targetId) already stored collides
      // on the unique index and is skipped, so the first hand-over to a target is kept.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `line_syncs` (`id`,`raceId`,`lineNumber`,`targetId`,`targetName`,`syncedAtMillis`,`isSink`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LineSyncEntity) {
        // nullif turns an id of 0 into NULL, so a new entity with the default id gets the next
        // rowid from SQLite, while a nonzero id is stored as given.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindLong(3, entity.lineNumber)
        statement.bindText(4, entity.targetId)
        statement.bindText(5, entity.targetName)
        statement.bindLong(6, entity.syncedAtMillis)
        // Booleans are stored as INTEGER 1 or 0.
        val _tmp: Int = if (entity.isSink) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  /**
   * The whole list goes in one transaction; an empty list inserts nothing.
   */
  public override suspend fun insertAll(syncs: List<LineSyncEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLineSyncEntity.insert(_connection, syncs)
  }

  public override fun observeForRace(raceId: Long): Flow<List<LineSyncEntity>> {
    // Rows for one line sent to several targets come out together, but SQL sets no order among
    // them.
    val _sql: String = "SELECT * FROM line_syncs WHERE raceId = ? ORDER BY lineNumber"
    // The flow runs again on any line_syncs write, even one for another race, and emits this
    // race's full list again.
    return createFlow(__db, false, arrayOf("line_syncs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        // Indexes are looked up once, before the loop, and reused for every row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfLineNumber: Int = getColumnIndexOrThrow(_stmt, "lineNumber")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "targetName")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfIsSink: Int = getColumnIndexOrThrow(_stmt, "isSink")
        val _result: MutableList<LineSyncEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LineSyncEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpLineNumber: Long
          _tmpLineNumber = _stmt.getLong(_columnIndexOfLineNumber)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpSyncedAtMillis: Long
          _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          val _tmpIsSink: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, matching the 1 or 0 written by bind.
          _tmp = _stmt.getLong(_columnIndexOfIsSink).toInt()
          _tmpIsSink = _tmp != 0
          _item =
              LineSyncEntity(_tmpId,_tmpRaceId,_tmpLineNumber,_tmpTargetId,_tmpTargetName,_tmpSyncedAtMillis,_tmpIsSink)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so a failed read still frees the statement.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters: the entity has only text, integer and boolean columns.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
