/*
 * Clears the race in the view model, resets the saving flag to false, then calls onCancel.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.runtime.MutableState

suspend fun cancelRaceAction(
    viewModel: RaceDetailsViewModel,
    onCancel: () -> Unit,
    isSaving: MutableState<Boolean>
) {
    viewModel.clearRace()
    isSaving.value = false

    onCancel()
}
