/*
 * Animates scrolling to the maximum position, but only when imeBottomPx is exactly zero.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.foundation.ScrollState

suspend fun scrollToBottomAction(imeBottomPx: Int, scrollState: ScrollState) {
    if (imeBottomPx == 0) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}
