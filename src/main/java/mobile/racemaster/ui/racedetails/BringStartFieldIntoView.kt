/*
 * Suspends until the start field's requester has brought that field into view.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringStartFieldIntoView(startFieldRequester: BringIntoViewRequester) {
    startFieldRequester.bringIntoView()
}
