/*
 * Reads bib, action and note from Compose state, normalises them, saves through the view model and
 * sets or clears the error text.
 */
package mobile.racemaster.ui.editentry

import androidx.compose.runtime.MutableState
import mobile.racemaster.data.db.entity.HistoryAction

internal suspend fun runEntrySave(
    viewModel: EditEntryViewModel,
    needsBib: Boolean,
    onSaved: () -> Unit,
    bibText: MutableState<String>,
    editType: MutableState<HistoryAction?>,
    noteText: MutableState<String>,
    entryError: MutableState<String?>,
) {
    // Text such as "12a" parses to null and is still passed on; without needsBib the bib is always
    // null.
    val bib = if (needsBib) bibText.value.toIntOrNull() else null
    // editType must be set first, since null throws here before anything is saved.
    val type = editType.value!!
    // Blank notes such as "  " are saved as null.
    val note = noteText.value.trim().ifBlank { null }
    val err = viewModel.saveEntry(bib, type, note)
    entryError.value = err
    if (err == null) onSaved()
}
