/*
 * Draws the time-mode stopwatch from the state that TimeModeViewModel publishes. When loading has
 * finished with no active race, it shows only a New race button. Otherwise it shows the race
 * label, a live clock, the control buttons, the sync summary and the segment's rows. Each button's
 * enabled flag comes from the race fields: Start needs no start time, Split and Stop need a
 * running clock, and Reset needs a start time or rows. Taps call the view model's actions, which
 * act on whichever race its current state holds. ElapsedClock keeps its own current-time reading,
 * which a per-frame loop refreshes only while the clock runs.
 */
package mobile.racemaster.ui.timemode

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.data.repository.isTimeClockRunning
import mobile.racemaster.ui.bibsmode.displayName
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.ui.components.SplitRow
import mobile.racemaster.ui.components.UndoLastButton
import mobile.racemaster.util.formatElapsedSplitTime
import mobile.racemaster.util.formatTimeOfDayOrNever
import mobile.racemaster.util.withClickSound

/**
 * The stopwatch: the active race's label, the running clock, Start / Split / Stop / Reset / Undo,
 * the sync counts and the current segment's rows, newest first. Without an active race it offers
 * a new one.
 */
@Composable
fun TimeModeScreen(
    onBack: () -> Unit,
    onStandaloneNewRace: () -> Unit,
    onActiveRaceClick: (Long) -> Unit,
    onOpenSplitEditor: (Long) -> Unit,
    viewModel: TimeModeViewModel = viewModel(factory = TimeModeViewModel.factory),
) {
    // The state is collected only while the lifecycle is at least started, and the view model
    // keeps its upstream alive for 5 s after the last collector leaves.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val race = state.race
    ScreenScaffold(title = "Time mode", onBack = onBack) {
        // The state before loading also has a null race, so without the loaded check the New race
        // button would flash up while the race is still being read.
        if (state.loaded && race == null) {
            Button(
                onClick = withClickSound(onStandaloneNewRace),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("New race")
            }
        }
        if (race != null) {
            // Split and Stop both read this value, so they always enable and disable together.
            val running = race.isTimeClockRunning()
            TextButton(onClick = withClickSound { onActiveRaceClick(race.id) }) { Text(race.label) }
            ElapsedClock(
                startedAtMillis = race.timeModeStartedAtMillis,
                stoppedAtMillis = race.timeModeStoppedAtMillis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start is enabled only while no start time is stored, so a started or stopped
                // clock cannot be started again until that field is cleared.
                Button(
                    onClick = withClickSound(viewModel::start),
                    enabled = race.timeModeStartedAtMillis == null,
                    modifier = Modifier.weight(1f),
                ) { Text("Start") }
                // The label shows the race's next split number, e.g. timeModeNextSplit 3 gives
                // "Split #3".
                Button(
                    onClick = withClickSound(viewModel::split),
                    enabled = running,
                    modifier = Modifier.weight(1f),
                ) { Text("Split #${race.timeModeNextSplit}") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = withClickSound(viewModel::stop),
                    enabled = running,
                    modifier = Modifier.weight(1f),
                ) { Text("Stop") }
                // With no start time and an empty row list, there is nothing to reset and the
                // button stays disabled.
                OutlinedButton(
                    onClick = withClickSound(viewModel::reset),
                    enabled = race.timeModeStartedAtMillis != null || state.rows.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { Text("Reset") }
            }
            UndoLastButton(enabled = state.canUndo, onClick = viewModel::undoLast)
            Text(
                text = "Unsynced: ${state.unsyncedCount} · " +
                    "Last synced: ${formatTimeOfDayOrNever(state.lastSyncedAtMillis)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Unkeyed, so the list holds its place by index and a new row shows at the top.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // A row whose editable flag is false gets a null onClick, so only editable rows
                // open the split editor with their line id.
                items(state.rows) { row ->
                    SplitRow(
                        splitNumber = row.splitNumber,
                        elapsedMillis = row.elapsedMillis,
                        actionLabel = row.action.displayName(),
                        note = row.note,
                        syncState = row.syncState,
                        onClick = if (row.editable) ({ onOpenSplitEditor(row.lineId) }) else null,
                        syncedToLabel = row.syncedToLabel,
                        editedFromLineNumber = row.editedFromLineNumber,
                    )
                }
            }
        }
    }
}

/**
 * The time since the start: zero before it, held once stopped, and ticking each frame while the
 * clock runs. The ticks are an infinite animation, which the Compose test harness cancels, so
 * tests see the time read when the clock (re)started and can still go idle.
 */
@Composable
private fun ElapsedClock(startedAtMillis: Long?, stoppedAtMillis: Long?) {
    // This first reading is also the value the clock holds when no frames are delivered, as under
    // the test harness.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    if (startedAtMillis != null && stoppedAtMillis == null) {
        // The effect exists only while the clock is started and not stopped, so stopping removes
        // it and cancels the loop. It is keyed on the start time, so a restart with a new start
        // time launches a fresh loop.
        LaunchedEffect(startedAtMillis) {
            while (true) {
                nowMillis = System.currentTimeMillis()
                // Suspends until the next frame, so nowMillis changes at most once per frame
                // rather than in a busy loop.
                withInfiniteAnimationFrameMillis { }
            }
        }
    }
    // Example: a start at 10_000 and a stop at 75_500 give 65_500, shown as "01:05.50". While the
    // clock runs, nowMillis takes the place of the stop time.
    val elapsed =
        if (startedAtMillis == null) 0 else (stoppedAtMillis ?: nowMillis) - startedAtMillis
    Text(text = formatElapsedSplitTime(elapsed), style = MaterialTheme.typography.displayMedium)
}
