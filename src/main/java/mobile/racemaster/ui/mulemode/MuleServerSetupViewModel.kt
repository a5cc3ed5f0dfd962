/*
 * Runs the sync server setup: the login form, the stored session, earlier logins and the server
 * sync settings. The form is a local MutableStateFlow that is loaded once from the stored draft
 * and written back to settings on every edit. logIn normalises a copy of the form, calls
 * MuleSyncClient.login, stores the session and history on success, and turns any failure into a
 * readable message. The session, history and sync values are settings flows made into StateFlows.
 */
package mobile.racemaster.ui.mulemode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mobile.racemaster.data.mule.MuleSyncClient
import mobile.racemaster.data.settings.DEFAULT_SERVER_SYNC_MAX_AGE_DAYS
import mobile.racemaster.data.settings.ServerSetupDraft
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.di.appContainer

/**
 * Acts as the "untouched" marker that init's compareAndSet checks against.
 */
private val EMPTY_FORM = ServerSetupDraft("", "", "")

/**
 * The sync server setup: the login form, kept in settings as a draft while typed; the stored
 * session; the credentials of earlier logins to refill the form; and the server sync switches.
 */
class MuleServerSetupViewModel(
    private val settingsRepository: SettingsRepository,
    private val client: MuleSyncClient,
) : ViewModel() {
    // Starts as EMPTY_FORM so init can tell whether the user has typed before the stored draft
    // arrives.
    private val _form = MutableStateFlow(EMPTY_FORM)

    /** The form as typed: loaded once from the stored draft, saved back on every change. */
    val form: StateFlow<ServerSetupDraft> = _form.asStateFlow()

    private val _loggingIn = MutableStateFlow(false)
    // Set true before the login coroutine starts and false when it ends normally; the screen uses
    // it to disable the button.
    val loggingIn: StateFlow<Boolean> = _loggingIn.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)

    /** The last login's outcome: who is logged in, or why it failed. */
    val message: StateFlow<String?> = _message.asStateFlow()

    /** The stored session's base URL; null while no token is stored. */
    val sessionUrl: StateFlow<String?> =
        combine(settingsRepository.serverBaseUrl, settingsRepository.authToken) { url, token ->
            url.takeIf { token != null }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Earlier successful logins, newest first. */
    val history: StateFlow<List<ServerSetupDraft>> = settingsRepository.serverCredentialHistory
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Defaults to false until settings emit, so the switch shows sync as on before loading.
    val syncOff: StateFlow<Boolean> =
        settingsRepository.serverSyncOff.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Records older than this many days are no longer pushed. */
    val maxAgeDays: StateFlow<Int> = settingsRepository.serverSyncMaxAgeDays
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_SERVER_SYNC_MAX_AGE_DAYS)

    init {
        // Only an untouched form takes the stored draft, so typing before it loads is kept.
        viewModelScope.launch {
            _form.compareAndSet(EMPTY_FORM, settingsRepository.serverSetupDraft.first())
        }
    }

    /** Shows [draft] in the form and stores it as the draft; a history entry refills it so. */
    fun edit(draft: ServerSetupDraft) {
        // The form is updated before the asynchronous save, so the UI never waits on storage; the
        // draft is stored as typed, without trimming.
        _form.value = draft
        viewModelScope.launch {
            settingsRepository.saveServerSetupDraft(draft.url, draft.username, draft.password)
        }
    }

    /**
     * Logs in with the form. Success stores the session (base URL and token) and puts the
     * credentials at the front of the history; failure tells why.
     */
    fun logIn() {
        // Trims the URL and username and strips trailing slashes from the URL, so " host/// "
        // becomes "host"; the password is kept exactly as typed. The form itself is left
        // unchanged.
        val draft = _form.value.let {
            it.copy(url = it.url.trim().trimEnd('/'), username = it.username.trim())
        }
        // Set before launching, so the button is disabled within the same click and a second tap
        // cannot start another login.
        _loggingIn.value = true
        _message.value = null
        viewModelScope.launch {
            // The whole try expression yields the message, either the success text or the failure
            // reason.
            _message.value = try {
                val login = client.login(draft.url, draft.username, draft.password)
                // The trimmed URL is what gets stored for the session and the history.
                settingsRepository.setServerSession(draft.url, login.token)
                settingsRepository.addServerCredentialHistory(draft)
                "Logged in as ${login.username}"
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // shown as a login failure.
                throw e
            } catch (e: Exception) {
                loginFailure(e)
            }
            // Reached after both success and failure; a cancelled coroutine never gets here.
            _loggingIn.value = false
        }
    }

    fun logOut() {
        // Clears any earlier login message right away; the session itself is removed
        // asynchronously.
        _message.value = null
        viewModelScope.launch { settingsRepository.clearServerSession() }
    }

    fun setSyncOff(off: Boolean) {
        viewModelScope.launch { settingsRepository.setServerSyncOff(off) }
    }

    fun setMaxAgeDays(days: Int) {
        // The value is stored without any range check; the screen is what keeps it at 1 or above.
        viewModelScope.launch { settingsRepository.setServerSyncMaxAgeDays(days) }
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                MuleServerSetupViewModel(c.settingsRepository, c.muleSyncClient)
            }
        }
    }
}

/** Why a login failed, in the user's words: refused credentials, another answer, no connection. */
private fun loginFailure(e: Exception): String = when {
    // Checked before the general ResponseException case, because a 401 response is also a
    // ResponseException and would otherwise get the generic text.
    e is ResponseException && e.response.status == HttpStatusCode.Unauthorized ->
        "Login refused: wrong username or password"
    e is ResponseException -> "Login refused: the server answered ${e.response.status}"
    // Covers failures where the server gave no HTTP response, and shows the exception's own
    // message.
    e is IOException -> "Server unreachable: ${e.message}"
    else -> "Login failed: ${e.message}"
}
