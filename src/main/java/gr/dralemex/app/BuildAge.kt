/*
 * Sets up this build's age proofs: the trusted issuer certificates come from one asset, and the
 * wallet signs proofs with the issuer's EC private key from a second asset. Verifiers given
 * trustAnchors accept exactly the certificates this wallet's proofs are made with.
 */
package gr.dralemex.app

import android.app.Activity
import android.content.Context
import gr.dralemex.core.age.AgeTranscript
import gr.dralemex.core.age.TestAgeWallet
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * This build's age proofs: TestAgeWallet as the wallet, and its test issuer
 * (assets age/test-issuer.pem and age/test-issuer.key) as the one trusted issuer.
 */
object BuildAge {
    private const val CERTIFICATE = "age/test-issuer.pem"
    private const val KEY = "age/test-issuer.key"

    /**
     * Reads every certificate in the PEM asset, not just the first.
     */
    fun trustAnchors(context: Context): List<X509Certificate> = context.assets.open(CERTIFICATE).use {
        CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate }
    }

    fun wallet(context: Context): AgeWallet {
        val certificates = trustAnchors(context).map { it.encoded }
        val pem = context.assets.open(KEY).use { it.readBytes().toString(Charsets.US_ASCII) }
        // Drops the dash-prefixed armour lines and MIME-decodes the rest into the PKCS#8 DER that
        // the EC key factory expects; the MIME decoder tolerates line breaks.
        val der = Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val issuerKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
        return object : AgeWallet {
            override val label = "Test wallet (this build)"

            // Each call builds a fresh TestAgeWallet whose proof is bound to this origin and nonce
            // through AgeTranscript; activity goes unused.
            override suspend fun present(activity: Activity, nonce: ByteArray, origin: String): ByteArray =
                TestAgeWallet(issuerKey, certificates).present(AgeTranscript.of(origin, nonce))
        }
    }
}
