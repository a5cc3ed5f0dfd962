/*
 * Shows a Compose alert dialog listing each given action as a full-width button, passing the
 * tapped one to onSelect and marking the current one with a check.
 */
package mobile.racemaster.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.ui.bibsmode.displayName
import mobile.racemaster.util.withClickSound

/**
 * Dialog for picking an entry's action type from [options]; the [current]
 * one is marked with a check.
 */
@Composable
fun ActionPickerDialog(
    options: List<HistoryAction>,
    current: HistoryAction,
    onSelect: (HistoryAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button, so a choice is made only by tapping an option; both Cancel and a
    // dismiss request call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = withClickSound(onDismiss)) { Text("Cancel") } },
        title = { Text("Change action") },
        text = {
            Column {
                // Tapping an option does not call onDismiss, so the caller must close the dialog
                // in its onSelect handling.
                options.forEach { action ->
                    TextButton(
                        onClick = withClickSound { onSelect(action) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        val label = action.displayName()
                        // Only the option equal to current gets two spaces and a check mark after
                        // its display name.
                        Text(
                            text = if (action == current) "$label  ✓" else label,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        },
    )
}
