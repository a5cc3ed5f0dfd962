/*
 * Shows one split entry as a Compose row, coloured by its sync state. A Column holds a main Row
 * with the split reference, the elapsed time, the action label and an optional note. Below that
 * Row, up to two smaller lines can follow: one for an edit source and one for a sync target. The
 * row reacts to taps only when a click handler is passed in.
 */
package mobile.racemaster.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mobile.racemaster.data.db.entity.formatLineRef
import mobile.racemaster.data.db.entity.formatSplitRef
import mobile.racemaster.data.repository.LineSyncState
import mobile.racemaster.ui.theme.relayedOrange
import mobile.racemaster.ui.theme.syncedGreen
import mobile.racemaster.ui.theme.unsyncedRed
import mobile.racemaster.util.formatElapsedSplitTime
import mobile.racemaster.util.withClickSound

@Composable
fun SplitRow(
    splitNumber: Int?,
    elapsedMillis: Long,
    actionLabel: String,
    note: String?,
    syncState: LineSyncState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    syncedToLabel: String? = null,
    editedFromLineNumber: Long? = null
) {
    // This `when` is an expression with no else branch, so it must cover every LineSyncState
    // value. The chosen colour is then applied to every Text in the entry.
    val color = when (syncState) {
        LineSyncState.SYNCED -> syncedGreen
        LineSyncState.RELAYED -> relayedOrange
        LineSyncState.NOT_SYNCED -> unsyncedRed
    }
    // Clickable is chained before padding, so the padded area is also tappable.
    val rowModifier = if (onClick != null) {
        modifier
            .fillMaxWidth()
            .clickable(onClick = withClickSound(onClick))
    } else {
        modifier.fillMaxWidth()
    }

    Column(
        modifier = rowModifier.padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed widths (40dp, then 72dp) keep the reference and time columns lined up across
            // stacked rows.
            Text(
                text = formatSplitRef(splitNumber),
                modifier = Modifier.width(40.dp),
                color = color,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = formatElapsedSplitTime(elapsedMillis),
                modifier = Modifier.width(72.dp),
                color = color,
                style = MaterialTheme.typography.bodyLarge
            )
            // The action label and a present note each take weight 1f, so they split the remaining
            // width evenly. Without a note, the label gets all of it.
            Text(
                text = actionLabel,
                modifier = Modifier.weight(1f),
                color = color,
                style = MaterialTheme.typography.bodyLarge
            )
            // Null, empty and whitespace-only notes are all hidden.
            if (!note.isNullOrBlank()) {
                Text(
                    text = note,
                    modifier = Modifier.weight(1f),
                    color = color,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Zero is non-null, so a line number of 0 still shows this line.
        if (editedFromLineNumber != null) {
            Text(
                text = "Edited from ${formatLineRef(editedFromLineNumber)}",
                color = color,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A blank label is skipped just like a null one.
        if (!syncedToLabel.isNullOrBlank()) {
            Text(
                text = "Synced to: $syncedToLabel",
                color = color,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
