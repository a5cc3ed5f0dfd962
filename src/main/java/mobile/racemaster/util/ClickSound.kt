/*
 * Wraps a click handler so the current view plays its click sound before running it; the view is
 * read during composition and captured by the returned lambda.
 */
package mobile.racemaster.util

import android.view.SoundEffectConstants
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView

/**
 * Wraps a click handler so that it first plays the system click sound (if the user has touch
 * sounds on) and then runs [action].
 */
@Composable
fun withClickSound(action: () -> Unit): () -> Unit {
    val view = LocalView.current
    return {
        view.playSoundEffect(SoundEffectConstants.CLICK)
        action()
    }
}
