package gr.dralemex.app

import android.os.ParcelUuid
import gr.dralemex.core.card.DiscoveryCard
import gr.dralemex.core.card.Eid
import gr.dralemex.core.card.ProximityBucket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The service UUID carrying the discovery card in advertisements and scan filters. */
val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("95ba5f76-333d-439e-8abb-cf251107297a")

/**
 * Process-wide observable state (networking + nearby visible cards).
 */
object AppState {

    /** Single background thread ("wt-io") for serialised work. */
    val io: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "wt-io") }

    /** Whether the node is connected to the network (drives the online/offline indicator). */
    val online = MutableStateFlow(false)

    /** Whether this node is currently advertising itself to nearby devices. */
    val discoverable = MutableStateFlow(false)

    /** Null when there is no BLE problem; otherwise a summary of what is wrong. */
    val bleProblem = MutableStateFlow<String?>(null)

    /** Cards heard over BLE this session, keyed by Eid-hex. */
    val nearby = MutableStateFlow<Map<String, NearbyCard>>(emptyMap())

    /** Bumped whenever durable state may have changed, so lists keyed off it refresh. */
    val revision = MutableStateFlow(0L)

    /** A human-readable networking status the UI surfaces as a banner. */
    val notice = MutableStateFlow<String?>(null)

    /** Whether the UI is in the foreground. */
    val foreground = MutableStateFlow(false)

    /** The chat currently open on screen. */
    val openChat = MutableStateFlow<String?>(null)

    /** Per-chat unread counts (in-memory), keyed by chat id. */
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Count a message into its chat's unread badge. */
    fun markUnread(chatId: String) =
        unread.update { it + (chatId to (it.getOrDefault(chatId, 0) + 1)) }

    /**
     * Removes the key instead of storing 0, so an absent chat id means no unread messages.
     */
    fun markRead(chatId: String) = unread.update { it - chatId }

    /** Bump [revision] — call after any change to durable state. */
    fun bump() = revision.update { it + 1 }

    /** Record (or refresh) a card we just decoded from a BLE advertisement. */
    fun heard(card: DiscoveryCard, bucket: ProximityBucket, nowMillis: Long) {
        val eid = Eid.hex(card.eid)
        // update retries its lambda under contention, so concurrent calls never lose entries. A
        // later call for the same Eid replaces the earlier entry, which also clears a fromCode
        // flag set by addFromCode.
        nearby.update { it + (eid to NearbyCard(card, eid, nowMillis, bucket)) }
    }

    /** Record — or refresh — a card received out-of-band as a code, marked as such. */
    fun addFromCode(card: DiscoveryCard, nowMillis: Long) {
        val eid = Eid.hex(card.eid)
        // Code-added cards have no RSSI, so they are always placed in the NEARBY bucket.
        nearby.update { it + (eid to NearbyCard(card, eid, nowMillis, ProximityBucket.NEARBY, fromCode = true)) }
    }

    /** Drop entries not heard within the last two minutes. Entries added from a code are exempt. */
    fun prune(nowMillis: Long) = nearby.update {
        // Inclusive bound: an entry last seen exactly 120_000 ms ago is kept, and one seen 120_001
        // ms ago is dropped.
        it.filterValues { c -> c.fromCode || nowMillis - c.lastSeenMillis <= 120_000 }
    }
}
