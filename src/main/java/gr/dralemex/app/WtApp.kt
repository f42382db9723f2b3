/*
 * Application object that owns the process-wide services, each built lazily: encrypted storage,
 * the messenger, the age verifier and wallet, and the photo classifier. messenger() creates the
 * engine once, wires its listener into AppState and Notifier, registers the network callback,
 * installs the photo provider and age check, and then starts it. Other methods reach the engine
 * through messenger() or the engine field. resetEverything stops the engine, clears the field and
 * wipes storage and preferences, so the next messenger() call builds a fresh engine.
 */
package gr.dralemex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import gr.dralemex.core.age.AgeProofException
import gr.dralemex.core.age.AgeProofVerifier
import gr.dralemex.core.age.AgeTranscript
import gr.dralemex.core.card.Avatar
import gr.dralemex.core.safety.Report
import gr.dralemex.core.session.Conversation
import gr.dralemex.net.Messenger
import gr.dralemex.net.ReportSender
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.bouncycastle.crypto.InvalidCipherTextException

class WtApp : Application() {

    val storage: KeystoreStorage by lazy { KeystoreStorage(this) }

    val policy = Conversation.Policy(autoMutualReveal = true)

    /**
     * Read without the lock by NetworkWatcher, hasEngine and the listener; written only inside the
     * synchronized messenger() and resetEverything.
     */
    @Volatile
    internal var engine: Messenger? = null

    override fun onCreate() {
        super.onCreate()
        // ofProcess reads this lateinit field, so calling it before onCreate throws
        // UninitializedPropertyAccessException.
        instance = this
    }

    /**
     * Builds, configures and starts the messenger on first call; later calls
     * return the same instance.
     */
    @Synchronized
    fun messenger(): Messenger = engine ?: Messenger(
        storage,
        System.getProperty("dralemex.relay", "wss://chat-relay.example/relay"),
        hex(System.getProperty("dralemex.relayKey", "f9e3178297ce413fb42d564f465bf4db2582e67417b6ffec7dddcb4171eb9019")),
        object : Messenger.Listener {
            override fun onOnlineChanged(online: Boolean) {
                AppState.online.value = online
            }

            override fun onChatsChanged() {
                AppState.bump()
            }

            override fun onEvent(chatId: String, event: Conversation.Event) {
                AppState.bump()
                // Looked up through the engine field; a null engine or chat gives false, so the
                // event is treated as not a request.
                val isRequest = engine?.chat(chatId)?.conversation?.status == Conversation.Status.REQUEST
                Notifier.onEvent(this@WtApp, chatId, event, isRequest)
                // In-app notice only while the app is in the foreground.
                if (AppState.foreground.value) describe(event)?.let { AppState.notice.value = it }
            }
        },
        policy,
        directReflectors = listOf(System.getProperty("dralemex.reflector", "chat-relay.example:3480")
            .let { it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }),
    ).also { m ->
        // Restore the saved preference before start().
        m.setDirectEnabled(Profile(this).directWithContacts)
        // Guarded by watchingNetwork, so the callback is registered once per process even when a
        // reset leads to a new engine.
        watchNetwork()
        m.photoProvider = Messenger.PhotoProvider { id, stage -> photoFor(id, stage) }
        // The check returns null when the proof verifies and a reason string when it does not.
        m.ageCheck = Messenger.AgeCheck { response, nonce ->
            try {
                ageVerifier.verify(response, AgeTranscript.of(origin, nonce)); null
            } catch (e: AgeProofException) { e.message ?: "invalid proof" }
        }
        // The field is set before start(), so callbacks fired during start, such as the request
        // lookup or a network change, already find the engine.
        engine = m
        m.start()
    }

    /** Set once the default-network callback has been requested. */
    private var watchingNetwork = false

    private fun watchNetwork() {
        // The flag is set before the service lookup, so a missing ConnectivityManager is never
        // retried.
        if (watchingNetwork) return
        watchingNetwork = true
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerDefaultNetworkCallback(NetworkWatcher(this))
    }

    /** Scores a photo; debug builds also write the result to a file. */
    @Throws(IOException::class)
    fun checkPhoto(photo: ByteArray): SensitiveImage.Scores {
        val scores = sensitiveImage.check(photo)
        if (BuildConfig.DEBUG) File(filesDir, "debug-sensitive.txt").writeText(
            "$scores explicit=%.2f warn=${scores.needsWarning}\n".format(scores.explicit),
        )
        return scores
    }

    fun myPhoto(): ByteArray? = storage.get(KEY_MY_PHOTO)

    fun setMyPhoto(photo: ByteArray?) {
        if (photo == null) storage.delete(KEY_MY_PHOTO) else storage.put(KEY_MY_PHOTO, photo)
        // Only a newly set photo is announced; clearing it sends nothing, and messenger() here
        // returns the existing engine rather than building one.
        if (photo != null && engine != null) messenger().photosChanged()
    }

    val origin: String by lazy { AgeSupport.origin(this) }
    private val ageVerifier: AgeProofVerifier by lazy { AgeProofVerifier(BuildAge.trustAnchors(this)) }

    /** Created on first use. */
    val ageWallet: AgeWallet by lazy { BuildAge.wallet(this) }

    val sensitiveImage: SensitiveImage by lazy { SensitiveImage(this) }

    /** Stage 2 sends a blurred photo, stage 3 a watermarked one; other stages send nothing. */
    private fun photoFor(chatId: String, stage: Int): ByteArray? {
        // Without a stored photo, every stage yields null.
        val photo = myPhoto() ?: return null
        return when (stage) {
            2 -> PhotoProcessor.blurred(photo)
            3 -> {
                // Formatted in the device locale as day, month and year, and stamped into the
                // watermark together with the chat's handle.
                val date = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date())
                PhotoProcessor.watermarked(photo, "DraleMex · for ${chatHandle(chatId)} · $date")
            }
            else -> null
        }.also { if (BuildConfig.DEBUG) it?.let { b -> File(filesDir, "debug-sent-stage$stage.jpg").writeBytes(b) } }
    }

    val hasEngine: Boolean get() = engine != null

    /** In-app notice text for an event; null for events without one. */
    private fun describe(e: Conversation.Event): String? = when (e) {
        is Conversation.Event.MessageArrived -> "New message"
        is Conversation.Event.MessagesDelivered -> null  // wire acks are not news
        is Conversation.Event.PhotoReceived ->
            if (e.stage == 2) "Blurred photo received" else "Full photo received (view once)"
        is Conversation.Event.RevealRequested -> "Reveal request"
        is Conversation.Event.RevealReached -> "Reveal: stage ${e.stage} reached"
        is Conversation.Event.RevealNotNow -> "Reveal: not now"
        // Matched without is, so these cases compare by equality against single objects rather
        // than by type.
        Conversation.Event.RevealRevoked -> "Reveal withdrawn"
        is Conversation.Event.ContactSaved -> "Contact saved"
        Conversation.Event.PeerLeft -> "The other person left the chat"
        Conversation.Event.ChatExpired -> "An unsaved chat expired"
        Conversation.Event.AgeProofRequested -> "They asked you to confirm you're 18+"
        Conversation.Event.PeerAgeVerified -> "They're verified 18+"
        is Conversation.Event.PeerAgeRejected -> "Their age proof wasn't accepted: ${e.reason}"
    }

    /**
     * Builds a report for the chat and sends it; optionally blocks the chat in
     * the same move. Returns whether the report was sent.
     */
    @Throws(IOException::class, InvalidCipherTextException::class)
    fun report(
        chatId: String,
        category: Report.Category,
        note: String,
        alsoBlock: Boolean,
    ): Boolean {
        val m = messenger()
        val report = m.buildReport(chatId, category, note, "0.1.0-milestone1")
        // The send result is returned whether or not blocking happens; a false result still
        // blocks, while an exception from send skips the block.
        val r = ReportSender.send(
            System.getProperty("dralemex.reportInbox", "https://chat-relay.example/report"),
            hex(System.getProperty("dralemex.safetyKey", "66cd3b6dd737f812d9c2f3fccd8aaefddacb657e5458b1fbc14dba8ebfb04e29")),
            report,
        )
        if (alsoBlock) m.block(chatId)
        return r
    }

    @Synchronized
    fun resetEverything() {
        // The engine is stopped and dropped before storage is wiped, so nothing writes keys back
        // after the wipe.
        engine?.stop()
        engine = null
        storage.wipeAll()
        // The consent state goes too.
        Profile(this).clear()
        // UI state is reset to show no nearby peers and offline.
        AppState.nearby.value = emptyMap()
        AppState.online.value = false
        AppState.bump()
    }

    /**
     * chatHandle reads up to 8 leading characters as hex and truncates to Int, so "ffffffff…"
     * gives -1, and non-hex characters throw NumberFormatException.
     */
    companion object {
        private const val KEY_MY_PHOTO = "me/photo"
        private lateinit var instance: WtApp

        /**
         * Throws ClassCastException if the application context is not a WtApp.
         */
        fun of(context: Context): WtApp = context.applicationContext as WtApp

        /** For callers that have no context to read from. */
        fun ofProcess(): WtApp = instance

        /** Short handle for a chat, derived from the first 8 hex digits of its id. */
        fun chatHandle(chatId: String): String = Avatar.handle(
            chatId.take(8).toLong(16).toInt(),
        )

        /** Decodes a hex string to bytes. */
        fun hex(s: String): ByteArray = ByteArray(s.length / 2) {
            // Each pair of characters becomes one byte, so "0a1b" gives 0x0A, 0x1B; a trailing odd
            // character is dropped.
            s.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }
}
