/*
 * Saves the current name, course and location text together with the optional start and count,
 * then passes the returned race id on.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.runtime.MutableState

suspend fun saveRaceAction(
    viewModel: RaceDetailsViewModel,
    start: Int?,
    count: Int?,
    onSaved: (Long) -> Unit,
    name: MutableState<String>,
    course: MutableState<String>,
    location: MutableState<String>) {

    val raceId = viewModel.save(
        name.value,
        course.value,
        location.value,
        start, count
    )
    // Runs only after save returns, with its id.
    onSaved(raceId)
}
