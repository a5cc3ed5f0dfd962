/*
 * Walks the time-mode repository through start, split, stop, undo, note edits and reset. After
 * each step it checks both the visible rows of the current segment and the clock fields stored on
 * the race. Timestamps are passed in so each step has its own time.
 */
package mobile.racemaster.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction.SPLIT
import mobile.racemaster.data.db.entity.HistoryAction.START
import mobile.racemaster.data.db.entity.HistoryAction.STOP
import mobile.racemaster.data.db.entity.RaceEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeModeRepositoryTest {
    private val c = ApplicationProvider.getApplicationContext<RacemasterApplication>().container

    @Test
    fun undoMovesBackWhatItsLineMovedResetBeginsASegmentAndEditsFoldIntoTheirRow() = runBlocking {
        val repo = c.timeModeRepository
        val races = c.database.raceDao()
        val id = races.insert(
            RaceEntity(name = "Hill", course = "", location = "", label = "Hill", createdAtMillis = 0, createdByDeviceName = "P"),
        )
        suspend fun rows() = visibleTimeLines(repo.observeCurrentSegment(id).first())
        suspend fun shown() = rows().map { Triple(it.action, it.splitNumber, it.note) }
        // Next split, started, stopped.
        suspend fun clock() = races.getById(id)!!.run { Triple(timeModeNextSplit, timeModeStartedAtMillis, timeModeStoppedAtMillis) }
        val started = listOf(Triple(SPLIT, 1, null), Triple(START, null, null))

        repo.start(id, 1_000)
        repo.split(id, 2_000)
        repo.split(id, 3_000)
        // Undoing the second split hides it and sets the next split back to 2, while the start
        // time stays at 1_000.
        repo.undoLast(id, 4_000)
        assertEquals(started, shown())
        assertEquals(Triple(2, 1_000L, null), clock())

        repo.stop(id, 5_000)
        repo.split(id, 6_000) // the clock is held: no split
        assertEquals(Triple(2, 1_000L, 5_000L), clock())
        assertEquals(STOP, rows().first().action)
        // Undoing the stop clears only the stop time.
        repo.undoLast(id, 7_000)
        assertEquals(Triple(2, 1_000L, null), clock())

        // Two edits of split 1 both name its first line; the row shows the latest.
        val split1 = rows().first()
        repo.editSplit(split1.id, "Photo", 8_000)
        repo.editSplit(rows().first().id, "Photo finish", 9_000)
        assertEquals(listOf(Triple(SPLIT, 1, "Photo finish"), Triple(START, null, null)), shown())
        assertEquals(split1.lineNumber, rows().first().refLineNumber)
        repo.editSplit(rows().last().id, "not a split") // a start is not editable
        assertEquals(null, rows().last().note)

        repo.undoLast(id) // the edited split, whole
        repo.undoLast(id) // the start
        assertEquals(emptyList<Any>(), rows())
        // With every line undone, the clock is as new: next split 1, no start and no stop.
        assertEquals(Triple(1, null, null), clock())
        // The next line number is kept to show that an empty undo writes nothing.
        val nextLine = races.getById(id)!!.nextLineNumber
        repo.undoLast(id) // nothing left to undo: no line
        assertEquals(nextLine, races.getById(id)!!.nextLineNumber)

        repo.start(id, 10_000)
        repo.split(id, 11_000)
        repo.stop(id, 12_000)
        // Reset after a stop starts a new segment, so earlier lines drop out of view and the clock
        // returns to split 1.
        repo.reset(id, 13_000)
        assertEquals(emptyList<Any>(), rows())
        assertEquals(Triple(1, null, null), clock())
        repo.start(id, 14_000)
        repo.split(id, 15_000)
        // Split numbering restarts at 1 in the new segment.
        assertEquals(started, shown())
    }
}
