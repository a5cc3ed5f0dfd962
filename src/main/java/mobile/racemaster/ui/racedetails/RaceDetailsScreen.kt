/*
 * Builds the race form for a new or existing race in the given mode. The view model supplies the
 * race to edit and the course and location suggestions; the field values are held locally in
 * Compose state. Save checks the name, and the location in checkpoint mode, then hands the parsed
 * values to saveRaceAction. Cancel goes through cancelRaceAction. The bib fields, shown only in
 * bibs mode, are scrolled into view when focused or when the keyboard height changes.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import mobile.racemaster.data.repository.isValidCpLocation
import mobile.racemaster.data.repository.isValidRaceName
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

/**
 * The race form: name, course and location (each with its stored history, then the defaults,
 * to pick from), and for bibs mode the bib range. Save creates the race, or updates the one with
 * [raceId], and opens the mode's screen; Cancel gives up the race, so that none is active.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RaceDetailsScreen(
    mode: AppMode,
    raceId: Long?,
    onStartRace: (Long) -> Unit,
    onNavigateUp: () -> Unit,
    viewModel: RaceDetailsViewModel =
        viewModel(factory = RaceDetailsViewModel.factory(mode, raceId)),
) {
    // Null for a new race and until an edited race loads; a change triggers the fill effect below.
    val race by viewModel.race.collectAsStateWithLifecycle()
    val courseOptions by viewModel.courseOptions.collectAsStateWithLifecycle()
    val locationOptions by viewModel.locationOptions.collectAsStateWithLifecycle()
    // The field values live only in this composition through remember, not in the view model.
    val name = remember { mutableStateOf("") }
    val course = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val start = remember { mutableStateOf("") }
    val count = remember { mutableStateOf("") }
    // Stay null until Save is pressed, so a new form shows no errors before the first attempt.
    val nameError = remember { mutableStateOf<String?>(null) }
    val locationError = remember { mutableStateOf<String?>(null) }
    // Guards against starting a second save while one is running; it is also passed to
    // cancelRaceAction.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // One requester per bib field, attached by bringIntoViewRequester below.
    val startFieldRequester = remember { BringIntoViewRequester() }
    val countFieldRequester = remember { BringIntoViewRequester() }

    // An edited race fills the form once it is loaded.
    LaunchedEffect(race) {
        // Runs again each time race changes; a null race leaves whatever the user has typed.
        race?.let {
            name.value = it.name
            course.value = it.course
            location.value = it.location
            // A race with no bib range fills the bib fields with empty strings.
            start.value = it.bibsRangeStart?.toString().orEmpty()
            count.value = it.bibsRangeCount?.toString().orEmpty()
        }
    }
    // The keyboard inset in pixels, which is 0 while the keyboard is hidden.
    val imeBottomPx = WindowInsets.ime.getBottom(LocalDensity.current)
    // Restarts on every change in keyboard height, passing the new inset and the form's scroll
    // state to scrollToBottomAction.
    LaunchedEffect(imeBottomPx) { scrollToBottomAction(imeBottomPx, scrollState) }

    ScreenScaffold(
        title = if (raceId == null) "New race" else "Race details",
        onBack = onNavigateUp,
    ) {
        Column(
            modifier = Modifier.verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the name and location fields can show an error; course and the bib fields
            // always pass null.
            FormField(label = "Race name", state = name, error = nameError.value)
            FormField(label = "Course", state = course, error = null)
            // Tapping a suggestion replaces the course text entirely.
            Suggestions(options = courseOptions) { course.value = it }
            FormField(label = "Location", state = location, error = locationError.value)
            Suggestions(options = locationOptions) { location.value = it }
            // In other modes the bib fields are not shown, so start and count stay empty unless a
            // loaded race filled them.
            if (mode == AppMode.BIBS) {
                FormField(
                    label = "First bib", state = start, error = null, number = true,
                    modifier = Modifier.bringIntoViewRequester(startFieldRequester).onFocusChanged {
                        // Only gaining focus triggers the scroll; losing focus does nothing.
                        if (it.isFocused) {
                            scope.launch { bringStartFieldIntoView(startFieldRequester) }
                        }
                    },
                )
                FormField(
                    label = "Number of bibs", state = count, error = null, number = true,
                    modifier = Modifier.bringIntoViewRequester(countFieldRequester).onFocusChanged {
                        if (it.isFocused) {
                            scope.launch { bringCountFieldIntoView(countFieldRequester) }
                        }
                    },
                )
            }
            // The checks run again on every press, so fixing a field and pressing Save clears its
            // error.
            Button(
                onClick = withClickSound {
                    nameError.value =
                        if (isValidRaceName(name.value)) null
                        else "Use letters, digits and hyphens only"
                    // The location is validated only in CP mode; other modes accept any location,
                    // including an empty one.
                    locationError.value =
                        if (mode != AppMode.CP || isValidCpLocation(location.value)) null
                        else "A checkpoint is CP1, CP2, … optionally followed by -name"
                    // The save runs only when both checks pass and no save is in progress.
                    if (nameError.value == null && locationError.value == null && !isSaving.value) {
                        isSaving.value = true
                        scope.launch {
                            // The bib fields hold digits only, so toIntOrNull gives null only for
                            // an empty field or a value too large for Int, such as "99999999999".
                            saveRaceAction(
                                viewModel, start.value.toIntOrNull(), count.value.toIntOrNull(),
                                onStartRace, name, course, location,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            OutlinedButton(
                onClick = withClickSound {
                    // Cancel has no isSaving guard here; it passes the flag on to
                    // cancelRaceAction.
                    scope.launch { cancelRaceAction(viewModel, onNavigateUp, isSaving) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Cancel") }
        }
    }
}

/** One text field with its error under it; a number field takes digits only. */
@Composable
private fun FormField(
    label: String,
    state: MutableState<String>,
    error: String?,
    number: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // In number mode every non-digit is dropped, so typing or pasting "12a3" leaves "123".
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = if (number) it.filter(Char::isDigit) else it },
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = if (number) {
            // The numeric keyboard is only a hint; the digit filter above is what enforces digits.
            KeyboardOptions(keyboardType = KeyboardType.Number)
        } else {
            KeyboardOptions.Default
        },
        modifier = modifier.fillMaxWidth(),
    )
}

/** The stored and default values of a field, tapped to fill it. */
@Composable
private fun Suggestions(options: List<String>, onPick: (String) -> Unit) {
    // Scrolls sideways so that long option lists do not wrap; an empty list draws an empty row.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip has its own click sound and hands its exact text to onPick.
        options.forEach { option ->
            AssistChip(onClick = withClickSound { onPick(option) }, label = { Text(option) })
        }
    }
}
