package gr.dralemex.core.session

import gr.dralemex.core.identity.IdentityException
import gr.dralemex.core.identity.IdentityPublic
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import java.security.SecureRandom

/**
 * The chat itself: text, the reveal handshake, mutual save, and expiry.
 *
 * Feed it the messages you receive, the commands you issue, and the ticks from
 * a clock; read out what to send and what happened. It does no I/O and holds
 * no storage.
 */
class Conversation(
    val chatId: String,
    /** True if we sent the first message, false if we replied to a request. */
    val openedByMe: Boolean,
    nowMillis: Long,
    private val policy: Policy = Policy(),
    private val random: SecureRandom = SecureRandom(),
) {
    data class Policy(
        val unsavedChatTtlMillis: Long = 24 * HOUR,
        val messageTtlMillis: Long = 7 * DAY,
        val revealRequestTtlMillis: Long = 24 * HOUR,
        /**
         * A full photo needs both sides to have passed the age check. Text does
         * not, so reveal 1 and 2 never wait on this.
         */
        val photoNeedsVerification: Boolean = true,
        /** Both sides asking for the same stage at once counts as agreed. */
        val autoMutualReveal: Boolean = true,
    )

    /**
     * Ordinals are persisted; keep the order.
     */
    enum class Status { REQUEST, ACTIVE, SAVED, LEFT }

    var status: Status = if (openedByMe) Status.ACTIVE else Status.REQUEST
        private set

    var revealStage: Int = 1
        private set

    var lastActivityMillis: Long = nowMillis
        private set

    /** The contact identity, only ever set by an explicit, mutual save. */
    var contact: IdentityPublic? = null
        private set

    var localVerified18: Boolean = false
    var remoteVerified18: Boolean = false

    /** The identity the peer offered, kept until our side has offered too. */
    private var receivedIdentity: IdentityPublic? = null

    /** The signature the peer's save-contact carried. */
    private var receivedIdentitySignature: ByteArray? = null

    private var myAgeNonce: ByteArray? = null

    /** Stages whose photo we have received. */
    private val receivedPhotos = sortedSetOf<Int>()

    private var peerAgeNonce: ByteArray? = null

    class Message(
        val id: ByteArray,
        val mine: Boolean,
        val text: String,
        val sentAtMillis: Long,
        val expiresAtMillis: Long,
        var delivered: Boolean = false,
        /** The signed bytes and the signature over them, when the message came signed. */
        val signed: ByteArray? = null,
        val signature: ByteArray? = null,
    )

    private val messages = mutableListOf<Message>()
    /**
     * A copy, so callers cannot change stored messages.
     */
    val history: List<Message> get() = messages.toList()

    /** The stages we have sent the photo for. */
    private val sentPhotos = sortedSetOf<Int>()

    /** The signature the peer's save-contact carried, once the contact is saved. */
    val contactSignature: ByteArray?
        get() = if (contact != null) receivedIdentitySignature else null

    /** False once the chat is gone. */
    val isOpen: Boolean get() = status != Status.LEFT

    /**
     * At most one reveal request is open; fromMe tells whose it is, atMillis starts its TTL.
     */
    private data class PendingReveal(val stage: Int, val fromMe: Boolean, val atMillis: Long)
    private var pending: PendingReveal? = null

    /** The stage the peer asked to reveal, if a request from them is open. */
    val incomingRevealRequest: Int?
        get() = pending?.takeIf { !it.fromMe }?.stage

    sealed class Event {
        class MessageArrived(val message: Message) : Event()
        class MessagesDelivered(val ids: List<ByteArray>) : Event()
        class RevealRequested(val stage: Int) : Event()
        class RevealReached(val stage: Int) : Event()
        class RevealNotNow(val stage: Int) : Event()
        object RevealRevoked : Event()
        class ContactSaved(val identity: IdentityPublic) : Event()
        object PeerLeft : Event()
        object PeerAgeVerified : Event()
        class PeerAgeRejected(val reason: String) : Event()
        /** The peer asks for our age proof. */
        object AgeProofRequested : Event()
        class PhotoReceived(val stage: Int) : Event()
        object ChatExpired : Event()
    }

    /**
     * What the caller must send to the peer and what to show locally; either may be empty.
     */
    class Outcome(val send: List<ChatMessage> = emptyList(), val events: List<Event> = emptyList())

    fun sendText(text: String, nowMillis: Long, expiresAfterSec: Long? = null): Outcome {
        checkOpen()
        // Replying to a request accepts it.
        if (status == Status.REQUEST) status = Status.ACTIVE
        // Message ids are 16 random bytes; duplicates are detected by content, not reference.
        val id = ByteArray(ChatMessage.ID_LEN).also { random.nextBytes(it) }
        val message = Message(id, mine = true, text = text, sentAtMillis = nowMillis,
            expiresAtMillis = expiry(nowMillis, expiresAfterSec))
        messages.add(message)
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.Text(id, nowMillis, text, expiresAfterSec)))
    }

    fun acceptRequest(nowMillis: Long) {
        if (status == Status.REQUEST) status = Status.ACTIVE
        touch(nowMillis)
    }

    /** The nonce we sent with our request for the peer's proof. */
    val myAgeProofNonce: ByteArray? get() = myAgeNonce?.copyOf()
    /** The nonce they handed us, which our next proof must answer. */
    val ageProofRequestedNonce: ByteArray? get() = peerAgeNonce?.copyOf()

    fun requestAgeProof(nonce: ByteArray, nowMillis: Long): Outcome {
        checkOpen()
        check(status != Status.REQUEST) { "accept the chat first" }
        myAgeNonce = nonce.copyOf()
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.AgeProofRequest(nonce)))
    }

    fun ageProofSent(deviceResponse: ByteArray, nowMillis: Long): Outcome {
        checkOpen()
        // A proof answers only a nonce the peer sent; clearing it allows one proof per request.
        check(peerAgeNonce != null) { "they didn't ask for a proof" }
        peerAgeNonce = null
        // Our side counts as verified once the proof goes out; the peer's result is not awaited
        // here.
        localVerified18 = true
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.AgeProof(deviceResponse)))
    }

    fun peerAgeChecked(ok: Boolean, reason: String, nowMillis: Long): Outcome {
        touch(nowMillis)
        if (!ok) return Outcome(events = listOf(Event.PeerAgeRejected(reason)))
        // On a failed check our request nonce is kept, so it stays available after a rejection.
        myAgeNonce = null
        remoteVerified18 = true
        return Outcome(events = listOf(Event.PeerAgeVerified))
    }

    /** Whether a photo for this stage may be taken in: only if the reveal has reached it. */
    fun acceptsPhoto(stage: Int): Boolean =
        (status == Status.ACTIVE || status == Status.SAVED) && stage in 2..revealStage

    /** The photos to send now: every revealed stage not yet sent. */
    fun photosToSend(): List<Int> =
        if (status != Status.ACTIVE && status != Status.SAVED) emptyList()
        else (2..revealStage).filter { !sentPhotos.contains(it) }

    fun markPhotoSent(stage: Int) {
        sentPhotos.add(stage)
    }

    fun photoReceived(stage: Int, nowMillis: Long): Outcome {
        // A photo for a stage not yet revealed is dropped with no event and no activity update.
        if (!acceptsPhoto(stage)) return Outcome()
        receivedPhotos.add(stage)
        touch(nowMillis)
        return Outcome(events = listOf(Event.PhotoReceived(stage)))
    }

    val photosReceived: Set<Int> get() = receivedPhotos.toSortedSet()

    private fun withdrawPhotos() {
        sentPhotos.clear()
        receivedPhotos.clear()
    }

    fun requestReveal(stage: Int, nowMillis: Long): Outcome {
        checkOpen()
        check(status != Status.REQUEST) { "accept the chat first" }
        // Reveal advances one stage at a time, from 1 up.
        check(stage == revealStage + 1) { "reveal goes one stage at a time" }
        check(pending == null) { "a reveal request is already open" }
        checkVerification(stage)
        pending = PendingReveal(stage, fromMe = true, nowMillis)
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.Reveal(ChatMessage.Reveal.Action.REQUEST, stage)))
    }

    fun acceptReveal(nowMillis: Long): Outcome {
        val request = pending
        check(request != null && !request.fromMe) { "no reveal request to accept" }
        // Stage 3 is checked again on accept, since both verification flags must hold at the
        // moment the photo stage is reached.
        checkVerification(request.stage)
        pending = null
        revealStage = request.stage
        touch(nowMillis)
        return Outcome(
            send = listOf(ChatMessage.Reveal(ChatMessage.Reveal.Action.ACCEPT, request.stage)),
            events = listOf(Event.RevealReached(request.stage)),
        )
    }

    /**
     * Decline without drama. The peer is told; no reason is carried or required.
     */
    fun declineReveal(nowMillis: Long): Outcome {
        val request = pending
        check(request != null && !request.fromMe) { "no reveal request to decline" }
        pending = null
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.Reveal(ChatMessage.Reveal.Action.DECLINE, request.stage)))
    }

    fun revokeReveal(nowMillis: Long): Outcome {
        check(revealStage > 1) { "nothing revealed" }
        val stage = revealStage
        // Revoking returns to stage 1 and withdraws photos in both directions, so earlier stages
        // must be requested again.
        revealStage = 1
        pending = null
        withdrawPhotos()
        touch(nowMillis)
        return Outcome(
            send = listOf(ChatMessage.Reveal(ChatMessage.Reveal.Action.REVOKE, stage)),
            events = listOf(Event.RevealRevoked),
        )
    }

    /** Whether our save-contact has gone out. */
    private var sentSaveContact = false

    /**
     * Record that we sent our save-contact, then report whether the contact got
     * saved, which happens once the peer's save-contact has arrived too.
     */
    fun markSaveContactSent(nowMillis: Long): Outcome {
        sentSaveContact = true
        touch(nowMillis)
        return Outcome(events = listOfNotNull(completeSave()))
    }

    fun leave(nowMillis: Long): Outcome {
        // Leaving twice sends only one Leave.
        if (status == Status.LEFT) return Outcome()
        status = Status.LEFT
        pending = null
        revealStage = 1
        withdrawPhotos()
        touch(nowMillis)
        return Outcome(send = listOf(ChatMessage.Leave))
    }

    fun onReceived(
        message: ChatMessage,
        nowMillis: Long,
        verifiedIdentity: IdentityPublic? = null,
        received: Chat.Received? = null,
    ): Outcome {
        // A closed chat ignores everything and does not refresh activity.
        if (status == Status.LEFT) return Outcome()
        // Activity is refreshed before dispatch, so even messages ignored below keep an unsaved
        // chat alive.
        touch(nowMillis)
        return when (message) {
            is ChatMessage.Text -> {
                // A repeated message id is dropped without a second Delivered, so a resend cannot
                // duplicate history.
                if (messages.any { it.id.contentEquals(message.id) }) return Outcome()
                val stored = Message(message.id, mine = false, text = message.text,
                    sentAtMillis = message.sentAtMillis,
                    expiresAtMillis = expiry(nowMillis, message.expiresAfterSec),
                    signed = received?.body, signature = received?.signature)
                messages.add(stored)
                Outcome(
                    send = listOf(ChatMessage.Delivered(listOf(message.id))),
                    events = listOf(Event.MessageArrived(stored)),
                )
            }

            is ChatMessage.Delivered -> {
                // Only ids of our own messages are marked and reported; unknown or peer ids are
                // dropped from the event.
                val delivered = message.ids.filter { id ->
                    val mine = messages.find { it.mine && it.id.contentEquals(id) }
                    mine?.delivered = true
                    mine != null
                }
                Outcome(events = if (delivered.isEmpty()) emptyList() else listOf(Event.MessagesDelivered(delivered)))
            }

            is ChatMessage.Reveal -> onReveal(message, nowMillis)

            is ChatMessage.SaveContact -> {
                // An unverified offer must never reach here.
                requireNotNull(verifiedIdentity) { "verify the save-contact message first" }
                receivedIdentity = verifiedIdentity
                // This signature is exposed through contactSignature only once the contact is
                // saved.
                receivedIdentitySignature = message.signature
                Outcome(events = listOfNotNull(completeSave()))
            }

            // The peer has left, so no Leave is sent back; state is reset as for our own leave.
            ChatMessage.Leave -> {
                status = Status.LEFT
                pending = null
                revealStage = 1
                withdrawPhotos()
                Outcome(events = listOf(Event.PeerLeft))
            }
            is ChatMessage.AgeProofRequest -> {
                // Age-proof requests are ignored until the chat is accepted.
                if (status == Status.REQUEST) return Outcome()
                peerAgeNonce = message.nonce.copyOf()
                Outcome(events = listOf(Event.AgeProofRequested))
            }
            // These are handled by the caller, not here.
            is ChatMessage.AgeProof -> Outcome()
            is ChatMessage.Candidates -> Outcome()
            is ChatMessage.PhotoChunk -> Outcome()

            is ChatMessage.Unknown -> Outcome()
        }
    }

    private fun onReveal(m: ChatMessage.Reveal, nowMillis: Long): Outcome {
        if (status == Status.REQUEST) return Outcome()
        val current = pending

        return when (m.action) {
            ChatMessage.Reveal.Action.REQUEST -> {
                // Only the stage directly after the current one is taken; skips and repeats are
                // ignored.
                if (m.stage != revealStage + 1) return Outcome()
                // Both sides asked for the same stage at once: treat it as agreed.
                if (policy.autoMutualReveal && current != null && current.fromMe && current.stage == m.stage) {
                    pending = null
                    revealStage = m.stage
                    return Outcome(events = listOf(Event.RevealReached(m.stage)))
                }
                // Any other open request, from either side, makes this one ignored; at most one
                // reveal is pending at a time.
                if (current != null) return Outcome() // one at a time
                // A photo needs both sides verified. Refuse quietly.
                if (m.stage == 3 && policy.photoNeedsVerification &&
                    (!localVerified18 || !remoteVerified18)
                ) return Outcome()
                pending = PendingReveal(m.stage, fromMe = false, nowMillis)
                return Outcome(events = listOf(Event.RevealRequested(m.stage)))
            }

            ChatMessage.Reveal.Action.ACCEPT -> {
                // The peer accepted our own open request.
                if (current != null && current.fromMe && current.stage == m.stage) {
                    pending = null
                    revealStage = m.stage
                    return Outcome(events = listOf(Event.RevealReached(m.stage)))
                }
                return Outcome()
            }

            ChatMessage.Reveal.Action.DECLINE -> {
                if (current == null || !current.fromMe || current.stage != m.stage) return Outcome()
                pending = null
                return Outcome(events = listOf(Event.RevealNotNow(m.stage)))
            }

            ChatMessage.Reveal.Action.REVOKE -> {
                if (revealStage > 1) {
                    revealStage = 1
                    pending = null
                    withdrawPhotos()
                    return Outcome(events = listOf(Event.RevealRevoked))
                }
                return Outcome()
            }
        }
    }

    /** Drive the clock. Expires messages, pending requests, and idle chats. */
    fun tick(nowMillis: Long): Outcome {
        val events = mutableListOf<Event>()

        // A message whose expiry equals nowMillis is already removed.
        messages.removeAll { it.expiresAtMillis <= nowMillis }

        pending?.let { p ->
            if (nowMillis - p.atMillis >= policy.revealRequestTtlMillis) {
                pending = null
                if (p.fromMe) events.add(Event.RevealNotNow(p.stage))
            }
        }

        // Saved chats never expire for idleness; any other open chat is closed after the unsaved
        // TTL since the last activity.
        if (status != Status.SAVED && status != Status.LEFT &&
            nowMillis - lastActivityMillis >= policy.unsavedChatTtlMillis
        ) {
            status = Status.LEFT
            revealStage = 1
            withdrawPhotos()
            events.add(Event.ChatExpired)
        }

        return Outcome(events = events)
    }

    /** Save only when both sides have offered. */
    private fun completeSave(): Event? {
        val identity = receivedIdentity ?: return null
        // Both save-contacts must be present, an already saved chat yields no second
        // ContactSaved, and a closed chat stays closed.
        if (!sentSaveContact || status == Status.SAVED || status == Status.LEFT) return null
        contact = identity
        status = Status.SAVED
        return Event.ContactSaved(identity)
    }

    private fun expiry(nowMillis: Long, expiresAfterSec: Long?): Long {
        // The sender's requested lifetime is honoured but capped by policy, so
        // a peer cannot ask for messages that live forever.
        val sender = expiresAfterSec?.takeIf { it > 0 }?.times(1000)
        // A positive sender lifetime is in seconds and is used only if shorter than the policy
        // cap; zero, negative or null falls back to the cap. For example, 3600 s gives 3_600_000
        // ms, under the default 604_800_000 ms, so the message expires at nowMillis + 3_600_000.
        val ttl = minOf(sender ?: policy.messageTtlMillis, policy.messageTtlMillis)
        return nowMillis + ttl
    }

    private fun checkVerification(stage: Int) {
        check(stage < 3 || !policy.photoNeedsVerification || (localVerified18 && remoteVerified18)) {
            "full photo needs age verification on both sides"
        }
    }

    private fun checkOpen() = check(status != Status.LEFT) { "chat is closed" }

    private fun touch(nowMillis: Long) {
        // Activity time never moves backwards, so a late or out-of-order clock reading cannot
        // shorten the idle expiry.
        lastActivityMillis = maxOf(lastActivityMillis, nowMillis)
    }

    // -- Persistence ------------------------------------------------------

    fun serialize(): ByteArray {
        // Fields of a message that have no value are left out.
        val messageEntries = messages.map { message ->
            buildMap<Long, Any> {
                // Keys 1 to 8 are read back positionally by restore.
                put(1, message.id)
                put(2, message.mine)
                put(3, message.text)
                put(4, message.sentAtMillis)
                put(5, message.expiresAtMillis)
                put(6, message.delivered)
                message.signed?.let { put(7, it) }
                message.signature?.let { put(8, it) }
            }
        }
        // Keys are Long, matching the lookups in restore.
        return Cbor.encode(mapOf(
            1L to STATE_VERSION,
            2L to chatId,
            3L to openedByMe,
            4L to status.ordinal.toLong(),
            5L to revealStage.toLong(),
            6L to lastActivityMillis,
            7L to contact?.encode(),
            8L to localVerified18,
            9L to remoteVerified18,
            10L to messageEntries,
            // null for "no pending request".
            11L to pending?.let { mapOf(1L to it.stage.toLong(), 2L to it.fromMe, 3L to it.atMillis) },
            12L to sentSaveContact,
            13L to receivedIdentity?.encode(),
            14L to sentPhotos.map { it.toLong() },
            15L to receivedPhotos.map { it.toLong() },
            16L to myAgeNonce,
            17L to peerAgeNonce,
            18L to receivedIdentitySignature,
        ))
    }

    companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
        /**
         * restore accepts only this exact value.
         */
        private const val STATE_VERSION = 1L

        @Throws(IdentityException::class, CborException::class)
        fun restore(
            state: ByteArray,
            policy: Policy = Policy(),
            random: SecureRandom = SecureRandom(),
        ): Conversation {
            val m = Cbor.decode(state) as? Map<*, *> ?: throw CborException("not a conversation state")
            // Any state version other than STATE_VERSION is refused rather than read.
            if (m[1L] != STATE_VERSION) throw CborException("unsupported conversation state version")

            fun longField(k: Long): Long = m[k] as? Long ?: throw CborException("field $k")
            fun boolField(k: Long): Boolean = m[k] as? Boolean ?: throw CborException("field $k")

            val chatId = m[2L] as? String ?: throw CborException("field 2")
            val openedByMe = boolField(3L)
            val lastActivity = longField(6L)
            // The constructor's initial status comes from openedByMe; it is overwritten with the
            // stored status below.
            val c = Conversation(chatId, openedByMe, lastActivity, policy, random)
            // The status is stored by ordinal, so reordering Status breaks existing saved states.
            c.status = Status.entries[longField(4L).toInt()]
            c.revealStage = longField(5L).toInt()
            c.lastActivityMillis = longField(6L)
            c.contact = (m[7L] as? ByteArray)?.let { IdentityPublic.decode(it) }
            c.localVerified18 = boolField(8L)
            c.remoteVerified18 = boolField(9L)
            (m[10L] as? List<*>)?.forEach { entry ->
                val mm = entry as Map<*, *>
                c.messages.add(Message(
                    mm[1L] as ByteArray,
                    mm[2L] as Boolean,
                    mm[3L] as String,
                    mm[4L] as Long,
                    mm[5L] as Long,
                    mm[6L] as Boolean,
                    mm[7L] as? ByteArray,
                    mm[8L] as? ByteArray,
                ))
            }
            (m[11L] as? Map<*, *>)?.let { p ->
                c.pending = PendingReveal((p[1L] as Long).toInt(), p[2L] as Boolean, p[3L] as Long)
            }
            c.sentSaveContact = boolField(12L)
            c.receivedIdentity = (m[13L] as? ByteArray)?.let { IdentityPublic.decode(it) }
            (m[14L] as? List<*>)?.forEach { c.sentPhotos.add((it as Long).toInt()) }
            (m[15L] as? List<*>)?.forEach { c.receivedPhotos.add((it as Long).toInt()) }
            c.myAgeNonce = m[16L] as? ByteArray
            c.peerAgeNonce = m[17L] as? ByteArray
            c.receivedIdentitySignature = m[18L] as? ByteArray
            return c
        }
    }

}
