/*
 * Sets up the app's single screen. On first creation it asks once for the Bluetooth permissions
 * that both serving and scanning need. It then composes the theme, a surface filling the window,
 * and a column with the banner above the navigation host.
 */
package mobile.racemaster

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import mobile.racemaster.data.mule.MuleSyncEngine
import mobile.racemaster.data.mule.PeripheralSyncController
import mobile.racemaster.navigation.RacemasterNavHost
import mobile.racemaster.ui.components.AppBanner
import mobile.racemaster.ui.theme.RacemasterTheme

/** The app's one activity: the theme around the server banner and the navigation graph. */
class MainActivity : ComponentActivity() {
    /** Asks for the runtime permissions that serving records over Bluetooth and scanning need. */
    private val bluetoothPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            (application as RacemasterApplication).peripheralSyncController.onPermissionsAnswered()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the activity is being recreated, for example after rotation, so the
        // request is not repeated. The launcher's callback tells the peripheral controller once
        // the user answers, whatever the answer is.
        if (savedInstanceState == null) {
            bluetoothPermissions.launch(
                PeripheralSyncController.runtimePermissions + MuleSyncEngine.scanPermission,
            )
        }
        setContent {
            RacemasterTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column {
                        AppBanner()
                        RacemasterNavHost()
                    }
                }
            }
        }
    }
}
