package mobile.racemaster

import android.app.Application
import mobile.racemaster.di.AppContainer

/** Creates the [AppContainer] once, when the process starts. */
class RacemasterApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
