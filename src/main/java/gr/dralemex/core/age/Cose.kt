/*
 * Verifies and builds COSE_Sign1 signatures for the age proof code. `verify` decodes the protected
 * header and insists on algorithm -7. It then rebuilds the Sig_structure with an empty
 * external_aad, turns the 64-byte raw signature into DER and checks it with the platform ECDSA
 * verifier. `sign` does the reverse: it writes the fixed header {1: -7}, signs the same structure
 * and converts the DER result back to raw `r || s`. A detached payload is left out of the envelope
 * as null and must be passed to `verify` separately.
 */
package gr.dralemex.core.age

import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException

/**
 * COSE_Sign1 — the signature envelope `[protected, unprotected, payload, signature]`.
 *
 * Only ES256 (ECDSA P-256 with SHA-256) is accepted.
 */
object Cose {

    /** `[protected, unprotected, payload, signature]`. */
    fun verify(sign1: List<Any?>, key: PublicKey, detachedPayload: ByteArray?): Boolean {
        val protectedBytes = sign1[0] as? ByteArray ?: return false
        val header = MdocCbor.decode(protectedBytes) as? Map<*, *>
        // Label 1 is the COSE algorithm and -7 is ES256; a header that is not a map, or lacks this
        // value, throws instead of returning false.
        if (header?.get(1L) != -7L) throw AgeProofException("only ES256 signatures are supported")

        // A supplied detached payload takes precedence over whatever sits in the payload slot.
        val payload = detachedPayload ?: (sign1[2] as? ByteArray ?: return false)
        val sig = sign1[3] as? ByteArray ?: return false
        // Exactly 32 bytes of r followed by 32 bytes of s.
        if (sig.size != 64) return false

        // Sig_structure = [ "Signature1", protected, external_aad, payload ]
        val toBeSigned = MdocCbor.encode(listOf("Signature1", protectedBytes, ByteArray(0), payload))
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(toBeSigned)
            try {
                // A signature that cannot be parsed as DER is reported as not verified rather than
                // thrown.
                verify(rawToDer(sig))
            } catch (_: SignatureException) {
                false
            }
        }
    }

    /**
     * Signs [payload] into a COSE_Sign1. [detached] = nil payload. [unprotected]
     * is the unprotected header map.
     */
    fun sign(
        key: PrivateKey,
        payload: ByteArray,
        detached: Boolean,
        unprotected: Map<Long, Any?> = emptyMap(),
    ): List<Any?> {
        val protectedBytes = MdocCbor.encode(mapOf(1L to -7L))
        val toBeSigned = MdocCbor.encode(listOf("Signature1", protectedBytes, ByteArray(0), payload))
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(toBeSigned)
            sign()
        }
        return listOf(protectedBytes, unprotected, if (detached) null else payload, derToRaw(der))
    }

    /** COSE carries ECDSA as the raw `r || s` pair; the platform signer is DER. */
    private fun rawToDer(raw: ByteArray): ByteArray {
        // Unsigned big-endian to DER INTEGER; BigInteger adds a leading zero when the top bit is
        // set, giving up to 33 value bytes, so the body is at most 70 bytes and a one-byte length
        // is enough.
        fun int(b: ByteArray): ByteArray {
            val v = BigInteger(1, b).toByteArray()
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val body = int(raw.copyOfRange(0, 32)) + int(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /**
     * Starts at index 2, skipping the SEQUENCE tag and its one-byte length.
     */
    private fun derToRaw(der: ByteArray): ByteArray {
        var i = 2
        fun next(): ByteArray {
            val len = der[i + 1].toInt()
            val v = der.copyOfRange(i + 2, i + 2 + len)
            i += 2 + len
            // A 33-byte INTEGER with its sign-padding zero is cut to the last 32 bytes; a 31-byte
            // one is left-padded with one zero to keep the fixed width.
            val trimmed = if (v.size > 32) v.copyOfRange(v.size - 32, v.size) else v
            return ByteArray(32 - trimmed.size) + trimmed
        }
        return next() + next()
    }
}
