/*
 * Renders a race's archived log. historyRowLabel builds a row's text, and HistoryLineRow maps one
 * line's fields onto a SplitRow. HistoryLineRow uses refLineNumber either as the line an undo
 * marker undoes or as the "Edited from" reference, never both. RaceHistoryDetailScreen collects
 * the race and its lines and lists each line with its mode name as prefix.
 */
package mobile.racemaster.ui.racehistory

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.formatLineRef
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.data.repository.LineSyncState
import mobile.racemaster.ui.bibsmode.displayName
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.ui.components.SplitRow

/**
 * A history row's label: the action with its bib, the split refs of the bib's other records
 * when it is a duplicate, and the line's number, which "Edited from" and undo markers name. An
 * undo marker reads "Undo line N".
 */
internal fun historyRowLabel(
    lineNumber: Long,
    action: HistoryAction,
    bibNumber: Int?,
    dupSplitRefs: List<Int>,
    undoneLineNumber: Long?,
): String = buildString {
    append(action.displayName())
    // The undone line comes right after the action, ahead of any bib.
    if (undoneLineNumber != null) append(" ${formatLineRef(undoneLineNumber)}")
    if (bibNumber != null) append(" $bibNumber")
    // An empty list adds nothing, so a bib that is not a duplicate shows no "also at" part.
    if (dupSplitRefs.isNotEmpty()) {
        append(", also at ${dupSplitRefs.joinToString { formatSplitRef(it) }}")
    }
    append(" (${formatLineRef(lineNumber)})")
}

/**
 * One read-only line of a log as a SplitRow, labelled by [historyRowLabel] after [labelPrefix].
 * An undo marker names the line it undoes in its label; any other line with [refLineNumber]
 * shows it as "Edited from".
 */
@Composable
internal fun HistoryLineRow(
    labelPrefix: String,
    lineNumber: Long,
    action: HistoryAction,
    bibNumber: Int?,
    splitNumber: Int?,
    elapsedMillis: Long,
    dupSplitRefs: List<Int>,
    refLineNumber: Long?,
    isUndoMarker: Boolean,
    note: String?,
    syncState: LineSyncState,
    syncedToLabel: String?,
) {
    // takeIf and takeUnless on the same flag send refLineNumber to exactly one of its two uses:
    // the undo label or editedFromLineNumber.
    SplitRow(
        splitNumber = splitNumber,
        elapsedMillis = elapsedMillis,
        actionLabel = labelPrefix + historyRowLabel(
            lineNumber = lineNumber,
            action = action,
            bibNumber = bibNumber,
            dupSplitRefs = dupSplitRefs,
            undoneLineNumber = refLineNumber.takeIf { isUndoMarker },
        ),
        note = note,
        syncState = syncState,
        syncedToLabel = syncedToLabel,
        editedFromLineNumber = refLineNumber.takeUnless { isUndoMarker },
    )
}

/** A race's whole log, read-only: each line with its mode, sync state and servers synced to. */
@Composable
fun RaceHistoryDetailScreen(
    raceId: Long,
    onBack: () -> Unit,
    viewModel: RaceHistoryDetailViewModel =
        viewModel(factory = RaceHistoryDetailViewModel.factory(raceId)),
) {
    // race is null until loaded and after deletion; the title is then empty and the location line
    // is left out.
    val race by viewModel.race.collectAsStateWithLifecycle()
    val lines by viewModel.lines.collectAsStateWithLifecycle()
    ScreenScaffold(title = race?.label.orEmpty(), onBack = onBack) {
        race?.let { Text("${it.location}, created by ${it.createdByDeviceName}") }
        // "No lines" shows above an empty LazyColumn, so the header and title stay in place.
        if (lines.isEmpty()) Text("No lines")
        LazyColumn {
            // Keyed by line id; archivedLines maps each entity to one row, so the ids must be
            // unique for LazyColumn.
            items(lines, key = { it.id }) { line ->
                HistoryLineRow(
                    labelPrefix = "${line.mode.label()}: ",
                    lineNumber = line.lineNumber,
                    action = line.action,
                    bibNumber = line.bibNumber,
                    splitNumber = line.splitNumber,
                    elapsedMillis = line.elapsedMillis,
                    dupSplitRefs = line.dupSplitRefs,
                    refLineNumber = line.editedFromLineNumber,
                    isUndoMarker = line.isUndoMarker,
                    note = line.note,
                    syncState = line.syncState,
                    syncedToLabel = line.syncedTo.joinToString(),
                )
            }
        }
    }
}
