package gr.dralemex.core.age

import java.security.MessageDigest
import java.util.Base64

/**
 * The session transcript for an age proof:
 *
 * `[nil, nil, ["OpenID4VPDCAPIHandover", SHA-256(CBOR[origin, nonce, nil])]]`.
 */
object AgeTranscript {
    fun of(origin: String, nonce: ByteArray): Any {
        // The nonce is hashed as unpadded base64url text, not raw bytes; any other encoding gives
        // a different digest.
        val nonceText = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)
        val info = MessageDigest.getInstance("SHA-256")
            .digest(MdocCbor.encode(listOf(origin, nonceText, null)))
        return listOf(null, null, listOf("OpenID4VPDCAPIHandover", info))
    }
}
