package gr.dralemex.core.crypto

import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import java.security.SecureRandom

/**
 * The Double Ratchet (Signal's specification) over this project's primitives: X25519 for the
 * DH ratchet, the Noise HKDF for the root-key step, BLAKE2s-HMAC for the chain-key step and
 * ChaCha20-Poly1305 for each message.
 *
 * A message is the CBOR list `[ratchetKey, previousChainLength, number, ciphertext]`; the header
 * (the first three) is encoded again and bound as associated data after [associatedData].
 *
 * Decryption works on a copy of the state and keeps it only once the message authenticates, so
 * a forgery or a duplicate changes nothing.
 */
class DoubleRatchet private constructor(
    private var dhs: DhKeyPair,
    private var dhr: ByteArray?,
    private var rk: ByteArray,
    private var cks: ByteArray?,
    private var ckr: ByteArray?,
    private var ns: Long,
    private var nr: Long,
    private var pn: Long,
    private val associatedData: ByteArray,
    private val random: SecureRandom,
) {
    /** Message keys of skipped messages, keyed by ratchet key hex and number, oldest first. */
    private val skipped = LinkedHashMap<String, ByteArray>()

    /** False until a sending chain exists: the responder waits for the initiator's first message. */
    val canSend: Boolean get() = cks != null

    @Throws(RatchetException::class)
    fun encrypt(plaintext: ByteArray): ByteArray {
        val chain = cks ?: throw RatchetException("cannot send before the first message arrives")
        val (mk, next) = chainStep(chain)
        chain.fill(0)
        cks = next
        val header = listOf(dhs.public, pn, ns)
        ns += 1
        val ciphertext = Primitives.encrypt(mk, 0, associatedData + Cbor.encode(header), plaintext)
        mk.fill(0)
        return Cbor.encode(header + listOf(ciphertext))
    }

    @Throws(DecryptionException::class, RatchetException::class)
    fun decrypt(message: ByteArray): ByteArray {
        val parts = try { Cbor.decode(message) as? List<*> } catch (e: CborException) { null }
        val key = parts?.getOrNull(0) as? ByteArray
        val previous = parts?.getOrNull(1) as? Long
        val n = parts?.getOrNull(2) as? Long
        val ciphertext = parts?.getOrNull(3) as? ByteArray
        if (parts?.size != 4 || key == null || key.size != DhKeyPair.LEN || previous == null || previous < 0 ||
            n == null || n < 0 || ciphertext == null
        ) throw RatchetException("malformed message")
        val ad = associatedData + Cbor.encode(listOf(key, previous, n))

        val id = slot(key, n)
        skipped[id]?.let { mk ->
            // Throws on a bad tag before the key is used up.
            val plaintext = Primitives.decrypt(mk, 0, ad, ciphertext)
            skipped.remove(id)?.fill(0)
            return plaintext
        }

        // Work on copies; commit only after the message authenticates.
        var newDhs = dhs
        var newDhr = dhr
        var newRk = rk
        var newCks = cks
        var newCkr = ckr
        var newNs = ns
        var newNr = nr
        var newPn = pn
        val newSkipped = LinkedHashMap<String, ByteArray>()

        fun skipUntil(until: Long) {
            val chain = newCkr ?: return
            if (until - newNr > MAX_SKIP) throw RatchetException("message too far ahead")
            var ck = chain
            while (newNr < until) {
                val (mk, next) = chainStep(ck)
                newSkipped[slot(newDhr!!, newNr)] = mk
                ck = next
                newNr += 1
            }
            newCkr = ck
        }

        if (newDhr == null || !newDhr.contentEquals(key)) {
            skipUntil(previous)
            newPn = newNs
            newNs = 0
            newNr = 0
            newDhr = key
            try {
                val (rk1, ckr1) = rootStep(newRk, Primitives.dh(newDhs, key))
                newCkr = ckr1
                newDhs = DhKeyPair.generate(random)
                val (rk2, cks2) = rootStep(rk1, Primitives.dh(newDhs, key))
                newRk = rk2
                newCks = cks2
            } catch (e: IllegalArgumentException) {
                throw RatchetException("invalid ratchet key")
            }
        } else if (n < newNr) {
            throw RatchetException("replayed or duplicate message")
        }
        skipUntil(n)
        val (mk, next) = chainStep(newCkr!!)
        newCkr = next
        newNr += 1
        val plaintext = Primitives.decrypt(mk, 0, ad, ciphertext)
        mk.fill(0)

        if (newDhs !== dhs) dhs.destroy()
        dhs = newDhs; dhr = newDhr; rk = newRk; cks = newCks; ckr = newCkr
        ns = newNs; nr = newNr; pn = newPn
        skipped.putAll(newSkipped)
        while (skipped.size > MAX_SKIPPED) skipped.remove(skipped.keys.first())?.fill(0)
        return plaintext
    }

    /** The whole state, versioned, as one CBOR map. */
    fun serialize(): ByteArray = Cbor.encode(mapOf(
        1L to STATE_VERSION,
        2L to dhs.private,
        3L to dhr,
        4L to rk,
        5L to cks,
        6L to ckr,
        7L to ns,
        8L to nr,
        9L to pn,
        10L to associatedData,
        11L to skipped.map { (k, mk) -> listOf(k, mk) },
    ))

    fun wipe() {
        dhs.destroy()
        rk.fill(0)
        cks?.fill(0)
        ckr?.fill(0)
        skipped.values.forEach { it.fill(0) }
        skipped.clear()
    }

    companion object {
        /** How many message keys one message may skip ahead. */
        const val MAX_SKIP = 1000
        /** How many skipped message keys are kept in all; the oldest go first. */
        const val MAX_SKIPPED = 2000
        private const val STATE_VERSION = 1L

        /** The initiator knows the responder's ratchet key and can send at once. */
        fun initInitiator(
            rootKey: ByteArray,
            peerRatchetKey: ByteArray,
            associatedData: ByteArray,
            random: SecureRandom = SecureRandom(),
        ): DoubleRatchet {
            val dhs = DhKeyPair.generate(random)
            val (rk, cks) = rootStep(rootKey, Primitives.dh(dhs, peerRatchetKey))
            return DoubleRatchet(dhs, peerRatchetKey.copyOf(), rk, cks, null, 0, 0, 0,
                associatedData.copyOf(), random)
        }

        /** The responder can send once the initiator's first message has been read. */
        fun initResponder(
            rootKey: ByteArray,
            myRatchetKey: DhKeyPair,
            associatedData: ByteArray,
            random: SecureRandom = SecureRandom(),
        ): DoubleRatchet = DoubleRatchet(
            DhKeyPair.fromPrivate(myRatchetKey.private.copyOf()), null, rootKey.copyOf(), null, null,
            0, 0, 0, associatedData.copyOf(), random,
        )

        @Throws(RatchetException::class, CborException::class)
        fun restore(state: ByteArray, random: SecureRandom = SecureRandom()): DoubleRatchet {
            val m = Cbor.decode(state) as? Map<*, *> ?: throw CborException("not a ratchet state")
            if (m[1L] != STATE_VERSION) throw RatchetException("unsupported ratchet state version")
            fun key(k: Long): ByteArray? = (m[k] as? ByteArray)?.also {
                if (it.size != 32) throw RatchetException("field $k")
            }
            fun count(k: Long): Long = (m[k] as? Long)?.takeIf { it >= 0 } ?: throw RatchetException("field $k")
            val r = DoubleRatchet(
                DhKeyPair.fromPrivate(key(2L) ?: throw RatchetException("field 2")),
                key(3L), key(4L) ?: throw RatchetException("field 4"), key(5L), key(6L),
                count(7L), count(8L), count(9L),
                m[10L] as? ByteArray ?: throw RatchetException("field 10"), random,
            )
            for (entry in m[11L] as? List<*> ?: throw RatchetException("field 11")) {
                val pair = entry as? List<*>
                val id = pair?.getOrNull(0) as? String
                val mk = pair?.getOrNull(1) as? ByteArray
                if (id == null || mk == null) throw RatchetException("field 11")
                r.skipped[id] = mk
            }
            return r
        }

        /** KDF_RK: a new root key and a chain key from the root key and a DH output. */
        private fun rootStep(rootKey: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
            val (rk, ck) = Primitives.hkdf(rootKey, dhOut, 2)
            dhOut.fill(0)
            return rk to ck
        }

        /** KDF_CK: the message key and the next chain key. */
        private fun chainStep(chainKey: ByteArray): Pair<ByteArray, ByteArray> =
            Primitives.hmac(chainKey, byteArrayOf(0x01)) to Primitives.hmac(chainKey, byteArrayOf(0x02))

        private fun slot(ratchetKey: ByteArray, n: Long) =
            ratchetKey.joinToString("") { "%02x".format(it) } + ":" + n
    }
}
