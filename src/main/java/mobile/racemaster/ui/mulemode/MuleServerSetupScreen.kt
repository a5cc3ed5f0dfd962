/*
 * Draws the sync server setup from MuleServerSetupViewModel's StateFlows. Every edit to the form
 * goes through viewModel.edit with a copy of the current draft, so the form flow stays the single
 * source of the field values. Log in, log out, the sync switch, the age stepper and the history
 * entries each call one view model method. The results come back through the session, message and
 * settings flows.
 */
package mobile.racemaster.ui.mulemode

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mobile.racemaster.ui.components.ScreenScaffold
import mobile.racemaster.util.withClickSound

/**
 * The sync server setup, opened from mule mode: whether a session is stored (and log out), the
 * login form, server sync on or off, the max age of records still pushed, and earlier logins
 * that refill the form.
 */
@Composable
fun MuleServerSetupScreen(
    onBack: () -> Unit,
    viewModel: MuleServerSetupViewModel = viewModel(factory = MuleServerSetupViewModel.factory),
) {
    // Updated synchronously by edit, so each keystroke appears in the field without waiting for
    // the draft to be stored.
    val form by viewModel.form.collectAsStateWithLifecycle()
    val loggingIn by viewModel.loggingIn.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val sessionUrl by viewModel.sessionUrl.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val syncOff by viewModel.syncOff.collectAsStateWithLifecycle()
    val maxAgeDays by viewModel.maxAgeDays.collectAsStateWithLifecycle()
    ScreenScaffold(title = "Sync server", onBack = onBack) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = sessionUrl?.let { "Logged in to $it" } ?: "Not logged in",
                    modifier = Modifier.weight(1f),
                )
                // Log out is offered only while a session is stored, meaning sessionUrl is
                // non-null.
                if (sessionUrl != null) {
                    OutlinedButton(onClick = withClickSound(viewModel::logOut)) { Text("Log out") }
                }
            }
            // Each field sends a copy of the whole draft with one property changed, so edit always
            // stores all three values together.
            FormField(label = "Server URL", value = form.url, keyboardType = KeyboardType.Uri) {
                viewModel.edit(form.copy(url = it))
            }
            FormField(label = "Username", value = form.username) {
                viewModel.edit(form.copy(username = it))
            }
            // The Password keyboard type also makes FormField mask the text.
            FormField(
                label = "Password",
                value = form.password,
                keyboardType = KeyboardType.Password,
            ) {
                viewModel.edit(form.copy(password = it))
            }
            // Disabled while a login is running or the URL is blank; the username and password may
            // be empty.
            Button(
                onClick = withClickSound(viewModel::logIn),
                enabled = !loggingIn && form.url.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (loggingIn) "Logging in…" else "Log in") }
            // Shows the last login result or failure reason; both logIn and logOut clear it.
            message?.let { Text(it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Server sync", modifier = Modifier.weight(1f))
                // The switch is checked when sync is not off, so switching it on stores
                // serverSyncOff = false.
                Switch(checked = !syncOff, onCheckedChange = { viewModel.setSyncOff(!it) })
            }
            // The label uses the singular only at 1, so 1 reads "1 day old" and 7 reads "7 days
            // old".
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Push records up to $maxAgeDays " +
                        "day${if (maxAgeDays == 1) "" else "s"} old",
                    modifier = Modifier.weight(1f),
                )
                // Disabled at 1, so the screen never asks for a value below 1.
                TextButton(
                    onClick = { viewModel.setMaxAgeDays(maxAgeDays - 1) },
                    enabled = maxAgeDays > 1,
                ) { Text("−") }
                // The screen sets no upper limit on the value.
                TextButton(onClick = { viewModel.setMaxAgeDays(maxAgeDays + 1) }) { Text("+") }
            }
            if (history.isNotEmpty()) {
                Text(text = "Earlier logins", style = MaterialTheme.typography.titleSmall)
                // Tapping an earlier login replaces the whole form, password included, and stores
                // it as the draft.
                history.forEach { entry ->
                    TextButton(onClick = withClickSound { viewModel.edit(entry) }) {
                        Text("${entry.username} @ ${entry.url}")
                    }
                }
            }
        }
    }
}

/** One line of the login form; the password is shown as dots. */
@Composable
private fun FormField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // Only the Password keyboard type gets the dot mask; Uri and Text fields show plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
