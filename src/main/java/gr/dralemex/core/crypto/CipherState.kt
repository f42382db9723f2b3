package gr.dralemex.core.crypto

import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * Symmetric cipher state: an optional key `k` and a 64-bit nonce counter `n` starting at 0.
 *
 * The nonce is not transmitted; both sides advance it in lockstep. The nonce format itself
 * is built in [Primitives], so this class only tracks the counter.
 *
 * While the key is absent the cipher is a pass-through ([hasKey] false, `n` untouched).
 */
class CipherState(private var k: ByteArray?) {

    private var n: Long = 0

    /** Whether a real key has been installed. */
    val hasKey: Boolean get() = k != null

    /**
     * Encrypt `plaintext` with associated data, advancing `n`.
     * No key means the plaintext is sent as-is.
     */
    @Throws(InvalidCipherTextException::class)
    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        val key = k ?: return plaintext
        // n is a signed Long counted as unsigned. After Long.MAX_VALUE it wraps to Long.MIN_VALUE
        // and climbs to -1, so this check is the only stop.
        if (n == MAX_NONCE) throw IllegalStateException("nonce exhausted")
        val ct = Primitives.encrypt(key, n, ad, plaintext)
        // n is incremented after encryption, so the nonce used is the pre-increment value. If
        // encrypt throws, n is left unchanged.
        n += 1
        return ct
    }

    /**
     * Decrypt `ciphertext` with associated data, advancing `n` only on success.
     * @throws DecryptionException on a bad tag. `n` does not advance.
     */
    @Throws(DecryptionException::class)
    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        val key = k ?: return ciphertext
        if (n == MAX_NONCE) throw IllegalStateException("nonce exhausted")
        val pt = Primitives.decrypt(key, n, ad, ciphertext)
        // Advance only once we have a verified plaintext, so an in-flight forgery cannot
        // desynchronise the two sides' counters.
        n += 1
        return pt
    }

    /** Wipe the key material (best-effort zeroisation on a mutable array). */
    fun destroy() {
        // k is the array handed to the constructor, so this also zeroes the caller's array.
        // Afterwards both methods return their input unchanged.
        k?.fill(0)
        k = null
    }

    private companion object {
        /**
         * Largest nonce value (2^64-1 read as unsigned). Once `n` reaches it the cipher is
         * refused, so the counter never wraps back to 0 and reuses a (key, nonce) pair.
         */
        const val MAX_NONCE: Long = -1L // 0xFFFF_FFFF_FFFF_FFFF as a signed Long
    }
}
