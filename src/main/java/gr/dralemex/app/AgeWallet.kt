package gr.dralemex.app

import android.app.Activity
import gr.dralemex.core.age.AgeProofException
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import org.json.JSONException

/**
 * Presents identity age-verification requests to an age-verification provider and returns the
 * resulting proof bytes.
 */
interface AgeWallet {

    /** A human-readable name for the wallet (shown in the UI). */
    val label: String

    /**
     * Run the age check and return the proof bytes.
     *
     * @param activity the foreground Activity.
     * @param nonce the challenge bytes.
     * @param origin this app's origin (`"android:apk-key-hash:<base64url-sha256(cert)>"`).
     * @return the proof bytes.
     * @throws AgeWalletException if presentation fails.
     */
    @Throws(
        AgeWalletException::class,
        AgeProofException::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class,
    )
    suspend fun present(activity: Activity, nonce: ByteArray, origin: String): ByteArray
}
