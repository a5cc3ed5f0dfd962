/*
 * Suspends until the count field's requester has brought that field into view.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringCountFieldIntoView(countFieldRequester: BringIntoViewRequester) {
    countFieldRequester.bringIntoView()
}
