package gr.dralemex.core.age

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Date

/**
 * Verifies an ISO 18013-5 device response in which the wallet disclosed
 * `age_over_18 = true`, and reduces it to a boolean.
 *
 * Checked, in order:
 *  1. the MSO was signed by an issuer we trust (x5chain validated to a
 *     configured trust anchor at the current moment, without revocation checks);
 *  2. the MSO is currently valid (validFrom/validUntil);
 *  3. the `age_over_18` IssuerSignedItem matches its digest in the MSO;
 *  4. the device signature verifies against the MSO's device key over the
 *     SessionTranscript of THIS channel — binding the proof to this chat and
 *     defeating replay of a proof captured elsewhere.
 *
 * An x5chain given as a bare byte string for a single certificate is accepted.
 */
class AgeProofVerifier(
    private val trustAnchors: List<X509Certificate>,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    class Verified(val docType: String, val validUntilMillis: Long, val issuer: String)

    /**
     * @param deviceResponse     raw CBOR `DeviceResponse` bytes
     * @param sessionTranscript  the SessionTranscript structure of this channel
     */
    @Suppress("UNCHECKED_CAST")
    fun verify(deviceResponse: ByteArray, sessionTranscript: Any?): Verified {
        val resp = MdocCbor.decode(deviceResponse) as? Map<Any?, Any?> ?: fail("not a DeviceResponse")
        val documents = resp["documents"] as? List<*> ?: fail("no documents")
        var ok: Verified? = null
        var failure = "no accepted document"
        for (d in documents) {
            try {
                // The first document that passes is returned. If every one fails, the message from
                // the last failure is reported. An empty list reports "no accepted document".
                ok = verifyDocument(d as? Map<Any?, Any?> ?: fail("malformed document"), sessionTranscript)
                break
            } catch (e: AgeProofException) {
                failure = e.message ?: failure
            }
        }
        return ok ?: fail(failure)
    }

    @Suppress("UNCHECKED_CAST")
    private fun verifyDocument(doc: Map<Any?, Any?>, transcript: Any?): Verified {
        val docType = doc["docType"] as? String ?: fail("no docType")
        // The key is the document type and the value is the namespace holding age_over_18. For mDL
        // the namespace differs from the docType.
        val nsName = ACCEPTED[docType] ?: fail("document type $docType not accepted")
        val issuerSigned = doc["issuerSigned"] as? Map<Any?, Any?> ?: fail("no issuerSigned")

        // 1. MSO: COSE_Sign1 over the embedded MobileSecurityObject, signed with a
        //    key whose certificate chains to a trusted issuer.
        val issuerAuth = coseArray(issuerSigned["issuerAuth"])
        val chain = x5chain(issuerAuth)
        // The chain is validated before its first certificate's key is used to check the issuer
        // signature.
        validateChain(chain)
        val msoBytes = issuerAuth[2] as? ByteArray ?: fail("no MSO")
        if (!Cose.verify(issuerAuth, chain.first().publicKey, null)) {
            fail("issuer signature invalid")
        }
        val mso = embedded(MdocCbor.decode(msoBytes)) as? Map<Any?, Any?> ?: fail("malformed MSO")
        // This stops a credential of one type being presented under another accepted docType.
        if (mso["docType"] != docType) fail("MSO is for another document type")
        if (mso["digestAlgorithm"] != "SHA-256") fail("unsupported digest algorithm")

        // 2. Validity window.
        val validity = mso["validityInfo"] as? Map<Any?, Any?> ?: fail("no validity")
        val now = clock()
        val from = date(validity["validFrom"])
        val until = date(validity["validUntil"])
        // Both bounds are inclusive, so now == validUntil is still accepted.
        if (now < from || now > until) fail("proof expired or not yet valid")

        // 3. The disclosed age_over_18 item must match its digest and be true.
        val items = (issuerSigned["nameSpaces"] as? Map<Any?, Any?>)?.get(nsName) as? List<*>
            ?: fail("no $nsName items")
        val digests = (mso["valueDigests"] as? Map<Any?, Any?>)?.get(nsName) as? Map<Any?, Any?>
            ?: fail("no digests for $nsName")
        // This stays null if the item is absent. If it appears more than once, each copy must
        // match its digest and the last one wins.
        var over18: Boolean? = null
        for (raw in items) {
            val tagged = raw as? Tagged ?: fail("item not embedded CBOR")
            val item = embedded(tagged) as? Map<Any?, Any?> ?: fail("malformed item")
            if (item["elementIdentifier"] == "age_over_18") {
                val expected = digests[item["digestID"]] as? ByteArray ?: fail("no digest for age_over_18")
                val actual = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(MdocCbor.encode(tagged))
                if (!java.security.MessageDigest.isEqual(expected, actual)) fail("age_over_18 was altered")
                over18 = item["elementValue"] as? Boolean ?: fail("age_over_18 is not a boolean")
            }
        }
        // A false value and an undisclosed item give different messages.
        if (over18 != true) fail(if (over18 == false) "not over 18" else "age_over_18 not disclosed")

        // 4. Device signature over the DeviceAuthentication of THIS session.
        val deviceKey = coseKey(
            (mso["deviceKeyInfo"] as? Map<Any?, Any?>)?.get("deviceKey") as? Map<Any?, Any?>
                ?: fail("no device key"),
        )
        val deviceSigned = doc["deviceSigned"] as? Map<Any?, Any?> ?: fail("no deviceSigned")
        // The namespaces are kept as the tagged item so they go into DeviceAuthentication in
        // embedded form.
        val deviceNs = deviceSigned["nameSpaces"] as? Tagged ?: fail("no device namespaces")
        val sig = coseArray((deviceSigned["deviceAuth"] as? Map<Any?, Any?>)?.get("deviceSignature")
            ?: fail("no device signature"))
        // Building this from this channel's transcript makes a signature made for another session
        // fail here.
        val deviceAuthentication = MdocCbor.encode(
            MdocCbor.embed(listOf("DeviceAuthentication", transcript, docType, deviceNs)),
        )
        if (!Cose.verify(sig, deviceKey, deviceAuthentication)) {
            fail("device signature invalid (wrong chat or replayed proof)")
        }

        return Verified(docType, until, chain.first().subjectX500Principal.name)
    }

    private fun validateChain(chain: List<X509Certificate>) {
        // PKIXParameters rejects an empty anchor set, so that case is reported here instead.
        if (trustAnchors.isEmpty()) fail("no trusted issuers configured")
        val factory = CertificateFactory.getInstance("X.509")
        val anchors = trustAnchors.map { TrustAnchor(it, null) }.toSet()
        val params = PKIXParameters(anchors).apply {
            // Time comes from the injected clock, so validation matches the MSO window check.
            isRevocationEnabled = false
            date = Date(clock())
        }
        // The chain we got is [signer, intermediates...]; the anchor is configured separately.
        val path = chain.filter { c -> trustAnchors.none { it == c } }
        try {
            val certPath = factory.generateCertPath(path)
            CertPathValidator.getInstance("PKIX").validate(certPath, params)
        } catch (e: Exception) {
            fail("issuer not trusted: ${e.message}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun x5chain(sign1: List<*>): List<X509Certificate> {
        val unprotected = sign1[1] as? Map<Any?, Any?> ?: fail("no COSE header")
        val factory = CertificateFactory.getInstance("X.509")
        // COSE header label 33 = x5chain
        val ders = when (val x = unprotected[33L]) {
            is ByteArray -> listOf(x)
            is List<*> -> x.map { it as? ByteArray ?: fail("bad x5chain") }
            else -> fail("no issuer certificate")
        }
        return ders.map { factory.generateCertificate(java.io.ByteArrayInputStream(it)) as X509Certificate }
    }

    companion object {
        /** doc-type -> claim namespace the wallet discloses `age_over_18` from. */
        val ACCEPTED: Map<String, String> = mapOf(
            "eu.europa.ec.av.1" to "eu.europa.ec.av.1",
            "eu.europa.ec.eudi.pid.1" to "eu.europa.ec.eudi.pid.1",
            "org.iso.18013.5.1.mDL" to "org.iso.18013.5.1",
        )

        // Tag 18 = COSE_Sign1
        internal fun coseArray(v: Any?): List<*> {
            // Both the tag-18 form and a bare array are accepted. The four entries are protected,
            // unprotected, payload and signature.
            val a = (if (v is Tagged && v.tag == 18L) v.value else v) as? List<*>
                ?: fail("not COSE_Sign1")
            if (a.size != 4) fail("not COSE_Sign1")
            return a
        }

        // Tag 24 = embedded CBOR data item
        private fun embedded(v: Any?): Any? {
            val t = v as? Tagged ?: fail("expected embedded CBOR")
            if (t.tag != 24L) fail("expected tag 24")
            return MdocCbor.decode(t.value as? ByteArray ?: fail("bad embedded CBOR"))
        }

        private fun date(v: Any?): Long {
            // Any tag wrapping the date string is ignored, and only its text is parsed.
            val s = (if (v is Tagged) v.value else v) as? String ?: fail("bad date")
            return try {
                java.time.Instant.parse(s).toEpochMilli()
            } catch (e: Exception) {
                fail("bad date")
            }
        }

        // COSE_Key labels: 1 = kty (2 = EC2), -1 = crv (1 = P-256), -2 = x, -3 = y
        internal fun coseKey(m: Map<*, *>): java.security.PublicKey {
            // Integers are compared as Long, matching the decoded CBOR values.
            if (m[1L] != 2L || m[-1L] != 1L) {
                fail("device key is not EC P-256")
            }
            val x = m[-2L] as? ByteArray ?: fail("bad device key")
            val y = m[-3L] as? ByteArray ?: fail("bad device key")
            // The coordinates are read as unsigned big-endian.
            return KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), p256))
        }

        /** COSE_Key map for a P-256 public key (the mdoc device key). */
        internal fun coseKeyOf(pub: java.security.interfaces.ECPublicKey): Map<Long, Any> = mapOf(
            1L to 2L,
            -1L to 1L,
            -2L to pub.w.affineX.toUnsigned32(),
            -3L to pub.w.affineY.toUnsigned32(),
        )

        private fun BigInteger.toUnsigned32(): ByteArray {
            // toByteArray is signed two's complement, so a coordinate with its top bit set gives
            // 33 bytes with a leading zero, and the first byte is dropped. A coordinate below
            // 2^248 gives 31 bytes, and one zero is prepended.
            var b = toByteArray()
            if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
            return ByteArray(32 - b.size) + b
        }

        private fun fail(msg: String): Nothing = throw AgeProofException(msg)

        internal val p256: java.security.spec.ECParameterSpec by lazy {
            // The curve parameters are taken from a throwaway key pair, generated once on first
            // use.
            val kpg = KeyPairGenerator.getInstance("EC").apply {
                initialize(java.security.spec.ECGenParameterSpec("secp256r1"))
            }
            (kpg.generateKeyPair().public as java.security.interfaces.ECPublicKey).params
        }
    }
}
