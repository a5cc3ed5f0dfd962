/*
 * Sets the app's light color scheme and defines the three sync state text colors, which are used
 * outside the scheme; unsyncedRed also marks rows too old to sync.
 */
package mobile.racemaster.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Text color of a line that the server has confirmed. */
val syncedGreen = Color(0xFF2E7D32)

/** Text color of a line that a mule has taken but the server has not yet confirmed. */
val relayedOrange = Color(0xFFE65100)

/** Text color of a line that no one has taken yet. */
val unsyncedRed = Color(0xFFC62828)

/**
 * Only primary and secondary are set; every other role keeps lightColorScheme's default.
 */
private val RacemasterColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00897B),
)

/**
 * Wraps content in MaterialTheme with this scheme; typography and shapes stay at their defaults.
 */
@Composable
fun RacemasterTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RacemasterColors, content = content)
}
