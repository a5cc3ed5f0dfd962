/*
 * Writes the three server setup fields into the draft keys; saveServerSetupDraft passes invoke to
 * one edit, so all three change together.
 */
package mobile.racemaster.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ServerSetupDraftWriter(
    private val url: String,
    private val username: String,
    private val password: String,
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.DRAFT_SERVER_URL] = url
        prefs[SettingsRepository.Keys.DRAFT_USERNAME] = username
        prefs[SettingsRepository.Keys.DRAFT_PASSWORD] = password
    }
}
