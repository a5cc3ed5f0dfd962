/*
 * Builds the app's object graph by hand. The database and the DataStore come first, the client and
 * repositories are built over their DAOs and settings, and the sync engine comes last because it
 * takes most of the others. Properties are initialized in declaration order, so each one can use
 * only what is declared above it.
 */
package mobile.racemaster.di

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import mobile.racemaster.data.db.RacemasterDatabase
import mobile.racemaster.data.db.RacemasterDatabase_Impl
import mobile.racemaster.data.mule.MuleRepository
import mobile.racemaster.data.mule.MuleSyncClient
import mobile.racemaster.data.mule.MuleSyncEngine
import mobile.racemaster.data.mule.ServerStatusRepository
import mobile.racemaster.data.repository.BibsModeRepository
import mobile.racemaster.data.repository.CpModeRepository
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.TimeModeRepository
import mobile.racemaster.data.settings.SettingsRepository

/**
 * Creates the app's long-lived objects once, for the whole process: the Room database, the
 * settings DataStore, the repositories over them and the sync server's client. View models and
 * services take what they need from here (CreationExtras.appContainer()).
 */
class AppContainer(context: Context) {
    /**
     * The factory lambda hands Room the generated RacemasterDatabase_Impl directly, so Room does
     * not have to locate the implementation class itself.
     */
    val database: RacemasterDatabase =
        Room.databaseBuilder(context, "racemaster.db") { RacemasterDatabase_Impl() }.build()

    /**
     * DataStore allows only one active instance per file in a process, so this container has to be
     * built only once.
     */
    val settingsRepository = SettingsRepository(
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") },
    )

    val muleSyncClient = MuleSyncClient()
    /**
     * Shares the single client with the sync engine, and nothing polls until startPolling is
     * called.
     */
    val serverStatusRepository = ServerStatusRepository(muleSyncClient)

    val raceRepository = RaceRepository(database.raceDao())
    val timeModeRepository =
        TimeModeRepository(database.raceDao(), database.historyLineDao(), database.lineSyncDao())
    /**
     * The bibs and checkpoint repositories share the same three DAOs and differ only in their
     * HistoryMode and column adapter.
     */
    val bibsModeRepository =
        BibsModeRepository(database.raceDao(), database.historyLineDao(), database.lineSyncDao())
    val cpModeRepository =
        CpModeRepository(database.raceDao(), database.historyLineDao(), database.lineSyncDao())
    /**
     * Reads and writes settings through the same settingsRepository instance that the engine
     * receives below.
     */
    val muleRepository = MuleRepository(database.pulledRecordDao(), settingsRepository)
    /**
     * The arguments are positional, so their order must match the MuleSyncEngine constructor.
     */
    val muleSyncEngine = MuleSyncEngine(
        muleRepository,
        raceRepository,
        timeModeRepository,
        bibsModeRepository,
        cpModeRepository,
        settingsRepository,
        database.knownDeviceDao(),
        muleSyncClient,
    )
}
