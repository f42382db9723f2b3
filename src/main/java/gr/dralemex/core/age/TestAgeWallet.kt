/*
 * Builds a CBOR-encoded ISO 18013-5 device response for tests, carrying one issuer-signed
 * age_over_18 item. The item is encoded and hashed, the hash goes into a mobile security object,
 * and that object is COSE-signed with issuerKey. A fresh device key is made on each call. Its
 * public half is placed in the security object, and its private half signs a DeviceAuthentication
 * structure built around the caller's session transcript. The injectable clock and random make
 * results controllable.
 */
package gr.dralemex.core.age

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Instant

/**
 * A test stand-in for a wallet app: builds a signed ISO 18013-5 document carrying an age
 * attribute.
 */
internal class TestAgeWallet(
    private val issuerKey: PrivateKey,
    private val issuerCertificates: List<ByteArray>,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: SecureRandom = SecureRandom(),
) {
    fun present(
        sessionTranscript: Any?,
        ageOver18: Boolean = true,
        docType: String = "eu.europa.ec.av.1",
        validForMillis: Long = 30L * 24 * 60 * 60 * 1000,
    ): ByteArray {
        // A docType absent from AgeProofVerifier.ACCEPTED throws IllegalStateException before any
        // key is generated.
        val namespace = AgeProofVerifier.ACCEPTED[docType] ?: error("unknown docType")

        // The key pair is new on every call, so the device public key differs even for identical
        // inputs.
        val deviceKeys = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }.generateKeyPair()

        // IssuerSignedItem (namespace element), CBOR-embedded
        val itemTagged = MdocCbor.embed(linkedMapOf(
            "digestID" to 0L,
            "random" to ByteArray(16).also(random::nextBytes),
            "elementIdentifier" to "age_over_18",
            "elementValue" to ageOver18,
        ))
        // The hash covers the encoded tagged item, so the same itemTagged object must appear in
        // nameSpaces for digest ID 0 to match.
        val valueDigest = MessageDigest.getInstance("SHA-256")
            .digest(MdocCbor.encode(itemTagged))

        // MobileSecurityObject
        val now = clock()
        // validFrom is backdated one minute. The default validForMillis is 2,592,000,000 ms, which
        // is 30 days.
        val mso = linkedMapOf(
            "version" to "1.0",
            "digestAlgorithm" to "SHA-256",
            "valueDigests" to mapOf(namespace to mapOf<Any?, Any?>(0L to valueDigest)),
            "deviceKeyInfo" to mapOf<Any?, Any?>(
                "deviceKey" to AgeProofVerifier.coseKeyOf(deviceKeys.public as ECPublicKey),
            ),
            "docType" to docType,
            "validityInfo" to linkedMapOf(
                "signed" to tdate(now),
                "validFrom" to tdate(now - 60_000),
                "validUntil" to tdate(now + validForMillis),
            ),
        )
        // One certificate goes in as a bare byte string and several go in as a list, under COSE
        // header 33 (x5chain).
        val chain: Any = if (issuerCertificates.size == 1) issuerCertificates[0] else issuerCertificates
        val issuerAuth = Cose.sign(
            issuerKey,
            MdocCbor.encode(MdocCbor.embed(mso)),
            detached = false,
            unprotected = mapOf(33L to chain),
        )

        // DeviceSigned
        val deviceNameSpaces = MdocCbor.embed(emptyMap<Any?, Any?>())
        // The device signature binds sessionTranscript, docType and the empty device namespaces
        // together.
        val deviceAuthentication = MdocCbor.embed(listOf(
            "DeviceAuthentication", sessionTranscript, docType, deviceNameSpaces,
        ))
        // The payload is detached, so a verifier must rebuild DeviceAuthentication itself.
        val deviceSignature = Cose.sign(
            deviceKeys.private,
            MdocCbor.encode(deviceAuthentication),
            detached = true,
        )

        return MdocCbor.encode(linkedMapOf(
            "version" to "1.0",
            "documents" to listOf(linkedMapOf(
                "docType" to docType,
                "issuerSigned" to linkedMapOf(
                    "nameSpaces" to mapOf(namespace to listOf(itemTagged)),
                    "issuerAuth" to issuerAuth,
                ),
                "deviceSigned" to linkedMapOf(
                    "nameSpaces" to deviceNameSpaces,
                    "deviceAuth" to mapOf<Any?, Any?>("deviceSignature" to deviceSignature),
                ),
            )),
            "status" to 0L,
        ))
    }

    // For example, 0 ms becomes tag 0 wrapping "1970-01-01T00:00:00Z".
    private fun tdate(ms: Long) =
        Tagged(0L, Instant.ofEpochMilli(ms).toString())
}
