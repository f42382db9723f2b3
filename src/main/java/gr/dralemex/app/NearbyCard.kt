package gr.dralemex.app

import gr.dralemex.core.card.DiscoveryCard
import gr.dralemex.core.card.ProximityBucket

/** A card heard on a local transport, with local presence details. */
data class NearbyCard(
    val card: DiscoveryCard,
    val eidHex: String,
    val lastSeenMillis: Long,
    val bucket: ProximityBucket,
    /** True if this came from a code/QR exchange rather than proximity. */
    val fromCode: Boolean = false,
)
