package mobile.racemaster.ui.mulemode

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

@Composable
fun MuleModeScreen(onBack: () -> Unit, onOpenServerSetup: () -> Unit) = ScreenScaffold("Mule mode", onBack) {
    OutlinedButton(onClick = withClickSound(onOpenServerSetup)) { Text("Server setup") }
}
