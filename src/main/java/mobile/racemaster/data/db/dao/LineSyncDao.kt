/*
 * Records and lists, per race, which targets received which history lines, so a line's hand-overs
 * can be shown.
 */
package mobile.racemaster.data.db.dao

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.LineSyncEntity

/** Who has taken which history line: mules that pulled it and servers that confirmed it. */
interface LineSyncDao {
    /** A row for a (race, line, target) already stored is skipped. */
    suspend fun insertAll(syncs: List<LineSyncEntity>)
    fun observeForRace(raceId: Long): Flow<List<LineSyncEntity>>
}
