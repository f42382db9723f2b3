package gr.dralemex.app

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.Base64

/**
 * Age-attestation support.
 *
 * [origin] is the value an identity must use as the age-over-18 context so the attestation
 * verifies here: the literal string `"android:apk-key-hash:<base64url-sha256(signing-cert)>"`.
 */
object AgeSupport {
    /**
     * The Origin string for this app's installed signing certificate
     * (`"android:apk-key-hash:<sha256-b64url>"`).
     *
     * Read through `apkContentsSigners` of the package info fetched with
     * `GET_SIGNING_CERTIFICATES`.
     */
    @Suppress("DEPRECATION")
    fun origin(context: Context): String {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        // Only the first content signer is hashed. The `!!` throws if signingInfo is null, and
        // first() throws if there are no signers.
        val cert = info.signingInfo!!.apkContentsSigners.first().toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(cert)
        // URL-safe alphabet without padding, so the 32-byte SHA-256 digest always encodes to 43
        // characters after the prefix.
        return "android:apk-key-hash:" + Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    }
}
