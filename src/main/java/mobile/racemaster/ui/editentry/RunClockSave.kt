/*
 * Saves the clock note through the view model and writes the outcome into Compose state.
 */
package mobile.racemaster.ui.editentry

import androidx.compose.runtime.MutableState

internal suspend fun runClockSave(
    viewModel: EditEntryViewModel,
    onSaved: () -> Unit,
    noteText: MutableState<String>,
    clockError: MutableState<String?>,
) {
    val err = viewModel.saveClockNote(noteText.value)
    // A null result clears any earlier error; a non-null message stays shown and onSaved is
    // skipped.
    clockError.value = err
    if (err == null) onSaved()
}
