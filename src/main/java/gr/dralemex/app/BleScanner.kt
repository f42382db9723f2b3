/*
 * Runs a BLE scan for extended advertisements and passes the raw service data for serviceUuid,
 * together with the RSSI, to onPayload. start calls stop first and keeps the callback in a field,
 * so stop can end the scan this instance started last. Results arrive one at a time, and a result
 * without service data under serviceUuid is dropped before onPayload, whether or not a filter is
 * set. Failures are reported through onEvent as "scan_failed" rather than thrown.
 */
package gr.dralemex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

/**
 * Scans extended advertisements on all supported PHYs for service data under [serviceUuid] and hands
 * each payload with its RSSI to [onPayload]. With `unfiltered = true` no scan filter is set.
 */
class BleScanner(
    private val adapter: BluetoothAdapter,
    private val serviceUuid: ParcelUuid,
    /** Raw service-data bytes for [serviceUuid], and the scan RSSI. */
    private val onPayload: (bytes: ByteArray, rssi: Int) -> Unit,
    private val onEvent: (event: String, detail: String) -> Unit,
) {
    /**
     * Non-null while a scan started here may be running; stopScan finds the scan by this object.
     */
    private var callback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun start(scanMode: Int, unfiltered: Boolean) {
        stop()
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onEvent("scan_failed", "no_scanner(bluetooth_off?)")
            return
        }
        // Without a filter every advertisement reaches the callback, and only the getServiceData
        // check in onScanResult decides what reaches onPayload.
        val filters = if (unfiltered) {
            emptyList<ScanFilter>()
        } else {
            listOf(
                ScanFilter.Builder()
                    .setServiceData(serviceUuid, byteArrayOf()) // empty data matches any payload
                    .build(),
            )
        }
        // setLegacy(false) is what lets extended advertisements such as BleBroadcaster's be
        // reported, and a report delay of 0 gives one callback per result instead of batches.
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setLegacy(false)
            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0L)
            .build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val bytes = result.scanRecord?.getServiceData(serviceUuid) ?: return
                onPayload(bytes, result.rssi)
            }
            // Batched results go through onScanResult so that they are filtered the same way;
            // callbackType is not read there, so 0 is passed.
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { onScanResult(0, it) }
            }
            // The callback is left set, so a later stop still calls stopScan.
            override fun onScanFailed(errorCode: Int) {
                onEvent("scan_failed", "code=$errorCode")
            }
        }
        callback = cb
        try {
            scanner.startScan(filters, settings, cb)
            // Reported once startScan returns without an exception; onScanFailed can still follow
            // asynchronously.
            onEvent("scan_started", "mode=$scanMode;unfiltered=$unfiltered")
        } catch (e: RuntimeException) {
            // Any RuntimeException, not only SecurityException.
            callback = null
            onEvent("scan_failed", "exception=${e.javaClass.simpleName}:${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = callback ?: return
        callback = null
        // Cleared first and wrapped in runCatching, as in BleBroadcaster.stop, so a stop while
        // Bluetooth is off does not throw.
        runCatching { adapter.bluetoothLeScanner?.stopScan(cb) }
    }
}
