/*
 * Turns three settings flows and a counter of permission answers into one on/off value, and starts
 * or stops the sync service only when that value changes. The counter's value is never used: it
 * only makes combine run again, so the permission check is repeated after the user answers. The
 * running flag remembers whether the last start succeeded, so a stop is sent only after a start
 * that went through. Call start once, with a scope that lives as long as the service should be
 * managed; onPermissionsAnswered may be called at any time after that.
 */
package mobile.racemaster.data.mule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.data.settings.SettingsRepository

/**
 * Runs [PeripheralSyncService] while a timing mode (TIME, BIBS, CP) has an active race,
 * Bluetooth is not switched off in settings and the runtime Bluetooth permissions are granted,
 * and stops it otherwise. The app starts it once; MainActivity tells it when the user answered
 * the permission request, since no settings flow changes then.
 */
class PeripheralSyncController(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * Counts permission answers; each new count triggers a fresh run of the combine lambda.
     */
    private val permissionAnswers = MutableStateFlow(0)
    /**
     * Written only by serve, which collect calls one value at a time, so no locking is needed.
     */
    private var running = false

    fun start(scope: CoroutineScope) {
        scope.launch {
            // distinctUntilChanged stops a change that leaves the result the same from reaching
            // serve, such as TIME switching to BIBS while the same race stays active.
            combine(
                settingsRepository.appMode,
                settingsRepository.activeRaceId,
                settingsRepository.bluetoothOff,
                permissionAnswers,
            ) { mode, raceId, bluetoothOff, _ ->
                mode in TIMING_MODES && raceId != null && !bluetoothOff && hasBluetoothPermissions()
            }.distinctUntilChanged().collect(::serve)
        }
    }

    fun onPermissionsAnswered() {
        // The count goes from 0 to 1, then 1 to 2, and so on, so the StateFlow always gets a new
        // value, even when the permissions are granted again unchanged.
        permissionAnswers.value++
    }

    private fun serve(on: Boolean) {
        val intent = Intent(context, PeripheralSyncService::class.java)
        if (on) {
            // Android refuses to start a foreground service while the app is in the background.
            running = runCatching { ContextCompat.startForegroundService(context, intent) }
                .isSuccess
        } else if (running) {
            // If the start threw, running is still false and no stop is sent for a service that
            // never started.
            context.stopService(intent)
            running = false
        }
    }

    /**
     * Before Android 12 the list is empty, so all() returns true and only the settings decide.
     */
    private fun hasBluetoothPermissions(): Boolean = SERVING_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private val TIMING_MODES = setOf(AppMode.TIME, AppMode.BIBS, AppMode.CP)

        /** Serving needs these (granted at install before Android 12). */
        private val SERVING_PERMISSIONS =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            } else {
                emptyList()
            }

        /**
         * What MainActivity asks for: the serving permissions and, from Android 13, notifications.
         */
        val runtimePermissions: Array<String> =
            (
                SERVING_PERMISSIONS +
                    listOfNotNull(
                        Manifest.permission.POST_NOTIFICATIONS
                            .takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
                    )
            ).toTypedArray()
    }
}
