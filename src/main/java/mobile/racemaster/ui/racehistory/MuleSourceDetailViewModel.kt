/*
 * Turns the repository's live record stream for one race label and source device into screen
 * state. Each emission first gets duplicate split-reference detection among records without a
 * split time. Each record is then mapped into a display row whose elapsed time comes from
 * parseElapsedClock. The resulting StateFlow is shared in the view model's scope and stays active
 * five seconds after the last collector leaves, so a quick configuration change does not restart
 * the upstream query. The companion factory takes the repository from the app container.
 */
package mobile.racemaster.ui.racehistory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.mule.MuleRepository
import mobile.racemaster.data.mule.toHistoryAction
import mobile.racemaster.data.repository.LineSyncState
import mobile.racemaster.data.repository.findDuplicateSplitRefsPerSegment
import mobile.racemaster.di.appContainer

class MuleSourceDetailViewModel(
    raceLabel: String,
    sourceDeviceId: String,
    muleRepository: MuleRepository,
) : ViewModel() {

    /**
     * Until the first emission, collectors see a default MuleSourceDetailUiState(). After that,
     * every repository emission rebuilds the whole list, and rows keep the order the repository
     * emitted them in.
     */
    val uiState: StateFlow<MuleSourceDetailUiState> =
        muleRepository
            .observeRecordsForSource(raceLabel, sourceDeviceId)
            .map { displays ->
                // Duplicate split-ref detection over this source's records that
                // carry no split time.
                val untimedRecords = displays.filter { it.record.splitTime == null }
                // Keyed by recordUuid through identityKey, so each record below looks up only its
                // own duplicate split refs; records with a split time are never checked and always
                // get an empty list.
                val dupRefs = findDuplicateSplitRefsPerSegment(
                    records = untimedRecords,
                    lineNumberSelector = { it.record.lineNumber },
                    refLineNumberSelector = { it.record.refLineNumber },
                    isUndo = { it.record.toHistoryAction() == HistoryAction.UNDO },
                    isReset = { it.record.toHistoryAction() == HistoryAction.RESET },
                    identityKey = { it.record.recordUuid },
                    numericBibKey = {
                        it.record.bibNumber?.toIntOrNull()
                    },
                    stableSortKey = { it.record.toHistoryAction() },
                    splitNumberKey = { it.record.splitNumber },
                )
                // The device name comes from the last record in the emitted list. An empty list
                // gives an empty name rather than null.
                val recorderLabel = displays.lastOrNull()?.deviceName.orEmpty()
                // A row counts as synced whenever syncedAtMillis is present. Rows with no split
                // time get elapsedMillis 0 from parseElapsedClock, so isTimeRecord is what
                // separates them from a genuine zero time.
                MuleSourceDetailUiState(
                    sourceLabel = raceLabel,
                    deviceName = recorderLabel,
                    records = displays.map { d ->
                        MulePulledRecordUi(
                            recordUuid = d.record.recordUuid,
                            action = d.record.toHistoryAction(),
                            bibNumber = d.record.bibNumber?.toIntOrNull(),
                            splitNumber = d.record.splitNumber,
                            lineNumber = d.record.lineNumber,
                            elapsedMillis = parseElapsedClock(d.record.splitTime),
                            note = d.record.note,
                            syncState = if (d.syncedAtMillis != null) LineSyncState.SYNCED
                                        else LineSyncState.NOT_SYNCED,
                            syncedToLabel = d.syncedToLabel,
                            isTimeRecord = d.record.splitTime != null,
                            isUndoMarker = d.record.toHistoryAction() == HistoryAction.UNDO,
                            editedFromLineNumber = d.record.refLineNumber,
                            dupSplitRefs =
                                dupRefs[d.record.recordUuid].orEmpty(),
                        )
                    },
                )
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MuleSourceDetailUiState(),
            )

    companion object {
        // Both arguments are captured by the initializer, so each call builds a factory bound to
        // one race label and one source device.
        fun factory(raceLabel: String, sourceDeviceId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                MuleSourceDetailViewModel(
                    raceLabel = raceLabel,
                    sourceDeviceId = sourceDeviceId,
                    muleRepository = appContainer().muleRepository,
                )
            }
        }
    }
}

/**
 * Parses a centisecond elapsed-time string ("HH:MM:SS.cc") into milliseconds.
 * Returns 0 if the string is null or malformed.
 */
fun parseElapsedClock(splitTime: String?): Long {
    // Every failure path yields 0, so a missing or malformed time looks the same as a real zero
    // time to callers.
    if (splitTime == null) return 0L
    val parts = splitTime.split(":")
    if (parts.size != 3) return 0L
    val h = parts[0].toIntOrNull() ?: return 0L
    val m = parts[1].toIntOrNull() ?: return 0L
    // The centisecond part is optional: "01:02:03" parses with cs = 0. A non-numeric seconds part
    // still returns 0 for the whole value.
    val secAndCs = parts[2].split(".")
    val s = secAndCs.getOrNull(0)?.toIntOrNull() ?: return 0L
    val cs = secAndCs.getOrNull(1)?.toIntOrNull() ?: 0   // centiseconds
    // Hours and minutes are multiplied by Long constants, so the sum is computed as Long. Example:
    // "01:02:03.45" gives (3600 + 120 + 3) × 1000 + 45 × 10 = 3,723,450 ms.
    return ((h * 3600L + m * 60L + s) * 1_000L) + (cs * 10L)
}
