package gr.dralemex.core.crypto

/**
 * Noise SymmetricState: a running transcript hash [h], a chaining key [ck],
 * and an embedded current-phase [CipherState].
 *
 * The initial [h] is the protocol name zero-padded to 32 bytes, or its hash
 * if the name is longer.
 */
internal class SymmetricState(protocolName: String) {
    /**
     * Holds no key until the first mixKey.
     */
    private var cipher = CipherState(null)
    var h: ByteArray
        private set
    private var ck: ByteArray

    val hasKey: Boolean
        get() = cipher.hasKey

    init {
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        h = if (name.size <= Primitives.HASH_LEN) {
            // copyOf pads with zeros, so a 14-byte name gets 18 trailing zero bytes.
            name.copyOf(Primitives.HASH_LEN)
        } else {
            Primitives.hash(name)
        }
        // A separate copy, so wiping ck in mixKey never zeroes h.
        ck = h.copyOf()
    }

    /** `ck, temp_k = HKDF(ck, ikm)`. */
    fun mixKey(inputKeyMaterial: ByteArray) {
        val (newCk, tempK) = Primitives.hkdf(ck, inputKeyMaterial, 2)
        ck.fill(0) // wipe the overwritten chaining key
        ck = newCk
        cipher.destroy()
        // The HMAC output is already 32 bytes, so this copy keeps the whole key. The copy is what
        // lets tempK be wiped.
        cipher = CipherState(tempK.copyOf(Primitives.KEY_LEN))
        // CipherState keeps its own copy; wipe the source block.
        tempK.fill(0)
    }

    /** Bind [data] into the transcript: `h = BLAKE2s(h || data)`. */
    fun mixHash(data: ByteArray) {
        // Reassigns h rather than mutating it, so arrays read earlier from h stay unchanged.
        h = Primitives.hash(h, data)
    }

    /** AEAD seal with ad = the current transcript hash; mixes the output. */
    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // The ad is h from before this ciphertext is mixed. Both sides must make the same calls in
        // the same order.
        val ciphertext = cipher.encryptWithAd(h, plaintext)
        mixHash(ciphertext)
        return ciphertext
    }

    /** AEAD open with ad = the current transcript hash; mixes the input. */
    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val plaintext = cipher.decryptWithAd(h, ciphertext)
        // The ciphertext is mixed, not the plaintext, matching encryptAndHash so both sides keep
        // an equal h.
        mixHash(ciphertext)
        return plaintext
    }

    /** Final transport ciphers: `(cipher1, cipher2)` from `HKDF(ck, [])`. */
    fun split(): Pair<CipherState, CipherState> {
        // ck is left intact here, so exportSecret can still derive from it afterwards.
        val (k1, k2) = Primitives.hkdf(ck, ByteArray(0), 2)
        cipher.destroy()
        return CipherState(k1.copyOf(Primitives.KEY_LEN)) to
            CipherState(k2.copyOf(Primitives.KEY_LEN))
    }

    /**
     * Export a 32-byte secret keyed by the final [ck], domain-separated by
     * [label], then wipe [ck]. This ends the symmetric phase — `h` is NOT
     * mixed, and no further encryptAndHash/decryptAndHash is sound.
     */
    fun exportSecret(label: String): ByteArray {
        val secret = Primitives.hmac(ck, label.toByteArray(Charsets.US_ASCII))
        ck.fill(0)
        return secret
    }
}
