/*
 * Sends the response to a pull request via respondWithCache under request.requestKey, with
 * buildWritePayload supplying the payload.
 */
package mobile.racemaster.data.mule

import android.bluetooth.BluetoothDevice

internal suspend fun PeripheralSyncService.respondWith(
    device: BluetoothDevice,
    request: PullRequest,
    originDeviceId: String?,
) = respondWithCache(device, request.requestKey) {
    buildWritePayload(request, originDeviceId)
}
