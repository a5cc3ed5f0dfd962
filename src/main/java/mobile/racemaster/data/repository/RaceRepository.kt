/*
 * Wraps RaceDao for race rows. The observe functions hand out the DAO's flows unchanged, and
 * getRace reads once. createRace and updateDetails trim the text fields before storing them, but
 * buildRaceLabel receives the untrimmed name and course together with a time.
 */
package mobile.racemaster.data.repository

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.RaceEntity

/** Races as the screens and the sync parts read and write them, over [RaceDao]. */
class RaceRepository(private val raceDao: RaceDao) {
    /** The race, or null while it does not exist (e.g. after it was deleted). */
    fun observeRace(raceId: Long): Flow<RaceEntity?> = raceDao.observeById(raceId)

    /**
     * A one-shot read that is null when no race has this id; observeRace is the way to follow
     * later changes.
     */
    suspend fun getRace(raceId: Long): RaceEntity? = raceDao.getById(raceId)

    /** All races, newest first. */
    fun observeAll(): Flow<List<RaceEntity>> = raceDao.observeAll()

    /**
     * Creates a race: labelled by [buildRaceLabel], created now by [deviceName], every split
     * counter at 1 and the history's first line number 1. Returns its id.
     */
    suspend fun createRace(
        name: String,
        course: String,
        location: String,
        bibsRangeStart: Int?,
        bibsRangeCount: Int?,
        deviceName: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long = raceDao.insert(
        RaceEntity(
            name = name.trim(),
            course = course.trim(),
            location = location.trim(),
            label = buildRaceLabel(name, course, nowMillis),
            createdAtMillis = nowMillis,
            bibsRangeStart = bibsRangeStart,
            bibsRangeCount = bibsRangeCount,
            createdByDeviceName = deviceName,
        ),
    )

    /** Rewrites a race's editable fields; the label keeps the race's creation date. */
    suspend fun updateDetails(
        race: RaceEntity,
        name: String,
        course: String,
        location: String,
        bibsRangeStart: Int?,
        bibsRangeCount: Int?,
    ) = raceDao.updateDetails(
        raceId = race.id,
        name = name.trim(),
        course = course.trim(),
        location = location.trim(),
        label = buildRaceLabel(name, course, race.createdAtMillis),
        bibsRangeStart = bibsRangeStart,
        bibsRangeCount = bibsRangeCount,
    )
}
