package gr.dralemex.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import gr.dralemex.net.Storage
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [Storage] backed by noBackupFilesDir, one file per entry. Each value is
 * encrypted with AES-256-GCM under a key held in Android Keystore — the key
 * material never exists in app memory and cannot be extracted, only used
 * on-device. The entry key is bound as AAD, so an encrypted blob moved from
 * one name to another will not decrypt.
 *
 * This encrypts the *bytes on disk*; the secret just read is ordinary
 * in-process memory.
 */
class KeystoreStorage(context: Context) : Storage {

    private val dir = File(context.noBackupFilesDir, "store").apply { mkdirs() }
    private val key: SecretKey = loadOrCreateKey()

    @Synchronized
    override fun get(key: String): ByteArray? {
        val f = file(key)
        if (!f.exists()) return null
        val blob = f.readBytes()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The blob is a 12-byte IV followed by ciphertext and a 128-bit tag. If the bytes were
        // altered or stored under another key name (AAD), doFinal throws instead of returning
        // data.
        cipher.init(Cipher.DECRYPT_MODE, this.key, GCMParameterSpec(128, blob, 0, IV_LEN))
        cipher.updateAAD(key.toByteArray())
        return cipher.doFinal(blob, IV_LEN, blob.size - IV_LEN)
    }

    @Synchronized
    override fun put(key: String, value: ByteArray) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key requires randomized encryption, so the provider picks a fresh IV on every put. A
        // caller-supplied IV would be rejected.
        cipher.init(Cipher.ENCRYPT_MODE, this.key) // random IV generated
        cipher.updateAAD(key.toByteArray())
        val iv = cipher.iv
        // For example, a 5-byte value is stored as 12 + 5 + 16 = 33 bytes.
        val sealed = iv + cipher.doFinal(value)
        // Write atomically: a crash mid-write must not corrupt the store.
        val tmp = File(dir, file(key).name + ".tmp")
        tmp.writeBytes(sealed)
        // The rename replaces the old file in one step. If it fails, check throws and the .tmp
        // file stays behind, which keys() skips.
        check(tmp.renameTo(file(key))) { "could not store $key" }
    }

    @Synchronized
    override fun delete(key: String) {
        file(key).delete()
    }

    @Synchronized
    override fun keys(prefix: String): List<String> =
        (dir.listFiles() ?: emptyArray<File>())
            .filter { !it.name.endsWith(".tmp") }
            .map { unhex(it.name) }
            .filter { it.startsWith(prefix) }
            .sorted()

    /** Panic wipe: delete every file and destroy the keystore key.
     *  Future reads return null rather than undecryptable garbage. */
    @Synchronized
    fun wipeAll() {
        dir.listFiles()?.forEach { it.delete() }
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // After this, the next instance generates a fresh key, so earlier blobs can never be
        // decrypted.
        ks.deleteEntry(ALIAS)
    }

    /**
     * Hex encoding turns any key string, including '/' or '..', into a single plain file name
     * inside dir.
     */
    private fun file(key: String): File = File(dir, hex(key))

    private fun loadOrCreateKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    private companion object {
        const val ALIAS = "dralemex-storage-v1"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LEN = 12

        fun hex(s: String): String =
            s.toByteArray().joinToString("") { "%02x".format(it) }

        fun unhex(h: String): String =
            ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                .toString(Charsets.UTF_8)
    }
}
