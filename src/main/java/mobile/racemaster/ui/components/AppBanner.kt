/*
 * The banner shown above every screen: it draws the logo next to a line of text naming the sync
 * server's status. The banner collects its view model's serverStatus StateFlow, takes the status
 * field of each value and turns it into words with ServerStatus.label. Because the view model
 * comes from viewModel() with the shared factory, every banner in the same owner reads the same
 * instance.
 */
package mobile.racemaster.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.R
import mobile.racemaster.data.mule.ServerStatus

/** The server status in words, as the banner shows it. */
fun ServerStatus.label(): String = when (this) {
    // The when is exhaustive with no else, so each new ServerStatus value needs its own text here
    // before the code compiles.
    ServerStatus.UNKNOWN -> "Server: not set"
    ServerStatus.ONLINE -> "Server: online"
    ServerStatus.OFFLINE -> "Server: offline"
    ServerStatus.INVALID -> "Server: invalid answer"
    ServerStatus.PAUSED -> "Server: sync paused"
}

/** The app's banner above every screen: the logo and the sync server's status. */
@Composable
fun AppBanner(
    modifier: Modifier = Modifier,
    viewModel: AppBannerViewModel = viewModel(factory = AppBannerViewModel.Factory),
) {
    // Collection pauses while the lifecycle is below STARTED, so the text updates only while the
    // screen is visible.
    val state by viewModel.serverStatus.collectAsStateWithLifecycle()
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo has a fixed 24 by 96 dp size; its contentDescription is the text that
        // accessibility services read out.
        Image(
            painter = painterResource(R.drawable.ic_racemaster_banner),
            contentDescription = "Racemaster",
            modifier = Modifier.height(24.dp).width(96.dp),
        )
        // Only the status field is shown; other fields of the banner state do not reach the
        // screen.
        Text(text = state.status.label(), style = MaterialTheme.typography.labelLarge)
    }
}
