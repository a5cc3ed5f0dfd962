/*
 * Defines the per-race columns a mode uses for split numbering and stop time; readers take a
 * loaded race, writers take only its id.
 */
package mobile.racemaster.data.repository

import mobile.racemaster.data.db.entity.RaceEntity

interface ModeProgressColumns {
    /** レースの次の split 番号を読み取る。 */
    fun nextSplitOf(race: RaceEntity): Int
    suspend fun incrementCounter(raceId: Long)
    suspend fun decrementCounter(raceId: Long)

    /** レースの停止時刻を読み取る。 */
    fun stoppedAtOf(race: RaceEntity): Long?
    suspend fun setStoppedAt(raceId: Long, stoppedAtMillis: Long)
    suspend fun clearStoppedAt(raceId: Long)

    /** カウンタを初期状態に戻す。 */
    suspend fun resetCounters(raceId: Long)
}
