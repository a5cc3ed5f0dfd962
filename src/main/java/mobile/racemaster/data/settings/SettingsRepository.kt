package mobile.racemaster.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

internal val DEFAULT_COURSES =
    listOf("Seniors", "Juniors", "Pairs")

/**
 * Eleven entries: Finish, Start, then CP1 through CP9.
 */
internal val DEFAULT_LOCATIONS =
    listOf("Finish", "Start") + (1..9).map { "CP$it" }

/** Maximum number of entries kept in a history list. */
private const val MAX_HISTORY_ENTRIES = 20

/** Default maximum age, in days, for server sync. */
const val DEFAULT_SERVER_SYNC_MAX_AGE_DAYS = 2

/**
 * The app's settings, kept in one preferences DataStore: the active race and app mode, this
 * device's id and name, the sync server session and its setup draft and history, the sync
 * switches, and the course and location histories that the race form offers.
 *
 * Every flow is built by one of the *Flow classes of this package over [DataStore.data]; every
 * write is one `edit` that runs one of this package's MutablePreferences extensions.
 */
class SettingsRepository(private val dataStore: DataStore<Preferences>) {

    object Keys {
        val ACTIVE_RACE_ID = longPreferencesKey("active_race_id")
        val APP_MODE = stringPreferencesKey("app_mode")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DEVICE_NAME = stringPreferencesKey("device_name")
        val DRAFT_SERVER_URL = stringPreferencesKey("draft_server_url")
        val DRAFT_USERNAME = stringPreferencesKey("draft_username")
        val DRAFT_PASSWORD = stringPreferencesKey("draft_password")
        val SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        val SERVER_SYNC_MAX_AGE_DAYS = intPreferencesKey("server_sync_max_age_days")
        val SERVER_SYNC_OFF = booleanPreferencesKey("server_sync_off")

        /** JSON list of [ServerSetupDraft], newest first. */
        val SERVER_CREDENTIAL_HISTORY = stringPreferencesKey("server_credential_history")
        val AUTO_SYNC_STOPPED = booleanPreferencesKey("auto_sync_stopped")
        val BLUETOOTH_OFF = booleanPreferencesKey("bluetooth_off")

        /** JSON lists of strings, newest first. */
        val COURSE_HISTORY = stringPreferencesKey("course_history")
        val LOCATION_HISTORY = stringPreferencesKey("location_history")
    }

    /** Decodes the JSON-encoded history lists. */
    val json = Json { ignoreUnknownKeys = true }

    val activeRaceId: Flow<Long?> = ActiveRaceIdFlow(dataStore.data)
    val appMode: Flow<AppMode?> = AppModeFlow(dataStore.data)
    val authToken: Flow<String?> = AuthTokenFlow(dataStore.data)
    val deviceName: Flow<String?> = DeviceNameFlow(dataStore.data)
    val serverBaseUrl: Flow<String?> = ServerBaseUrlFlow(dataStore.data)
    val serverSetupDraft: Flow<ServerSetupDraft> = DraftFlow(dataStore.data)
    val serverCredentialHistory: Flow<List<ServerSetupDraft>> =
        ServerCredentialHistoryFlow(dataStore.data, this)
    val serverSyncMaxAgeDays: Flow<Int> = ServerSyncMaxAgeDaysFlow(dataStore.data)
    val serverSyncOff: Flow<Boolean> = ServerSyncOffFlow(dataStore.data)
    val autoSyncStopped: Flow<Boolean> = AutoSyncStoppedFlow(dataStore.data)
    val bluetoothOff: Flow<Boolean> = BluetoothOffFlow(dataStore.data)

    /** Stored courses first, then the defaults not stored. */
    val courseHistory: Flow<List<String>> =
        StringHistoryFlow(dataStore.data, this, Keys.COURSE_HISTORY, DEFAULT_COURSES)

    /** Stored locations first, then the defaults not stored. */
    val locationHistory: Flow<List<String>> =
        StringHistoryFlow(dataStore.data, this, Keys.LOCATION_HISTORY, DEFAULT_LOCATIONS)

    suspend fun setActiveRaceId(id: Long) = update { it.setActiveRaceId(id) }

    suspend fun clearActiveRaceId() = update { it.clearActiveRaceId() }

    suspend fun setAppMode(mode: AppMode) = update { it.setAppMode(mode) }

    /** Forgets the active race and the app mode together, e.g. once the race is gone. */
    suspend fun clearStaleSessionState() = update { it.clearStaleSessionState() }

    suspend fun setDeviceName(name: String) = update { it.setDeviceName(name) }

    suspend fun getOrCreateDeviceName(): String {
        var name = ""
        update { name = it.getOrCreateDeviceName() }
        return name
    }

    suspend fun getOrCreateDeviceId(): String {
        var id = ""
        update { id = it.getOrCreateDeviceId() }
        return id
    }

    suspend fun setServerSession(baseUrl: String, token: String) =
        update { it.setServerSession(baseUrl, token) }

    suspend fun clearServerSession() = update { it.clearServerSession() }

    suspend fun setServerSyncMaxAgeDays(days: Int) = update { it.setServerSyncMaxAgeDays(days) }

    suspend fun setServerSyncOff(off: Boolean) = update { it.setServerSyncOff(off) }

    suspend fun setAutoSyncStopped(stopped: Boolean) = update { it.setAutoSyncStopped(stopped) }

    suspend fun setBluetoothOff(off: Boolean) = update { it.setBluetoothOff(off) }

    suspend fun saveServerSetupDraft(url: String, username: String, password: String) =
        update(ServerSetupDraftWriter(url, username, password)::invoke)

    /** Puts [draft] at the front of the credential history, without repeats. */
    suspend fun addServerCredentialHistory(draft: ServerSetupDraft) = update { prefs ->
        val stored = prefs[Keys.SERVER_CREDENTIAL_HISTORY]
            ?.let { runCatching { json.decodeFromString<List<ServerSetupDraft>>(it) }.getOrNull() }
            .orEmpty()
        prefs[Keys.SERVER_CREDENTIAL_HISTORY] =
            json.encodeToString(frontOfHistory(draft, stored))
    }

    suspend fun addCourseToHistory(course: String) = addToStringHistory(Keys.COURSE_HISTORY, course)

    suspend fun addLocationToHistory(location: String) =
        addToStringHistory(Keys.LOCATION_HISTORY, location)

    private suspend fun addToStringHistory(key: Preferences.Key<String>, value: String) {
        val entry = value.trim()
        if (entry.isEmpty()) return
        update { prefs ->
            val stored = prefs[key]
                ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
                .orEmpty()
            prefs[key] = json.encodeToString(frontOfHistory(entry, stored))
        }
    }

    private suspend fun update(change: suspend (MutablePreferences) -> Unit) {
        dataStore.edit { change(it) }
    }
}

/** [entry] first, then the others without it, at most MAX_HISTORY_ENTRIES in all. */
private fun <T> frontOfHistory(entry: T, stored: List<T>): List<T> =
    (listOf(entry) + stored.filter { it != entry }).take(MAX_HISTORY_ENTRIES)
