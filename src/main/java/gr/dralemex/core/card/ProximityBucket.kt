package gr.dralemex.core.card

/** How close a heard card is, from the scan's signal strength. */
enum class ProximityBucket {
    CLOSE, NEARBY, FAR;

    companion object {
        /** At -60 dBm or stronger CLOSE, down to -80 dBm NEARBY, weaker FAR. */
        fun of(rssi: Int): ProximityBucket = when {
            rssi >= -60 -> CLOSE
            rssi >= -80 -> NEARBY
            else -> FAR
        }
    }
}
