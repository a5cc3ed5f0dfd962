/*
 * Marks the acknowledgement payload as synced, then replies with GATT success only when the client
 * asked for a response.
 */
package mobile.racemaster.data.mule

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

@SuppressLint("MissingPermission")
internal suspend fun PeripheralSyncService.acknowledge(
    device: BluetoothDevice,
    requestId: Int,
    responseNeeded: Boolean,
    offset: Int,
    ackPayload: AckPayload,
) {
    markSynced(ackPayload)
    if (responseNeeded) {
        // Marking happens before this reply and either way; with a null gattServer no reply goes
        // out; the request's offset is echoed with no value.
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
    }
}
