package gr.dralemex.core.card

import gr.dralemex.core.crypto.DhKeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.collections.ArrayDeque

/**
 * The set of card keys that may still be presented, oldest first.
 *
 * [current] changes after every rotation. The previous key stays valid for a grace period
 * after it has been retired.
 *
 * Keys that leave the ring are destroyed, not just dropped.
 */
class CardKeyring(
    private val graceMillis: Long = 20 * 60 * 1000L,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * retiredAt stays null while the key is current, and the grace period counts from retirement.
     */
    private class Entry(val keyPair: DhKeyPair, val createdAt: Long, var retiredAt: Long? = null)

    private val entries = ArrayDeque<Entry>()

    /**
     * Returns null before the first rotate, and does not prune.
     */
    val current: DhKeyPair? get() = entries.lastOrNull()?.keyPair

    /** Retires the current key and returns a freshly generated one. */
    fun rotate(nowMillis: Long): DhKeyPair {
        entries.lastOrNull()?.retiredAt = nowMillis
        prune(nowMillis)
        val fresh = DhKeyPair.generate(random)
        entries.addLast(Entry(fresh, nowMillis))
        return fresh
    }

    /**
     * Looks a presented public key up among the keys which are still valid. Unknown and
     * expired both come back null.
     */
    fun find(cardKey: ByteArray, nowMillis: Long): DhKeyPair? {
        prune(nowMillis)
        // MessageDigest.isEqual compares the keys without stopping at the first differing byte.
        return entries.firstOrNull { entry ->
            MessageDigest.isEqual(entry.keyPair.public, cardKey)
        }?.keyPair
    }

    /** All keys which are still valid, newest first. */
    fun validKeys(nowMillis: Long): List<DhKeyPair> {
        prune(nowMillis)
        return entries.map { it.keyPair }.reversed()
    }

    /** Destroys all retained keys. */
    fun clear() {
        for (entry in entries) {
            entry.keyPair.destroy()
        }
        entries.clear()
    }

    private fun prune(now: Long) {
        while (entries.isNotEmpty()) {
            val oldest = entries.first()
            // Only the newest entry is unretired, so pruning always stops there and the current
            // key is never destroyed.
            val retiredAt = oldest.retiredAt ?: break
            // The comparison is strict. With the default 1 200 000 ms grace, a key retired exactly
            // that long ago still counts as valid.
            if (now - retiredAt > graceMillis) {
                oldest.keyPair.destroy()
                entries.removeFirst()
            } else {
                break
            }
        }
    }
}
