/*
 * Links a Robolectric central's GATT calls to the phone service's server through request ids.
 * Gatt.ask takes the next id from the shared counter, keeps a future for that id in the shared
 * answers map, and hands the request to the server's callback. GattServer.sendResponse completes
 * the future with that id, and the result reaches the central's callback, or GATT_FAILURE arrives
 * after 10 s. The counter and the map live in the companion, so every shadow instance shares them.
 * start must run before a central connects, since the connection interceptor reads the started
 * service's server.
 */
package mobile.racemaster

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.startup.InitializationProvider
import androidx.startup.Initializer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mobile.racemaster.data.mule.MuleGattProfile
import mobile.racemaster.data.mule.MuleGattProfile.MANUFACTURER_ID
import mobile.racemaster.data.mule.MuleGattProfile.SERVICE_UUID
import mobile.racemaster.data.mule.PeripheralSyncService
import mobile.racemaster.di.AppContainer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.util.ReflectionHelpers

/**
 * The radio's stand-in for tests: a timing phone in this process, with its own application and
 * data, and the link that carries a central's GATT calls (Kable's, as a mule makes them) to its
 * [PeripheralSyncService]'s GATT server, which Robolectric's Bluetooth shadows do not do. The
 * test class registers the link with `@Config(shadows = [BleRadioStandIn.Gatt::class,
 * BleRadioStandIn.GattServer::class])` and makes the stand-in before the mule's first Kable
 * call; then [start], and [advertise] whenever a scanning mule should see the phone anew.
 */
class BleRadioStandIn {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    @Volatile private var service: ServiceController<PeripheralSyncService>? = null

    /** The timing phone's application; its container keeps its data apart from the app's. */
    val phone = RacemasterApplication()

    private val phoneDevice = adapter.getRemoteDevice("0A:11:22:33:44:01")

    /** The mule as the phone's GATT server sees it. */
    val muleDevice: BluetoothDevice = adapter.getRemoteDevice("0A:11:22:33:44:02")

    init {
        val dir = app.getDir("timing-phone", Context.MODE_PRIVATE)
        val context = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = phone
            override fun getFilesDir() = File(dir, "files").apply { mkdirs() }
            override fun getDatabasePath(name: String) = File(dir, name)
        }
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }
            .invoke(phone, context)
        // Not onCreate: the phone's controller would start the service through the app's context.
        ReflectionHelpers.setField(phone, "container", AppContainer(phone))
        // Robolectric creates no content providers, so the initializers that the manifest's
        // InitializationProvider names (Kable's among them) run here, with this test's app.
        app.packageManager
            .getProviderInfo(ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
            .metaData.keySet()
            .forEach { (Class.forName(it).getDeclaredConstructor().newInstance() as Initializer<*>).create(app) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(phoneDevice).setGattConnectionInterceptor { gatt ->
            (Shadow.extract<Any>(gatt) as Gatt).open(gatt, service!!.get().gattServer!!, muleDevice)
        }
    }

    /** Starts the phone's [PeripheralSyncService], running as the phone's application. */
    fun start(): PeripheralSyncService {
        service = Robolectric.buildService(PeripheralSyncService::class.java)
            .also { ReflectionHelpers.setField(it.get(), "mApplication", phone) }
            .create()
        return service!!.get()
    }

    /** What the phone's service advertises now, or null while it advertises nothing. */
    val advertised: MuleGattProfile.AdvertisedIdentity?
        get() = service?.let { ReflectionHelpers.getField(it.get(), "advertisedIdentity") }

    /**
     * Shows the phone's advertisement, as sent by [from], to the active scans it passes; returns
     * how many it reached. Another device than the phone's has no link to its GATT server.
     */
    fun advertise(from: BluetoothDevice = phoneDevice): Int {
        val identity = advertised?.encode() ?: return 0
        val record = ByteBuffer.allocate(22 + identity.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(17).put(0x07).putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits)
            .put((3 + identity.size).toByte()).put(-1).putShort(MANUFACTURER_ID.toShort()).put(identity)
            .array()
        @Suppress("DEPRECATION")
        val result = ScanResult(from, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().let { it.isNullOrEmpty() || it.any { f -> f.matches(result) } } }
            .mapNotNull { it.scanCallback() }
        scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return scans.size
    }

    /** Stops the phone's service and closes its database. */
    fun close() {
        service?.destroy()
        service = null
        phone.container.database.close()
    }

    /** A central's BluetoothGatt, connected at once, whose calls reach the phone's server. */
    @Implements(BluetoothGatt::class)
    class Gatt : ShadowBluetoothGatt() {
        @Volatile private var server: BluetoothGattServer? = null
        private lateinit var gatt: BluetoothGatt
        private lateinit var mule: BluetoothDevice

        internal fun open(gatt: BluetoothGatt, server: BluetoothGattServer, mule: BluetoothDevice) {
            this.gatt = gatt
            this.server = server
            this.mule = mule
            // The central discovers the server's own service objects; neither side changes them.
            server.services.forEach(::addDiscoverableService)
            shadowOf(server).notifyConnection(mule)
            notifyConnection(gatt.device.address)
        }

        @Implementation
        override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean =
            ask { callback, id -> callback.onCharacteristicReadRequest(mule, id, 0, c) }
                ?.thenAccept { gattCallback.onCharacteristicRead(gatt, c, it.second ?: ByteArray(0), it.first) } != null

        /** A write goes whole, with a response; it is done when the server's response came. */
        @Implementation
        override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
            require(value.size <= 512) { "value should not be longer than max length of an attribute value" }
            // writeType is ignored: the server always gets a request that needs a response. On
            // Android, a write with WRITE_TYPE_NO_RESPONSE reaches the server with responseNeeded
            // false, and no response is awaited.
            val answer = ask { callback, id -> callback.onCharacteristicWriteRequest(mule, id, c, false, true, 0, value) }
                ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
            answer.thenAccept { gattCallback.onCharacteristicWrite(gatt, c, it.first) }
            return BluetoothStatusCodes.SUCCESS
        }

        @Implementation
        override fun disconnect() {
            unlink()
            super.disconnect()
        }

        @Implementation
        override fun close() {
            unlink()
            super.close()
        }

        private fun unlink() {
            server?.let { shadowOf(it).notifyDisconnection(mule) }
            server = null
        }

        /** Asks the server; its response (status, value) comes, or a failure after 10 s. */
        private fun ask(request: (BluetoothGattServerCallback, Int) -> Unit): CompletableFuture<Pair<Int, ByteArray?>>? {
            val server = server ?: return null
            val id = requestIds.incrementAndGet()
            val answer = CompletableFuture<Pair<Int, ByteArray?>>()
            answers[id] = answer
            request(shadowOf(server).gattServerCallback, id)
            return answer.completeOnTimeout(BluetoothGatt.GATT_FAILURE to null, 10, TimeUnit.SECONDS)
                .whenComplete { _, _ -> answers.remove(id) }
        }
    }

    /** The phone's GATT server, whose responses answer the [Gatt] request that asked. */
    @Implements(BluetoothGattServer::class)
    class GattServer : ShadowBluetoothGattServer() {
        @Implementation
        override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
            answers[requestId]?.complete(status to value)
            return super.sendResponse(device, requestId, status, offset, value)
        }
    }

    companion object {
        private val requestIds = AtomicInteger(1_000)
        private val answers = ConcurrentHashMap<Int, CompletableFuture<Pair<Int, ByteArray?>>>()
    }
}
