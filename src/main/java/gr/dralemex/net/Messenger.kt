package gr.dralemex.net

import gr.dralemex.core.card.CardKeyring
import gr.dralemex.core.card.DiscoveryCard
import gr.dralemex.core.crypto.RatchetException
import gr.dralemex.core.identity.Identity
import gr.dralemex.core.identity.IdentityException
import gr.dralemex.core.safety.Report
import gr.dralemex.core.session.Chat
import gr.dralemex.core.session.ChatHandshake
import gr.dralemex.core.session.ChatMessage
import gr.dralemex.core.session.Conversation
import gr.dralemex.core.session.Envelope
import gr.dralemex.core.session.HandshakeFailedException
import gr.dralemex.core.session.MessageRejectedException
import gr.dralemex.core.session.PhotoAssembler
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import gr.dralemex.core.wire.RelayProtocol
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The messaging engine: conversations, persistence, the relay and the optional
 * direct path.
 *
 * Reliability model:
 * - **Outbound** encrypted messages are kept until the peer acknowledges them
 *   and resent on a timer while they stay unacknowledged.
 * - Messages older than the policy's TTL are dropped, and the UI shows
 *   unconfirmed counts.
 */
class Messenger(
    private val storage: Storage,
    private val relayUrl: String,
    private val relayKey: ByteArray?,
    private val listener: Listener,
    private val policy: Conversation.Policy = Conversation.Policy(),
    private val retryIntervalMillis: Long = 15_000,
    private val tickIntervalMillis: Long = 60_000,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
    /**
     * Reflectors (host, port) for the direct (P2P) transport of SAVED chats —
     * see [DirectLink]. Null disables the direct path; it also requires
     * [directEnabled], changeable at runtime via [setDirectEnabled].
     */
    private val directReflectors: List<Pair<String, Int>>? = null,
    private val directLoopback: Boolean = false,
) {
    interface Listener {
        fun onEvent(chatId: String, event: Conversation.Event) {}
        fun onOnlineChanged(online: Boolean) {}
        /** Conversation list changed (new chat, status change, unconfirmed count). */
        fun onChatsChanged() {}
    }

    class ChatInfo(
        val id: String,
        val conversation: Conversation,
        val unconfirmed: Int,
        /** P2P path currently established for this chat. */
        val direct: Boolean = false,
    )

    /** One chat with its relay tokens and the outgoing envelopes awaiting ack. */
    private class Entry(
        val chat: Chat,
        val conversation: Conversation,
        val myToken: ByteArray,
        val peerToken: ByteArray,
        /** payload-hash → outgoing envelope pending ack. */
        val unacked: LinkedHashMap<String, Outgoing> = LinkedHashMap(),
    )
    private class Outgoing(val payload: ByteArray, val firstSentMillis: Long, var lastSentMillis: Long)

    private class PendingOpen(val opener: ChatHandshake.Initiator, val firstText: String)
    private class PendingAnswer(val responder: ChatHandshake.Responder, val peerToken: ByteArray)

    /**
     * The identity is generated once and stored, and later runs restore it.
     */
    val identity: Identity = storage.get(KEY_IDENTITY)?.let { Identity.restore(it) }
        ?: Identity.generate(random).also { storage.put(KEY_IDENTITY, it.serialize()) }

    /** Rotating discovery-card keys. */
    private val keyring = CardKeyring(random = random)

    private val entries = LinkedHashMap<String, Entry>()       // chatId → entry
    private val byToken = HashMap<String, String>()           // own-token hex → chatId
    private val opening = HashMap<String, PendingOpen>()      // our opening token hex → state
    private val answering = HashMap<String, PendingAnswer>()  // chat token hex → state
    /** Per-chat photo reassembly, in memory (partial uploads are disposable). */
    private val assemblers = HashMap<String, PhotoAssembler>()

    private var timer = newTimer()
    private var relay: RelayClient? = null
    @Volatile var online = false
        private set
    private var running = false
    private var reconnectTask: ScheduledFuture<*>? = null
    private var reconnectDelay = 1_000L

    init {
        for (key in storage.keys(PREFIX_CHAT)) {
            // Any record that fails to restore is skipped. Its stored bytes stay in storage.
            runCatching { restoreEntry(storage.get(key)!!) }
                .onSuccess {
                    entries[it.chat.id] = it
                    byToken[hex(it.myToken)] = it.chat.id
                }
        }
    }

    @Synchronized
    fun start() {
        if (running) return
        running = true
        // stop() shuts the timer down, so a start after stop needs a new one.
        if (timer.isShutdown) timer = newTimer()
        // An existing key is kept across start(). stop() clears the keyring, so a start after stop
        // rotates a new one.
        if (keyring.current == null) keyring.rotate(clock())
        connect()
        if (directEnabled) startDirect()
        // Both timers run under the same lock as the public methods, so ticks and resends never
        // interleave with them.
        timer.scheduleWithFixedDelay({ synchronized(this) { tick() } },
            tickIntervalMillis, tickIntervalMillis, TimeUnit.MILLISECONDS)
        timer.scheduleWithFixedDelay({ synchronized(this) { resendUnacked() } },
            retryIntervalMillis, retryIntervalMillis, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        running = false
        reconnectTask?.cancel(false)
        relay?.close()
        relay = null
        direct?.close()
        direct = null
        setOnline(false)
        timer.shutdownNow()
        keyring.clear()
    }

    /** Rotate the discovery card key and register the new one with the relay. */
    @Synchronized
    fun rotateCard() {
        val card = keyring.rotate(clock())
        if (online) relay?.registerCard(card)
    }

    /** The discovery card we'd show right now. */
    @Synchronized
    fun currentCard(
        tagline: String,
        avatarSeed: Int,
        tags: ByteArray = ByteArray(5),
        flags: Int = 0,
        eventTag: ByteArray? = null,
    ): DiscoveryCard {
        val key = keyring.current ?: keyring.rotate(clock())
        // The hint is one leading byte followed by the card token of the current public key.
        val relayHint = byteArrayOf(0x00) + RelayProtocol.cardToken(key.public)
        return DiscoveryCard(flags, key.public, avatarSeed, tags, relayHint, eventTag,
            DiscoveryCard.clampTagline(tagline))
    }

    @Synchronized
    fun chats(): List<ChatInfo> = entries.values.map { info(it) }
        .sortedByDescending { it.conversation.lastActivityMillis }

    @Synchronized
    fun chat(id: String): ChatInfo? = entries[id]?.let { info(it) }

    private fun info(e: Entry): ChatInfo {
        val d = direct
        return ChatInfo(e.chat.id, e.conversation, e.unacked.size,
            direct = d != null && d.isUp(e.chat.id))
    }

    // -- opening a chat -------------------------------------------------------

    /** Start a chat from a peer's discovery card, with an opening text. */
    @Synchronized
    fun openChat(card: DiscoveryCard, firstText: String) {
        require(firstText.isNotBlank()) { "say something first" }
        // This throws IllegalStateException when offline. Nothing is recorded in that case.
        val r = relay?.takeIf { online } ?: error("offline")
        val junction = newToken()
        val opener = ChatHandshake.Initiator(card.ephPub, random)
        // The pending state is stored before the junction token is registered and the first
        // message is sent. The peer's reply is addressed to that junction.
        opening[hex(junction)] = PendingOpen(opener, firstText)
        r.registerRandom(junction)
        r.send(RelayProtocol.cardToken(card.ephPub), junction,
            Envelope(Envelope.Kind.HANDSHAKE_1, opener.firstMessage).encode())
    }

    // -- sending --------------------------------------------------------------

    @Synchronized
    fun sendText(chatId: String, text: String) = act(chatId) { it.conversation.sendText(text, clock()) }

    /**
     * Accepting sends nothing through act. The empty Outcome only lets afterChange persist and
     * ship any owed photos.
     */
    @Synchronized
    fun acceptRequest(chatId: String) = act(chatId) { it.conversation.acceptRequest(clock()); Conversation.Outcome() }

    @Synchronized
    fun requestReveal(chatId: String, stage: Int) =
        act(chatId) { it.conversation.requestReveal(stage, clock()) }
    @Synchronized
    fun acceptReveal(chatId: String) = act(chatId) { it.conversation.acceptReveal(clock()) }
    @Synchronized
    fun declineReveal(chatId: String) = act(chatId) { it.conversation.declineReveal(clock()) }
    @Synchronized
    fun revokeReveal(chatId: String) = act(chatId) { it.conversation.revokeReveal(clock()) }

    /** Send our contact card to the peer. */
    @Synchronized
    fun saveContact(chatId: String) = act(chatId) {
        transmit(it, listOf(it.chat.saveContactMessage(identity)))
        it.conversation.markSaveContactSent(clock())
    }

    /** Leave the chat. */
    @Synchronized
    fun leave(chatId: String) = act(chatId) { it.conversation.leave(clock()) }

    // -- blocklist ------------------------------------------------------------

    /** Leave and remember the peer's identity, if known. */
    @Synchronized
    fun block(chatId: String) {
        // Order matters here. The farewell is queued while the chat is still open, the contact is
        // blocklisted, and only then is the chat deleted and the card rotated.
        val e = entries[chatId] ?: return
        // Farewell first, while the chat is still open.
        if (e.conversation.isOpen) transmit(e, e.conversation.leave(clock()).send)
        // Nothing is blocklisted when the peer's contact was never received.
        e.conversation.contact?.let { storage.put(PREFIX_BLOCKED + it.id, it.encode()) }
        direct?.remove(chatId)
        deleteChat(chatId)
        rotateCard()
    }

    @Synchronized
    fun blockedCount() = storage.keys(PREFIX_BLOCKED).size

    /** An abuse report with the last messages and, if available, the signing evidence. */
    @Synchronized
    fun buildReport(chatId: String, category: Report.Category, note: String, appVersion: String): Report {
        val e = entries[chatId] ?: throw IllegalArgumentException("unknown chat")
        // The note is cut to 1000 characters, and only the last 50 history lines are included.
        return Report(
            category = category,
            note = note.take(Report.MAX_NOTE),
            createdAtMillis = clock(),
            chatId = chatId,
            reportedIdentity = e.conversation.contact?.encode(),
            messages = e.conversation.history.takeLast(Report.MAX_LINES).map {
                Report.Line(it.mine, it.text, it.sentAtMillis, it.signed, it.signature)
            },
            appVersion = appVersion,
            // Present when the peer's signing key is known.
            evidence = e.chat.remoteSigningKey?.let {
                Report.Evidence(e.chat.binding, it, e.conversation.contactSignature)
            },
        )
    }

    @Synchronized
    fun unblockAll() {
        for (key in storage.keys(PREFIX_BLOCKED)) storage.delete(key)
    }

    /** Delete a chat entirely. */
    @Synchronized
    fun deleteChat(chatId: String) {
        // An unknown chat id returns quietly, without notifying the listener.
        val e = entries.remove(chatId) ?: return
        byToken.remove(hex(e.myToken))
        direct?.remove(chatId)
        announced.remove(chatId)
        // While offline no unregister is sent. The next onRelayReady registers tokens from entries
        // only, so a deleted chat's token is left out.
        if (online) relay?.unregister(e.myToken)
        e.chat.wipe()
        storage.delete(PREFIX_CHAT + chatId)
        storage.delete(photoKey(chatId, 2))
        storage.delete(photoKey(chatId, 3))
        assemblers.remove(chatId)
        listener.onChatsChanged()
    }

    /**
     * This throws IllegalArgumentException for an unknown chat. The outcome is transmitted before
     * its events reach the listener, and afterChange persists last.
     */
    private fun act(chatId: String, block: (Entry) -> Conversation.Outcome) {
        val e = entries[chatId] ?: throw IllegalArgumentException("unknown chat")
        val outcome = block(e)
        transmit(e, outcome.send)
        for (event in outcome.events) listener.onEvent(chatId, event)
        afterChange(e)
    }

    // -- age proof ------------------------------------------------------------

    /** Checks a peer's age proof; returns null when it passes, else the reason it failed. */
    fun interface AgeCheck {
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, SignatureException::class, CertificateException::class,
            InvalidKeySpecException::class,
        )
        fun verify(deviceResponse: ByteArray, nonce: ByteArray): String?
    }
    @Volatile var ageCheck: AgeCheck? = null

    @Synchronized
    fun requestAgeProof(chatId: String) = act(chatId) {
        // Each request uses a fresh 32-byte random nonce.
        val nonce = ByteArray(32).also { n -> random.nextBytes(n) }
        it.conversation.requestAgeProof(nonce, clock())
    }

    @Synchronized
    fun sendAgeProof(chatId: String, deviceResponse: ByteArray) =
        act(chatId) { it.conversation.ageProofSent(deviceResponse, clock()) }

    @Synchronized
    fun ageProofNonce(chatId: String): ByteArray? = entries[chatId]?.conversation?.ageProofRequestedNonce

    private fun onAgeProof(e: Entry, proof: ChatMessage.AgeProof, now: Long) {
        // A proof is ignored unless we have an outstanding request nonce.
        val nonce = e.conversation.myAgeProofNonce ?: return
        val check = ageCheck
        // verify returns null on success. Any exception leaves this generic reason in place.
        var reason: String? = "the proof could not be checked"
        try {
            reason = if (check == null) "age verification isn't available in this version"
            else check.verify(proof.deviceResponse, nonce)
        } catch (ex: Exception) {
            // A failing check keeps the generic reason.
        }
        // A pass is reported with an empty reason string.
        val outcome = e.conversation.peerAgeChecked(reason == null, reason ?: "", now)
        for (event in outcome.events) listener.onEvent(e.chat.id, event)
        afterChange(e)
    }

    // -- photo stages ---------------------------------------------------------

    /** Supplies the bytes of a photo stage when it is due to be sent. */
    fun interface PhotoProvider {
        fun photoFor(chatId: String, stage: Int): ByteArray?
    }
    @Volatile var photoProvider: PhotoProvider? = null

    /** Local stage change (granted, decision, added photo): push what's owed. */
    @Synchronized
    fun photosChanged() = entries.values.forEach { afterChange(it) }

    @Synchronized
    fun photo(chatId: String, stage: Int): ByteArray? {
        val e = entries[chatId] ?: return null
        // A stored photo is returned only while its stage is still in photosReceived.
        return if (stage in e.conversation.photosReceived) storage.get(photoKey(chatId, stage)) else null
    }

    /** A view-once photo (stage 3) was shown — locally delete it. */
    @Synchronized
    fun photoViewed(chatId: String, stage: Int) {
        // Only stage 3 is deleted when viewed. Stage 2 stays until the stage is no longer
        // received.
        if (stage == 3) storage.delete(photoKey(chatId, stage))
    }

    /** Ship owed stages, drop local copies of revoked/declined ones. Caller holds lock. */
    private fun afterChange(e: Entry) {
        if (entries[e.chat.id] !== e) return   // a listener deleted the chat meanwhile
        photoProvider?.let { provider ->
            for (stage in e.conversation.photosToSend()) {
                val bytes = provider.photoFor(e.chat.id, stage) ?: continue
                // Each send attempt gets a fresh 16-byte photo id.
                val photoId = ByteArray(ChatMessage.ID_LEN).also { random.nextBytes(it) }
                transmit(e, ChatMessage.PhotoChunk.split(photoId, stage, bytes))
                e.conversation.markPhotoSent(stage)   // only attempted photos: a failed read retries next change
            }
        }
        // Drop local copies for stages no longer received (declined/revoked).
        for (s in 2..3) {
            if (s !in e.conversation.photosReceived) storage.delete(photoKey(e.chat.id, s))
        }
        if (!e.conversation.isOpen) {
            assemblers.remove(e.chat.id)   // stop sweeping photo buffers for dead chats
            direct?.remove(e.chat.id)      // and drop the direct path
        }
        persist(e)
        // Announce direct candidates for chats not announced yet.
        if (announced[e.chat.id] == null) announce(e)
    }

    private fun onPhotoChunk(e: Entry, chunk: ChatMessage.PhotoChunk, now: Long) {
        if (!e.conversation.acceptsPhoto(chunk.stage)) return   // not accepted: discard
        val assembler = assemblers.getOrPut(e.chat.id) { PhotoAssembler() }
        // The assembler returns null until every chunk of the photo has arrived.
        val photo = assembler.add(chunk) ?: return
        storage.put(photoKey(e.chat.id, chunk.stage), photo)
        for (event in e.conversation.photoReceived(chunk.stage, now).events) {
            listener.onEvent(e.chat.id, event)
        }
        afterChange(e)
    }

    /**
     * For example, chat "abc" and stage 2 give "photo/abc/2".
     */
    private fun photoKey(chatId: String, stage: Int) = PREFIX_PHOTO + chatId + "/" + stage

    // -- relay plumbing -------------------------------------------------------

    private fun connect() {
        // lateinit lets the listener refer to the client being built, so connectCurrent can tell
        // its callbacks apart from those of a replaced client.
        lateinit var client: RelayClient
        client = RelayClient(relayUrl, relayKey, object : RelayClient.Listener {
            override fun onReady() = connectCurrent(client) { onRelayReady() }
            override fun onDeliver(to: ByteArray, from: ByteArray, payload: ByteArray) =
                connectCurrent(client) { this@Messenger.onDeliver(to, from, payload) }
            override fun onClosed(reason: String) = connectCurrent(client) { onRelayClosed() }
        })
        relay?.close()     // replacing a reconnect attempt must not leave two clients alive
        relay = client
        client.connect()
    }

    /** Callbacks of a replaced client are ignored, not acted upon. */
    private fun connectCurrent(client: RelayClient, block: () -> Unit) {
        // The identity check (===) runs under the lock, so a callback racing with connect() sees
        // the client that is current at that moment.
        synchronized(this) { if (relay === client) block() }
    }

    private fun onRelayReady() {
        val r = relay ?: return
        reconnectDelay = 1_000L
        // Re-register current discovery-card keys.
        for (card in keyring.validKeys(clock())) r.registerCard(card)
        // Own open chat addresses, plus the tokens of pending handshakes.
        val tokens = entries.values.filter { it.conversation.isOpen }.map { it.myToken } +
            opening.keys.map { unhex(it) } + answering.keys.map { unhex(it) }
        // Tokens are registered twelve per call. For example, 30 tokens become calls of 12, 12 and
        // 6.
        for (batch in tokens.chunked(12)) r.registerRandom(*batch.toTypedArray())
        setOnline(true)
        // After reconnecting, every unacked payload is sent at once, whatever its last-send time.
        resendUnacked(force = true)
    }

    private fun onRelayClosed() {
        setOnline(false)
        if (!running) return
        reconnectTask?.cancel(false)
        // running and online are checked again when the task fires, since stop() or a successful
        // connect may have happened during the delay.
        reconnectTask = timer.schedule({ synchronized(this) { if (running && !online) connect() } },
            reconnectDelay, TimeUnit.MILLISECONDS)
        // Backoff doubles on each close: 1 s, 2 s, 4 s, and so on. After 60 s it stays capped, for
        // example 32 s becomes 60 s rather than 64 s. onRelayReady resets it to 1 s.
        reconnectDelay = minOf(reconnectDelay * 2, 60_000L)
    }

    private fun onDeliver(to: ByteArray, from: ByteArray, payload: ByteArray) {
        val envelope = try { Envelope.decode(payload) } catch (e: CborException) { return }
        val now = clock()
        when (envelope.kind) {
            Envelope.Kind.HANDSHAKE_1 -> {
                val responder = try { ChatHandshake.Responder(envelope.data, keyring, now, random) }
                    catch (e: HandshakeFailedException) { return }
                val chatToken = newToken()
                // The sender's token becomes the chat's peer token. The new chat token is
                // registered before the reply goes out, so the final message has somewhere to
                // arrive.
                answering[hex(chatToken)] = PendingAnswer(responder, from)
                relay?.registerRandom(chatToken)
                relay?.send(from, chatToken, Envelope(Envelope.Kind.HANDSHAKE_2, responder.reply).encode())
            }

            Envelope.Kind.HANDSHAKE_2 -> {
                // Removing the pending open means a second reply for the same token finds nothing
                // and is ignored.
                val pending = opening.remove(hex(to)) ?: return
                val (final, chat) = try { pending.opener.onReply(envelope.data) }
                    catch (e: HandshakeFailedException) { return }
                val e = Entry(chat, Conversation(chat.id, openedByMe = true, now, policy, random),
                    myToken = to, peerToken = from)
                add(e)
                // The final handshake message is queued like a chat message, so it is resent until
                // the responder acks it. The responder re-acks duplicates instead of rebuilding
                // the chat.
                queue(e, Envelope(Envelope.Kind.HANDSHAKE_3, final).encode())
                // The opening text is queued after the final handshake message. Resends walk the
                // unacked map in insertion order, so the handshake always goes out first.
                act(chat.id) { it.conversation.sendText(pending.firstText, now) }
            }

            Envelope.Kind.HANDSHAKE_3 -> {
                val e = byToken[hex(to)]?.let { entries[it] }
                if (e != null) { // duplicate final: drop it, just re-ack
                    // A duplicate final is re-acked only when it comes from the chat's own peer.
                    // Any other sender is ignored.
                    if (e.peerToken.contentEquals(from)) acknowledge(e, payload) else return
                    return
                }
                val pending = answering.remove(hex(to)) ?: return
                val chat = try { pending.responder.onFinal(envelope.data) }
                    catch (e: HandshakeFailedException) { return }
                val newEntry = Entry(chat, Conversation(chat.id, openedByMe = false, now, policy, random),
                    myToken = to, peerToken = pending.peerToken)
                add(newEntry)
                acknowledge(newEntry, payload)
            }

            Envelope.Kind.CHAT -> {
                val e = byToken[hex(to)]?.let { entries[it] } ?: return
                if (!e.peerToken.contentEquals(from)) return   // sender must be the chat's peer
                // Acknowledge first: decryption failures mean retries won't help.
                acknowledge(e, payload)
                val received = try { e.chat.open(envelope.data) } catch (e: MessageRejectedException) { return }
                val contact = if (received.message is ChatMessage.SaveContact) {
                    try { e.chat.verifySaveContact(received.message) } catch (e: MessageRejectedException) { return }
                } else null
                when (received.message) {
                    // Photos, age proofs and candidates bypass the conversation engine.
                    is ChatMessage.PhotoChunk -> onPhotoChunk(e, received.message, now)
                    is ChatMessage.AgeProof -> onAgeProof(e, received.message, now)
                    is ChatMessage.Candidates -> onCandidates(e, received.message, now)
                    else -> {
                        // Blocked contact: leave instead of processing.
                        if (contact != null && storage.get(PREFIX_BLOCKED + contact.id) != null) {
                            block(e.chat.id); return
                        }
                        val outcome = e.conversation.onReceived(received.message, now, contact, received)
                        transmit(e, outcome.send)
                        for (event in outcome.events) listener.onEvent(e.chat.id, event)
                        afterChange(e)
                    }
                }
            }

            Envelope.Kind.ACK -> {
                val e = byToken[hex(to)]?.let { entries[it] } ?: return
                if (!e.peerToken.contentEquals(from)) return
                if (e.unacked.remove(hex(envelope.data)) != null) persist(e)
            }
        }
    }

    /** Best-effort ack: direct path first, else the relay while online. */
    private fun acknowledge(e: Entry, payload: ByteArray) {
        val ack = Envelope(Envelope.Kind.ACK, Envelope.ackId(payload)).encode()
        val d = direct
        // Acks are never stored in unacked. If the direct send fails and we are offline, this ack
        // is lost, and the peer's resend brings the payload back to be acked again.
        if (d == null || !d.send(e.chat.id, ack)) relay?.takeIf { online }?.send(e.peerToken, e.myToken, ack)
    }

    private fun transmit(e: Entry, messages: List<ChatMessage>) {
        for (message in messages) {
            queue(e, Envelope(Envelope.Kind.CHAT, e.chat.encrypt(message)).encode())
        }
    }

    /** Remember the envelope as unacked; sent immediately if we're online. */
    private fun queue(e: Entry, payload: ByteArray) {
        val now = clock()
        // The key is the hex of the payload's ack id, the same key the ACK branch removes by.
        // Queuing an identical payload again replaces the earlier record.
        e.unacked[hex(Envelope.ackId(payload))] = Outgoing(payload, now, now)
        val d = direct
        if (d == null || !d.send(e.chat.id, payload)) relay?.takeIf { online }?.send(e.peerToken, e.myToken, payload)
    }

    /** Resend everything pending on every conversation; drop payloads past TTL. */
    private fun resendUnacked(force: Boolean = false) {
        val r = relay?.takeIf { online } ?: return   // nothing to do while the socket is down
        val now = clock()
        for (e in entries.values) {
            if (e.unacked.isEmpty()) continue
            var changed = false
            val iter = e.unacked.values.iterator()
            while (iter.hasNext()) {
                val o = iter.next()
                // The TTL check runs before the retry check, so an expired payload is dropped even
                // on a forced resend. Expiry is measured from the first send, so resending never
                // extends a message's life.
                if (now - o.firstSentMillis > policy.messageTtlMillis) { iter.remove(); changed = true; continue }
                // With the default 15 s interval, a payload last sent at 100_000 is skipped at
                // 110_000 and resent at 115_000 or later. A forced pass after reconnecting sends
                // it regardless.
                if (!force && now - o.lastSentMillis < retryIntervalMillis) continue
                r.send(e.peerToken, e.myToken, o.payload)
                o.lastSentMillis = now
            }
            if (changed) persist(e)
        }
    }

    /** Periodic upkeep: direct-path re-announce and conversation ticks. */
    private fun tick() {
        val now = clock()
        // Direct-path upkeep + re-announce (every 10 min).
        val d = direct
        if (d != null) {
            // A direct-capable chat without a path: refresh the link.
            if (entries.values.any { canGoDirect(it) && !d.isUp(it.chat.id) }) d.refresh()
            for (e in entries.values) {
                if (canGoDirect(e) && !d.isUp(e.chat.id) &&
                    now - (announced[e.chat.id] ?: 0L) > REANNOUNCE_MILLIS)
                    // The announce waits for reflectors to answer the refresh, and it looks the
                    // chat up again because it may have been deleted in the meantime.
                    timer.schedule({ synchronized(this) { entries[e.chat.id]?.let { announce(it) } } },
                        REFLECT_WAIT_MILLIS, TimeUnit.MILLISECONDS)
            }
        }
        // The loop runs over a copy, so a listener calling back into this object (the lock is
        // reentrant) can remove chats without breaking iteration.
        for (e in entries.values.toList()) {
            val wasOpen = e.conversation.isOpen
            val outcome = e.conversation.tick(now)
            for (event in outcome.events) listener.onEvent(e.chat.id, event)
            // Own address is unregistered once the conversation closes.
            if (wasOpen && !e.conversation.isOpen && online) {
                relay?.unregister(e.myToken)
            }
            afterChange(e)   // ships owed stages, and on close drops photos + path
        }
    }

    // -- P2P (ICE) direct path ------------------------------------------------

    private var direct: DirectLink? = null

    /**
     * Runtime switch — flipping it off tears the direct path down and sends
     * every chat through the relay.
     */
    @Volatile var directEnabled: Boolean = true
        private set

    @Synchronized
    fun setDirectEnabled(enabled: Boolean) {
        if (enabled == directEnabled) return
        directEnabled = enabled
        if (!enabled) {
            direct?.close(); direct = null
            // Clearing the timestamps lets the next enable announce every chat immediately.
            announced.clear()
            listener.onChatsChanged()
        } else if (running) startDirect()
    }

    /** The device changed networks: refresh the direct link, then re-announce every chat. */
    @Synchronized
    fun networkChanged() {
        val d = direct ?: return
        d.refresh()
        // Our candidates may have changed: re-announce after the reflectors had time to answer.
        announced.clear()
        timer.schedule({ synchronized(this) {
            // announce skips chats that are not SAVED.
            for (e in entries.values) announce(e)   // re-announces what still needs it
        } }, REFLECT_WAIT_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Starts the direct link when reflectors are configured. */
    private fun startDirect() {
        val reflectors = directReflectors ?: return
        // Calling this again while a link exists does nothing.
        if (direct != null) return
        val link = DirectLink(reflectors, object : DirectLink.Listener {
            override fun onData(chatId: String, payload: ByteArray) = synchronized(this@Messenger) {
                onDirectData(chatId, payload)
            }
            override fun onPathChanged(chatId: String, up: Boolean) = synchronized(this@Messenger) {
                // Refresh the chat list's direct indicator.
                if (direct != null) listener.onChatsChanged()
            }
        }, timer, clock, random, directLoopback)
        direct = link
        link.start()
        // Resume: restored chats get their agents + a fresh announce each.
        entries.values.filter(::canGoDirect).forEach { link.add(it.chat.id, it.chat.binding) }
        timer.schedule({ synchronized(this) { entries.values.forEach(::announce) } },
            REFLECT_WAIT_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun canGoDirect(e: Entry) =
        directEnabled && e.conversation.status == Conversation.Status.SAVED

    /** Last time our candidates were announced, per chat. */
    private val announced = HashMap<String, Long>()

    private fun announce(e: Entry) {
        val d = direct ?: return
        if (!canGoDirect(e)) return
        val addrs = d.candidates()
        if (addrs.isEmpty()) return
        // Register the chat with the link before announcing.
        d.add(e.chat.id, e.chat.binding)
        // The timestamp is set before sending. onCandidates compares against it to rate-limit
        // answers.
        announced[e.chat.id] = clock()
        transmit(e, listOf(ChatMessage.Candidates(addrs)))
        persist(e)
    }

    private fun onCandidates(e: Entry, msg: ChatMessage.Candidates, now: Long) {
        val d = direct ?: return
        if (!canGoDirect(e)) return
        d.connect(e.chat.id, e.chat.binding, msg.addresses)
        // Answer with OUR candidates — rate-limited so two peers can't ping-pong.
        if (now - (announced[e.chat.id] ?: 0L) > ANSWER_WINDOW_MILLIS) announce(e)
    }

    /** A direct frame is handled exactly like one the relay delivered. */
    private fun onDirectData(chatId: String, payload: ByteArray) {
        val e = entries[chatId] ?: return
        val kind = try { Envelope.decode(payload).kind } catch (e: CborException) { return }
        // Only CHAT and ACK frames are accepted on the direct path. Handshakes arrive only through
        // the relay.
        if (kind != Envelope.Kind.CHAT && kind != Envelope.Kind.ACK) return
        // Passing the chat's own tokens lets the token and sender checks in onDeliver pass.
        onDeliver(e.myToken, e.peerToken, payload)   // process → acknowledge() routes direct
    }

    private fun add(e: Entry) {
        entries[e.chat.id] = e
        byToken[hex(e.myToken)] = e.chat.id
        persist(e)
        listener.onChatsChanged()
    }

    private fun persist(e: Entry) {
        // Only the payload and its first-send time are stored. The last-send time lives in memory
        // only.
        val unacked = e.unacked.values.map { listOf(it.payload, it.firstSentMillis) }
        val map = mapOf(
            1L to e.chat.serialize(),
            2L to e.conversation.serialize(),
            3L to e.myToken, 4L to e.peerToken,
            5L to unacked,
        )
        storage.put(PREFIX_CHAT + e.chat.id, Cbor.encode(map))
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(RatchetException::class, IdentityException::class, CborException::class, IOException::class)
    private fun restoreEntry(bytes: ByteArray): Entry {
        // Keys are Longs to match the map written by persist.
        val map = Cbor.decode(bytes) as Map<*, *>
        val e = Entry(
            Chat.restore(map[1L] as ByteArray, random),
            Conversation.restore(map[2L] as ByteArray, policy, random),
            myToken = map[3L] as ByteArray, peerToken = map[4L] as ByteArray,
        )
        for (item in map[5L] as List<List<Any?>>) {
            val payload = item[0] as ByteArray
            // lastSentMillis is not persisted, so a restored payload starts at 0. Its first resend
            // pass always sends it, while firstSentMillis keeps the TTL counting from the original
            // send.
            e.unacked[hex(Envelope.ackId(payload))] = Outgoing(payload, item[1] as Long, 0L)
        }
        return e
    }

    private fun setOnline(value: Boolean) {
        if (online == value) return
        online = value
        listener.onOnlineChanged(value)
    }

    private fun newToken() = ByteArray(16).also { random.nextBytes(it) }

    private companion object {
        fun newTimer(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "messenger").apply { isDaemon = true }
        }
        /** Minimum gap between our announces when answering the peer's candidates. */
        const val ANSWER_WINDOW_MILLIS = 30_000L
        /** 1.5 s gives the reflectors time to answer before we announce. */
        const val REFLECT_WAIT_MILLIS = 1_500L
        const val REANNOUNCE_MILLIS = 10 * 60_000L
        const val KEY_IDENTITY = "identity"
        const val PREFIX_CHAT = "chat/"
        const val PREFIX_BLOCKED = "blocked/" // + peer identity id → peer card bytes
        const val PREFIX_PHOTO = "photo/"      // + chatId/stage → plaintext bytes

        /**
         * This produces two lowercase hex digits per byte, so [0x0a, 0xff] becomes "0aff".
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        /**
         * This is the inverse of hex and expects an even-length string.
         */
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
