/*
 * Checks the age-proof verifier against the build's test issuer, loaded from the certificate and
 * PKCS#8 EC key files under src/main/assets/age. TestAgeWallet signs proofs with that key, and
 * AgeProofVerifier is built with a chosen list of trusted certificates and, where needed, a
 * shifted clock. Each rejection is asserted by its exact AgeProofException message, so changing a
 * message wording breaks these tests. The last test covers the MdocCbor codec on its own.
 */
package gr.dralemex.core.age

import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The verifier's rejections, against the build's test issuer. */
class AgeProofTest {
    /**
     * The path is relative, so tests must run from the module directory.
     */
    private val cert = File("src/main/assets/age/test-issuer.pem").inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }
    /**
     * Drops the PEM armour lines and joins the base64 body before decoding it as PKCS#8.
     */
    private val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
        File("src/main/assets/age/test-issuer.key").readLines().filterNot { it.startsWith("-----") }.joinToString(""))))
    private val transcript = AgeTranscript.of("android:apk-key-hash:x", ByteArray(32) { 1 })
    private val wallet = TestAgeWallet(key, listOf(cert.encoded))

    /**
     * Returns only the message of the expected exception; by default the verifier trusts the test
     * certificate and checks against the shared transcript.
     */
    private fun rejection(proof: ByteArray, verifier: AgeProofVerifier = AgeProofVerifier(listOf(cert)), t: Any? = transcript) =
        assertThrows(AgeProofException::class.java) { verifier.verify(proof, t) }.message

    @Test fun validProofIsAcceptedOnlyForItsOwnTranscript() {
        assertEquals("eu.europa.ec.av.1", AgeProofVerifier(listOf(cert)).verify(wallet.present(transcript), transcript).docType)
        assertEquals("device signature invalid (wrong chat or replayed proof)",
            rejection(wallet.present(transcript), t = AgeTranscript.of("android:apk-key-hash:x", ByteArray(32))))
    }

    @Test fun falseExpiredForgedAndUntrustedProofsAreRejected() {
        assertEquals("not over 18", rejection(wallet.present(transcript, ageOver18 = false)))
        // 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, more than Int.MAX_VALUE, so the 31L keeps the
        // product in Long.
        val later = AgeProofVerifier(listOf(cert), clock = { System.currentTimeMillis() + 31L * 24 * 3600 * 1000 })
        assertEquals("proof expired or not yet valid", rejection(wallet.present(transcript), later))
        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        // The wallet signs with a fresh P-256 key but presents the trusted certificate, so the
        // issuer signature fails.
        assertEquals("issuer signature invalid", rejection(TestAgeWallet(stranger, listOf(cert.encoded)).present(transcript)))
        assertEquals("no trusted issuers configured", rejection(wallet.present(transcript), AgeProofVerifier(emptyList())))
        assertEquals("not a DeviceResponse", rejection(MdocCbor.encode(listOf(1L))))
    }

    @Test fun mdocCborKeepsOrderAndComparesByContent() {
        val map = linkedMapOf<Any?, Any?>("b" to 1L, byteArrayOf(1) to Tagged(24, byteArrayOf(1, 2)))
        // Byte-array keys come back as List<Byte>, so lookups compare by content.
        val decoded = MdocCbor.decode(MdocCbor.encode(map)) as Map<*, *>
        assertEquals(listOf("b", listOf<Byte>(1)), decoded.keys.toList())
        assertEquals(Tagged(24, byteArrayOf(1, 2)), decoded[listOf<Byte>(1)])
        // Each malformed input must raise AgeProofException, not some other exception.
        for (bad in listOf(byteArrayOf(0, 0), byteArrayOf(0x9f.toByte()), byteArrayOf(0x42, 1), byteArrayOf(0xf8.toByte(), 0))) {
            assertThrows(AgeProofException::class.java) { MdocCbor.decode(bad) }
        }
    }
}
