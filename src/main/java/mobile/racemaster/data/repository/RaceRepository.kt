package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.RaceEntity

/** Races as the screens and the sync parts read and write them, over [RaceDao]. */
class RaceRepository(private val raceDao: RaceDao) {
    /** The race, or null while it does not exist (e.g. after it was deleted). */
    fun observeRace(raceId: Long): Flow<RaceEntity?> = raceDao.observeById(raceId)

    suspend fun getRace(raceId: Long): RaceEntity? = raceDao.getById(raceId)

    /** All races, newest first. */
    fun observeAll(): Flow<List<RaceEntity>> = raceDao.observeAll()
}
