package gr.dralemex.core.safety

import gr.dralemex.core.crypto.DecryptionException
import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.crypto.Primitives
import java.io.IOException
import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * Report-grade encryption: to the Safety Team key, not the device-local
 * database key.
 *
 * Construction: an ephemeral keypair per sealed blob, AEAD over the
 * report, keyed by a KDF of the exchange salted with both public halves —
 * a key bound to that exact recipient and that exact ephemeral.
 *
 * File layout: [v:1][ephemeral public:32][AEAD(report)+tag]
 */
object ReportSeal {

    private const val VERSION: Byte = 1
    private val INFO = "DraleMex v1 report seal".toByteArray(Charsets.US_ASCII)

    /** [safetyTeamKey] is the public half. */
    @Throws(IOException::class, InvalidCipherTextException::class)
    fun seal(
        plaintext: ByteArray,
        safetyTeamKey: ByteArray,
        random: SecureRandom = SecureRandom(),
    ): ByteArray {
        val ephemeral = DhKeyPair.generate(random)
        val shared = Primitives.dh(ephemeral, safetyTeamKey)
        val key = derive(shared, ephemeral.public, safetyTeamKey)
        // seq 0 is used for every seal because each key comes from a fresh ephemeral and encrypts
        // only one blob. The version and ephemeral public key are authenticated as AAD, so
        // altering either fails decryption.
        val ciphertext = Primitives.encrypt(
            key, nonce = 0, ad = byteArrayOf(VERSION) + ephemeral.public, plaintext,
        )
        // Wipe the key and the ephemeral private half once they are no longer needed.
        key.fill(0); ephemeral.destroy()
        return byteArrayOf(VERSION) + ephemeral.public + ciphertext
    }

    /** Throws for anything that is not a report sealed to this team key. */
    @Throws(DecryptionException::class, IOException::class)
    fun open(sealed: ByteArray, safetyTeam: DhKeyPair): ByteArray {
        // 49 = 1 version byte + 32-byte ephemeral key + 16-byte tag, the size of an empty sealed
        // report.
        if (sealed.size < 49 || sealed[0] != VERSION) {
            throw DecryptionException("not a sealed report")
        }
        val ephemeralPublic = sealed.copyOfRange(1, 33)
        val shared = Primitives.dh(safetyTeam, ephemeralPublic)
        val key = derive(shared, ephemeralPublic, safetyTeam.public)
        val opened = Primitives.decrypt(
            key, nonce = 0,
            ad = sealed.copyOfRange(0, 33),
            sealed.copyOfRange(33, sealed.size),
        )
        key.fill(0)
        return opened
    }

    @Throws(IOException::class)
    private fun derive(shared: ByteArray, ephemeralPublic: ByteArray, recipientPublic: ByteArray): ByteArray =
        Primitives.hkdfRfc(
            salt = ephemeralPublic + recipientPublic, inputKeyMaterial = shared,
            info = INFO, length = 32,
        ).also { shared.fill(0) }
}
