/*
 * Writes one new history line for a race through the DAOs, taking the line number from the race
 * row and then advancing it.
 */
package mobile.racemaster.data.repository

import java.util.UUID
import mobile.racemaster.data.db.dao.HistoryLineDao
import mobile.racemaster.data.db.dao.RaceDao
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode

/**
 * Appends one line to a race's history: it takes the race's nextLineNumber (then moves it on),
 * a new recordUuid and the current time. A change to an earlier line names it in
 * [refLineNumber]. Returns the stored line, or null when the race does not exist.
 */
internal suspend fun appendHistoryLine(
    raceDao: RaceDao,
    historyLineDao: HistoryLineDao,
    raceId: Long,
    mode: HistoryMode,
    action: HistoryAction,
    bibNumber: Int? = null,
    splitNumber: Int? = null,
    refLineNumber: Long? = null,
    note: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
): HistoryLineEntity? {
    val race = raceDao.getById(raceId) ?: return null
    val line = HistoryLineEntity(
        raceId = raceId,
        mode = mode,
        action = action,
        bibNumber = bibNumber,
        splitNumber = splitNumber,
        lineNumber = race.nextLineNumber,
        refLineNumber = refLineNumber,
        note = note,
        timestampMillis = nowMillis,
        recordUuid = UUID.randomUUID().toString(),
    )
    // The race's counter is raised only after this insert returns, so an insert that throws leaves
    // the counter where it was.
    val id = historyLineDao.insert(line)
    raceDao.incrementLineNumber(raceId)
    // The line built above has no row id yet; copy attaches the id returned by insert.
    return line.copy(id = id)
}
