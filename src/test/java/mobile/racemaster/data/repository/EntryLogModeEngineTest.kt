/*
 * Checks the bibs-mode engine against the app's own database and the duplicate finder on plain
 * data. The first test records, refuses, stops, undoes and resets entries, reading back what the
 * current segment shows once undos are folded in. The second feeds a short list of lines to
 * findDuplicateSplitRefsPerSegment and checks which bibs it flags in each segment.
 */
package mobile.racemaster.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryAction.BIB
import mobile.racemaster.data.db.entity.HistoryAction.MODE_START
import mobile.racemaster.data.db.entity.HistoryAction.RESET
import mobile.racemaster.data.db.entity.HistoryAction.RETIRE
import mobile.racemaster.data.db.entity.HistoryAction.START
import mobile.racemaster.data.db.entity.HistoryAction.STOP
import mobile.racemaster.data.db.entity.HistoryAction.UNDO
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryLogModeEngineTest {
    private val container = ApplicationProvider.getApplicationContext<RacemasterApplication>().container
    private val engine = container.bibsModeRepository

    /** (action, bib, split) of the folded current segment, newest first. */
    private suspend fun shown(raceId: Long) = foldLatestVisible(
        container.database.historyLineDao().getCurrentSegmentSnapshot(raceId, HistoryMode.BIBS, RESET),
        { it.lineNumber }, { it.refLineNumber }, { it.action == UNDO },
    ).map { Triple(it.action, it.bibNumber, it.splitNumber) }

    @Test
    fun refusesBibsOutsideTheRangeRetiresWithoutSplitAndUndoesTheNewest() = runBlocking {
        val raceId = container.database.raceDao().insert(
            RaceEntity(
                name = "Spring", course = "Seniors", location = "Finish", label = "Spring-Seniors",
                createdAtMillis = 0, bibsRangeStart = 100, bibsRangeCount = 50, createdByDeviceName = "T",
            ),
        )
        // With a range from 100 and 50 bibs, 100 to 149 pass. A missing bib, 99 and 150 are each
        // refused with a message and write no line.
        assertEquals("Enter a bib number", engine.recordEntry(raceId, BIB, null))
        assertEquals("Bib must be between 100 and 149", engine.recordEntry(raceId, BIB, 99))
        assertEquals("Bib must be between 100 and 149", engine.recordEntry(raceId, RETIRE, 150))
        assertEquals(emptyList<Any>(), shown(raceId))

        // Null means accepted. The first entry opens the segment with MODE_START and a START at
        // split 0, the bib takes split 1, and the retirement takes none.
        assertNull(engine.recordEntry(raceId, BIB, 149))
        assertNull(engine.recordEntry(raceId, RETIRE, 120))
        assertEquals(
            listOf(Triple(RETIRE, 120, null), Triple(BIB, 149, 1), Triple(START, null, 0), Triple(MODE_START, null, null)),
            shown(raceId),
        )
        engine.stop(raceId)
        // After stop, entries are refused until reset.
        assertEquals("Stopped: reset to record again", engine.recordEntry(raceId, BIB, 101))
        repeat(4) { engine.undoLast(raceId) } // stop, retire, bib; then nothing is left to take back
        assertEquals(listOf(Triple(START, null, 0), Triple(MODE_START, null, null)), shown(raceId))
        // With the stop undone, recording works again, and 101 takes split 1, which undoing 149
        // set free.
        assertNull(engine.recordEntry(raceId, BIB, 101))
        assertEquals(Triple(BIB, 101, 1), shown(raceId).first())

        // Reset opens a fresh segment that shows nothing and clears the race's start time.
        engine.reset(raceId)
        assertEquals(emptyList<Any>(), shown(raceId))
        assertNull(container.database.raceDao().getById(raceId)!!.bibsModeStartedAtMillis)
    }

    /**
     * A minimal history line: line number, action, bib, split and the line it refers to.
     */
    private data class Line(
        val line: Long,
        val action: HistoryAction,
        val bib: Int? = null,
        val split: Int? = null,
        val ref: Long? = null,
    )

    @Test
    fun duplicateSplitRefsKeepToTheirSegmentAndSkipUndoneAndEditedEntries() {
        val lines = listOf(
            Line(1, BIB, 7, 1), Line(2, BIB, 7, 2), Line(3, BIB, 9, 3), Line(4, UNDO, 7, 2, ref = 2),
            Line(5, BIB, 9, 4), Line(6, RESET), Line(7, BIB, 9, 1), Line(8, BIB, 5, 2),
            Line(9, BIB, 7, 2, ref = 8), Line(10, BIB, 9, 3), Line(11, STOP),
        )
        /**
         * Records go in newest first.
         */
        val duplicates = findDuplicateSplitRefsPerSegment(
            records = lines.reversed(),
            lineNumberSelector = { it.line },
            refLineNumberSelector = { it.ref },
            isUndo = { it.action == UNDO },
            isReset = { it.action == RESET },
            identityKey = { it.line },
            numericBibKey = { it.bib },
            stableSortKey = { it.action },
            splitNumberKey = { it.split },
        )
        /**
         * Each flagged line maps to the splits of its bib's other visible entries in the same
         * segment: 3 to 4, 5 to 3, 7 to 3 and 10 to 1.
         */
        assertEquals(mapOf(3L to listOf(4), 5L to listOf(3), 7L to listOf(3), 10L to listOf(1)), duplicates)
    }
}
