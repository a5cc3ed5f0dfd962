/*
 * Declares the database's five DAOs, one per group of tables: races, history lines, records pulled
 * as a mule, line hand-overs and known timing phones. Room supplies each accessor's body.
 */
package mobile.racemaster.data.db

import androidx.room.RoomDatabase
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.KnownDeviceDao
import mobile.racemaster.data.db.dao.LineSyncDao
import mobile.racemaster.data.db.dao.PulledRecordDao
import mobile.racemaster.data.db.dao.RaceDao

/** The app's Room database (schema version 26); RacemasterDatabase_Impl creates and checks it. */
abstract class RacemasterDatabase : RoomDatabase() {
    abstract fun raceDao(): RaceDao
    abstract fun historyLineDao(): HistoryLineDao
    abstract fun pulledRecordDao(): PulledRecordDao
    abstract fun lineSyncDao(): LineSyncDao
    abstract fun knownDeviceDao(): KnownDeviceDao
}
