/*
 * Loads one split for editing and saves its note. The init load reads the line, follows
 * refLineNumber back to the split's first line for its time, and reads the race's time mode start,
 * then publishes all of it with loaded set. saveNote hands the trimmed note to
 * TimeModeRepository.editSplit.
 */
package mobile.racemaster.ui.timemode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.TimeModeRepository
import mobile.racemaster.di.appContainer

/** Loads the split shown by line [splitId] and saves a new note for it as an edit line. */
class EditSplitViewModel(
    private val splitId: Long,
    private val timeModeRepository: TimeModeRepository,
    raceRepository: RaceRepository,
) : ViewModel() {
    /**
     * Starts with loaded false, which the screen uses to show nothing until the load finishes.
     */
    private val state = MutableStateFlow(EditSplitUiState())
    val uiState: StateFlow<EditSplitUiState> = state

    init {
        viewModelScope.launch {
            // A line id that is not found leaves line null, which ends up as a loaded state with
            // no split and elapsed 0.
            val line = timeModeRepository.getLine(splitId)
            // The split's time is that of its first line; an edit line only carries the edit time.
            val root =
                line?.refLineNumber?.let { timeModeRepository.getLine(line.raceId, it) } ?: line
            // Example: a time mode start of 10000 and a first line at 73500 give 63500. Without a
            // start, time minus itself gives 0, and with no line at all time is 0.
            val startedAt = line?.let { raceRepository.getRace(it.raceId)?.timeModeStartedAtMillis }
            val time = root?.timestampMillis ?: 0
            state.value = EditSplitUiState(line, time - (startedAt ?: time), loaded = true)
        }
    }

    /** A blank note clears it. */
    suspend fun saveNote(note: String) =
        timeModeRepository.editSplit(splitId, note.trim().ifBlank { null })

    /**
     * Builds the view model for one split line; the repositories come from the app container.
     */
    companion object {
        fun factory(splitId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                EditSplitViewModel(splitId, c.timeModeRepository, c.raceRepository)
            }
        }
    }
}
