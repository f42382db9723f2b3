package gr.dralemex.core.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.Blake2sDigest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The cryptographic primitive layer for the `DraleMex-IK-1` protocol:
 * X25519, ChaCha20-Poly1305, BLAKE2s-256 and BLAKE2s-HMAC (all BouncyCastle),
 * plus a Noise-style `HKDF` built on them:
 *
 * ```
 * temp_key = HMAC(ck, ikm)
 * out1     = HMAC(temp_key, 0x01)
 * out2     = HMAC(temp_key, out1 || 0x02)
 * out3     = HMAC(temp_key, out2 || 0x03)
 * ```
 *
 * [hkdfRfc] is an RFC 5869 HKDF over the same BLAKE2s-HMAC.
 */
object Primitives {
    /** AEAD key length = the 32-byte HMAC output. */
    const val KEY_LEN = 32
    /**
     * Poly1305 tag appended to every ciphertext. Decrypt rejects anything shorter, and aead passes
     * it to the cipher as 128 bits.
     */
    const val TAG_LEN = 16
    const val HASH_LEN = 32

    /** X25519 Diffie–Hellman: our private key × their public key. */
    fun dh(keyPair: DhKeyPair, remotePublic: ByteArray): ByteArray {
        // Checked here because BouncyCastle reads exactly 32 bytes from offset 0 and would not
        // report a length mismatch clearly.
        require(remotePublic.size == DhKeyPair.LEN) { "X25519 public key must be 32 bytes" }
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(keyPair.private, 0))
        // Always 32 bytes for X25519.
        val out = ByteArray(agreement.agreementSize)
        try {
            agreement.calculateAgreement(X25519PublicKeyParameters(remotePublic, 0), out, 0)
        } catch (error: IllegalStateException) {
            // A failed agreement is reported as a bad peer key.
            throw IllegalArgumentException("invalid X25519 public key")
        }
        // The shared secret must not be all-zero; compared in constant time.
        if (MessageDigest.isEqual(out, ByteArray(out.size))) {
            throw IllegalArgumentException("invalid X25519 public key")
        }
        return out
    }

    /** Stateless incremental BLAKE2s-256: `BLAKE2s(parts[0] || parts[1] || ...)`. */
    fun hash(vararg parts: ByteArray): ByteArray {
        // A fresh digest per call, so no state carries over between calls.
        val digest = Blake2sDigest(256)
        for (part in parts) digest.update(part, 0, part.size)
        val out = ByteArray(HASH_LEN)
        digest.doFinal(out, 0)
        return out
    }

    /** BLAKE2s-HMAC keyed by [key] over the concatenated parts. */
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = HMac(Blake2sDigest(256))
        mac.init(KeyParameter(key))
        for (part in parts) mac.update(part, 0, part.size)
        val out = ByteArray(mac.macSize)
        mac.doFinal(out, 0)
        return out
    }

    /**
     * Noise HKDF keyed by [chainingKey]. [outputs] is 2 (`ck` + `temp_k`)
     * or 3 (adds `out3`).
     */
    fun hkdf(chainingKey: ByteArray, inputKeyMaterial: ByteArray, outputs: Int): List<ByteArray> {
        // Noise defines only two- and three-output HKDF; other counts are rejected.
        require(outputs == 2 || outputs == 3)
        val tempKey = hmac(chainingKey, inputKeyMaterial)
        val result = mutableListOf<ByteArray>()
        result.add(hmac(tempKey, byteArrayOf(0x01)))
        // Each output chains the previous one, so out2 cannot be computed without out1.
        result.add(hmac(tempKey, result[0], byteArrayOf(0x02)))
        if (outputs == 3) {
            result.add(hmac(tempKey, result[1], byteArrayOf(0x03)))
        }
        // Wipe the intermediate key once the outputs are derived.
        tempKey.fill(0)
        return result
    }

    /**
     * RFC 5869 HKDF (BLAKE2s-HMAC on both layers). Output lengths are capped
     * at 8160 bytes, i.e. 255 blocks.
     */
    fun hkdfRfc(salt: ByteArray, inputKeyMaterial: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The block counter is a single byte, so 255 blocks of 32 bytes gives 8160 bytes. A 256th
        // block would wrap the counter to 0.
        require(length in 1..8160)
        val prk = hmac(salt, inputKeyMaterial)
        val output = ByteArrayOutputStream()
        var previous = ByteArray(0)
        var counter = 1
        // For example, length 40 needs two blocks (64 bytes), and copyOf trims the result to 40.
        while (output.size() < length) {
            // T(0) is empty, and T(n) = HMAC(prk, T(n-1) || info || n).
            previous = hmac(prk, previous, info, byteArrayOf(counter.toByte()))
            output.write(previous)
            counter += 1
        }
        prk.fill(0)
        return output.toByteArray().copyOf(length)
    }

    /**
     * ChaCha20-Poly1305 seal. [nonce] is the 64-bit message counter,
     * little-endian in the last 8 bytes of the 12-byte nonce (first 4 zero).
     */
    fun encrypt(key: ByteArray, nonce: Long, ad: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = aead(true, key, nonce, ad)
        // Plaintext length plus the 16-byte tag.
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val written = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, written)
        return out
    }

    /** ChaCha20-Poly1305 open; throws [DecryptionException] on any failure. */
    fun decrypt(key: ByteArray, nonce: Long, ad: ByteArray, ciphertext: ByteArray): ByteArray {
        // Rejected before cipher setup so that too-short input reports its own message.
        if (ciphertext.size < TAG_LEN) throw DecryptionException("ciphertext too short")
        val cipher = aead(false, key, nonce, ad)
        // Ciphertext length minus the 16-byte tag.
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        try {
            val written = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            cipher.doFinal(out, written)
        } catch (error: InvalidCipherTextException) {
            throw DecryptionException()
        }
        return out
    }

    private fun aead(forEncryption: Boolean, key: ByteArray, nonce: Long, ad: ByteArray): ChaCha20Poly1305 {
        require(key.size == KEY_LEN)
        val iv = ByteArray(12)
        // Nonce 1 gives the iv 00 00 00 00 01 00 00 00 00 00 00 00. The sign bit of a negative
        // Long lands in the last byte.
        for (i in 0 until 8) iv[4 + i] = (nonce ushr (8 * i)).toByte()
        val cipher = ChaCha20Poly1305()
        cipher.init(forEncryption, AEADParameters(KeyParameter(key), 8 * TAG_LEN, iv, ad))
        return cipher
    }
}
