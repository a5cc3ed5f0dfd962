/*
 * Implements KnownDeviceDao over one table. upsert binds an entity to an insert-or-replace
 * statement, observeAll maps every row back into an entity, newest first, inside a table-watching
 * flow, and deleteById removes one row. Writes run through performSuspending in a transaction, and
 * each prepared statement is closed in a finally block.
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
import mobile.racemaster.data.db.entity.KnownDeviceEntity

/**
 * Maps known_devices rows to and from KnownDeviceEntity, keyed by deviceId.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class KnownDeviceDao_Impl(
  __db: RoomDatabase,
) : KnownDeviceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfKnownDeviceEntity: EntityInsertAdapter<KnownDeviceEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfKnownDeviceEntity = object : EntityInsertAdapter<KnownDeviceEntity>() {
      // OR REPLACE: a device seen again overwrites its row, so name and last-seen time stay
      // current.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `known_devices` (`deviceId`,`deviceName`,`lastSeenAtMillis`) VALUES (?,?,?)"

      // Bind indexes start at 1 and follow the column list of the query above.
      protected override fun bind(statement: SQLiteStatement, entity: KnownDeviceEntity) {
        statement.bindText(1, entity.deviceId)
        statement.bindText(2, entity.deviceName)
        statement.bindLong(3, entity.lastSeenAtMillis)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction.
   */
  public override suspend fun upsert(device: KnownDeviceEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfKnownDeviceEntity.insert(_connection, device)
  }

  public override fun observeAll(): Flow<List<KnownDeviceEntity>> {
    val _sql: String = "SELECT * FROM known_devices ORDER BY lastSeenAtMillis DESC"
    // The flow runs the query again whenever known_devices is written, so the list follows upserts
    // and deletions without polling.
    return createFlow(__db, false, arrayOf("known_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, since SELECT * gives no fixed order; a missing column throws
        // rather than reading the wrong one.
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfLastSeenAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastSeenAtMillis")
        val _result: MutableList<KnownDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnownDeviceEntity
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpLastSeenAtMillis: Long
          _tmpLastSeenAtMillis = _stmt.getLong(_columnIndexOfLastSeenAtMillis)
          _item = KnownDeviceEntity(_tmpDeviceId,_tmpDeviceName,_tmpLastSeenAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(deviceId: String) {
    val _sql: String = "DELETE FROM known_devices WHERE deviceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Deleting an id that is not stored changes no row and does not fail.
        _stmt.bindText(_argIndex, deviceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
