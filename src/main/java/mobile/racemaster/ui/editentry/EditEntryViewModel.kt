/*
 * Loads one history entry and its race's bib range a single time, then turns saves into edit lines
 * through the mode's engine. uiState starts unloaded and flips to loaded once after init's read,
 * even when the entry is missing. Both save methods read the entry from that state, so calling
 * them before the load finishes returns "Entry not found". Entry saves are checked against the bib
 * range first, while clock-note saves keep the line's bib and action.
 */
package mobile.racemaster.ui.editentry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.repository.EntryLogModeEngine
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.bibError
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.di.appContainer

/**
 * The entry editor of bibs and checkpoint modes: loads the entry and its race's bib range once,
 * then saves each change as an edit line of [engine]'s mode.
 */
class EditEntryViewModel(
    private val engine: EntryLogModeEngine,
    raceRepository: RaceRepository,
    entryId: Long,
) : ViewModel() {
    /**
     * Only this class writes the state; the screen sees it read-only through uiState.
     */
    private val state = MutableStateFlow(EditEntryUiState())
    val uiState: StateFlow<EditEntryUiState> = state.asStateFlow()

    init {
        // The race is fetched only when the entry exists. A missing race leaves both range values
        // null.
        viewModelScope.launch {
            val entry = engine.getEntry(entryId)
            val race = entry?.let { raceRepository.getRace(it.raceId) }
            // The arguments are positional: entry, the loaded flag, then the range start and
            // count.
            state.value = EditEntryUiState(
                entry,
                loaded = true,
                race?.bibsRangeStart,
                race?.bibsRangeCount,
            )
        }
    }

    /**
     * Saves [bib], [type] and [note] as an edit of the entry; returns why it was refused, or null.
     */
    suspend fun saveEntry(bib: Int?, type: HistoryAction, note: String?): String? {
        val current = uiState.value
        val entry = current.entry ?: return "Entry not found"
        // A refusal from bibError returns before anything is written, so nothing reaches the
        // engine.
        bibError(bib, current.raceBibsRangeStart, current.raceBibsRangeCount)?.let { return it }
        engine.saveEdit(entry, bib, type, note)
        return null
    }

    /** Saves [note] on the clock line; its time and split number stay. */
    suspend fun saveClockNote(note: String): String? {
        val entry = uiState.value.entry ?: return "Entry not found"
        // The bib and action are passed back unchanged. A note that is blank after trimming, such
        // as "  ", is saved as null.
        engine.saveEdit(entry, entry.bibNumber, entry.action, note.trim().ifBlank { null })
        return null
    }

    companion object {
        /** The editor over the history of [mode] (checkpoint or bibs). */
        fun factory(mode: AppMode, entryId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                // Only AppMode.CP selects the checkpoint repository; every other mode uses the
                // bibs repository.
                val engine = if (mode == AppMode.CP) c.cpModeRepository else c.bibsModeRepository
                EditEntryViewModel(engine, c.raceRepository, entryId)
            }
        }
    }
}
