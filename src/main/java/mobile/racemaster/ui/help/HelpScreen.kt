/*
 * A fixed help text on the modes and the mule, shown in the standard scaffold and scrollable.
 */
package mobile.racemaster.ui.help

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import mobile.racemaster.ui.components.ScreenScaffold

/**
 * trimIndent removes the shared leading indent and the first and last blank lines, so the text
 * starts at the left margin.
 */
private val HELP_TEXT = """
    Each phone at a race runs one mode.

    Time mode: a stopwatch. Start the clock, tap Split as each runner finishes, Stop at the end.
    Reset begins a new segment; Undo takes back the last line.

    Bibs mode: type each finisher's bib number in finishing order. The n-th bib gets split n,
    which matches the n-th split of the time phone. Retire records a bib that left the race.

    Checkpoint mode: the same for bibs passing a checkpoint (CP1, CP2-Bridge, ...).

    Every change is a new line in the race's history: edits and undos never rewrite old lines.
    Rows are red until a mule has taken them, orange once a mule has them and green once the
    server has confirmed them.

    Mule mode: a phone that walks between the others. It finds them over Bluetooth, pulls their
    new lines and pushes them to the race server (set the server up from the mule screen); the
    server's confirmations travel back the same way.
""".trimIndent()

/** A short text on the modes and the mule, with a way back. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Help", onBack = onBack) {
        // The text scrolls on its own, because the scaffold's column has no scrolling and the text
        // can be taller than the screen.
        Text(
            text = HELP_TEXT,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.verticalScroll(rememberScrollState()),
        )
    }
}
