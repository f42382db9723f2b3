/*
 * Snapshots the adapter's LE feature flags into an immutable value that callers can log or branch
 * on. of turns a null adapter, and any null property, into false or 0 through `== true` and `?:
 * 0`, so no field is ever null.
 */
package gr.dralemex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter

/** What this Bluetooth adapter supports; all false / 0 when there is no adapter. */
data class BleCapabilities(
    val enabled: Boolean,
    val extendedAdvertising: Boolean,
    val maxAdvertisingDataLength: Int,
    val codedPhy: Boolean,
    val le2mPhy: Boolean,
    val offloadedFiltering: Boolean,
) {
    /**
     * One semicolon-separated key=value line in the same style as the BLE event details; enabled
     * is left out.
     */
    fun summary(): String =
        "ext_adv=$extendedAdvertising;max_adv_len=$maxAdvertisingDataLength;" +
            "coded_phy=$codedPhy;le2m=$le2mPhy;offload_filter=$offloadedFiltering"

    companion object {
        @SuppressLint("MissingPermission")
        fun of(adapter: BluetoothAdapter?): BleCapabilities = BleCapabilities(
            enabled = adapter?.isEnabled == true,
            extendedAdvertising = adapter?.isLeExtendedAdvertisingSupported == true,
            maxAdvertisingDataLength = adapter?.leMaximumAdvertisingDataLength ?: 0,
            codedPhy = adapter?.isLeCodedPhySupported == true,
            le2mPhy = adapter?.isLe2MPhySupported == true,
            offloadedFiltering = adapter?.isOffloadedFilteringSupported == true,
        )
    }
}
