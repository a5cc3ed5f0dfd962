/*
 * Builds the app-wide dependencies once per process and keeps them; activities reach them by
 * casting the application.
 */
package mobile.racemaster

import android.app.Application
import kotlinx.coroutines.MainScope
import mobile.racemaster.data.mule.PeripheralSyncController
import mobile.racemaster.di.AppContainer

/**
 * Creates the [AppContainer] once, when the process starts, and starts the
 * [PeripheralSyncController] that serves records to mules while a timing mode runs.
 */
class RacemasterApplication : Application() {
    lateinit var container: AppContainer
        private set

    lateinit var peripheralSyncController: PeripheralSyncController
        private set

    override fun onCreate() {
        super.onCreate()
        // The container must exist first, because the controller is built from its settings
        // repository.
        container = AppContainer(this)
        peripheralSyncController = PeripheralSyncController(this, container.settingsRepository)
        // MainScope runs on the main thread and is not kept anywhere, so nothing here cancels it.
        peripheralSyncController.start(MainScope())
    }
}
