/*
 * Advertises a byte payload as BLE service data in an extended, non-connectable, non-scannable
 * advertising set and reports each outcome through onEvent as an event name, the caller's eidHex
 * and a key=value detail string. The running set is tracked by its callback, and start calls stop
 * first, so a new start replaces the set this instance started last. Every failure (no advertiser,
 * a non-success start status, or a RuntimeException from the platform) is reported as "adv_failed"
 * rather than thrown.
 */
package gr.dralemex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.os.ParcelUuid

/**
 * Advertises the discovery card as service data under the given service UUID, in a non-connectable,
 * non-scannable extended advertising set (the payload can exceed the 31-byte legacy PDU).
 */
class BleBroadcaster(
    private val adapter: BluetoothAdapter,
    /** (event, eidHex, detail). */
    private val onEvent: (event: String, eidHex: String, detail: String) -> Unit,
) {
    /**
     * Non-null once start has handed a set to the platform; stop needs this same object, because
     * stopAdvertisingSet identifies the set by its callback.
     */
    private var callback: AdvertisingSetCallback? = null

    @SuppressLint("MissingPermission")
    fun start(serviceUuid: ParcelUuid, payload: ByteArray, interval: Int, eidHex: String) {
        stop()
        // Null when Bluetooth is off, so the check stops the start before any builder work.
        val advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            onEvent("adv_failed", eidHex, "no_advertiser(bluetooth_off?)")
            return
        }
        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(false)            // extended PDU: the card may not fit in 31 bytes
            .setConnectable(false)
            .setScannable(false)
            .setInterval(interval)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
            .setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
            .setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
            .build()
        val data = AdvertiseData.Builder()
            .addServiceData(serviceUuid, payload)
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build()
        // On success the detail looks like "tx_dbm=-7;bytes=40;interval=160": the tx power chosen
        // by the controller, the payload size and the requested interval.
        val cb = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    onEvent("adv_started", eidHex, "tx_dbm=$txPower;bytes=${payload.size};interval=$interval")
                } else {
                    onEvent("adv_failed", eidHex, "status=$status")
                }
            }
        }
        // Stored before startAdvertisingSet so that a stop arriving before onAdvertisingSetStarted
        // can still cancel the set.
        callback = cb
        try {
            advertiser.startAdvertisingSet(params, data, /* scanResponse */ null, null, null, cb)
        } catch (e: RuntimeException) {
            // Any RuntimeException, not only SecurityException (a missing BLUETOOTH_ADVERTISE grant).
            callback = null
            onEvent("adv_failed", eidHex, "exception=${e.javaClass.simpleName}:${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = callback ?: return
        callback = null
        // The field is cleared before stopping, so a failed stop is not retried; runCatching keeps
        // a platform exception here from reaching start, which calls stop first.
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(cb) }
    }
}
