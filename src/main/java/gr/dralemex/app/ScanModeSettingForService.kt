package gr.dralemex.app

/** Scan mode used by the service, depending on whether the screen is on. */
internal object ScanModeSettingForService {
    /** Balanced while the screen is on, low power while it is off. */
    fun mode(screenOn: Boolean): Int =
        if (screenOn) android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED
        else android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER
}
