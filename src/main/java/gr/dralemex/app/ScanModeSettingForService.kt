package gr.dralemex.app

import android.bluetooth.le.ScanSettings

/** Scan mode used by the service, depending on whether the screen is on. */
internal object ScanModeSettingForService {
    /** Balanced while the screen is on, low power while it is off. */
    fun mode(screenOn: Boolean): Int =
        if (screenOn) ScanSettings.SCAN_MODE_BALANCED
        else ScanSettings.SCAN_MODE_LOW_POWER
}
