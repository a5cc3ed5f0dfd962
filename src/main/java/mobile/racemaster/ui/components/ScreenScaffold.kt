/*
 * Frames a screen in one padded column: an optional back button, the title, then the caller's
 * content in the same ColumnScope, so children can use weight.
 */
package mobile.racemaster.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mobile.racemaster.util.withClickSound

/** A screen's frame: a back button and title on top, then the content in a column. */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // A null onBack leaves out the back button entirely.
        if (onBack != null) {
            TextButton(onClick = withClickSound(onBack)) { Text("< Back") }
        }
        Text(text = title, style = MaterialTheme.typography.headlineSmall)
        // content runs as the column's own scope, so weight and column arrangement apply to its
        // children.
        content()
    }
}
