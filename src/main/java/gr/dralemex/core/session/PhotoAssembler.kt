package gr.dralemex.core.session

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

/**
 * Collects photo chunks into complete blobs. Chunks may arrive in any order;
 * a chunk whose `total`/`stage` differs from the pending assembly under the
 * same photoId discards that assembly.
 * The pending set is bounded; the oldest entry is evicted when it is full.
 */
class PhotoAssembler(private val maxPending: Int = 4) {
    private class Pending(val stage: Int, val total: Int) {
        val parts = HashMap<Int, ByteArray>()
        var count = 0
    }

    private val pending = LinkedHashMap<String, Pending>()

    /** Returns the complete blob once all chunks for the current stage arrive. */
    fun add(chunk: ChatMessage.PhotoChunk): ByteArray? {
        // Malformed chunks are dropped before any pending state is touched.
        if (chunk.total <= 0 || chunk.index < 0 || chunk.index >= chunk.total) return null
        // ByteArray keys compare by identity, so the id is turned into a hex string to key by
        // content.
        val key = chunk.photoId.joinToString("") { "%02x".format(it) }
        var p = pending[key]
        if (p == null) {
            // LinkedHashMap iterates in insertion order, and lookups do not reorder it, so the
            // oldest-inserted entry goes first.
            while (pending.size >= maxPending) pending.remove(pending.keys.first())
            p = Pending(chunk.stage, chunk.total)
            pending[key] = p
        }
        // A changed total or stage discards the stale assembly.
        if (p.total != chunk.total || p.stage != chunk.stage) {
            // The mismatching chunk is dropped too. It does not start a new assembly.
            pending.remove(key)
            return null // abort this photo
        }
        // A repeated index keeps the first copy, so count equals the number of distinct indices.
        if (p.parts[chunk.index] == null) {
            p.parts[chunk.index] = chunk.data
            p.count += 1
        }
        if (p.count < p.total) return null
        pending.remove(key)
        val out = ByteArrayOutputStream()
        // count == total and every index lies in [0, total), so every slot is filled.
        for (i in 0 until p.total) out.write(p.parts[i]!!)
        return out.toByteArray()
    }

    fun clear() = pending.clear()
}
