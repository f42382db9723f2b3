/*
 * Runs a UDP link to contacts on one socket bound to an ephemeral port: a receive thread, a timer
 * tick and caller threads share the peer tables under the instance lock. The caller must call
 * start, then add or connect each contact with its binding and the candidates it advertised, then
 * send once isUp reports a path. Each tick pings all candidates while a punch window is open. The
 * first pong that answers one of our nonces fixes that sender as the path, and keepalives and a
 * silence timeout maintain it. Sends and listener callbacks happen after the lock is released.
 */
package gr.dralemex.net

import gr.dralemex.core.crypto.Primitives
import gr.dralemex.core.wire.Reflector
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Direct peer-to-peer datagram link between contacts, running on its own socket.
 *
 * Candidates come from reflector answers plus the local interface addresses.
 * IPv4 and IPv6 are gathered the same way.
 *
 * Every peer datagram carries an HMAC tag under a key derived from the pair's binding, so an off-path attacker that guesses the port cannot inject frames. A ping carrying one of our own ping nonces is dropped, so our own pings cannot be reflected back into a presence signal.
 */
class DirectLink(
    private val reflectors: List<Pair<String, Int>>,
    private val listener: Listener,
    private val timer: ScheduledExecutorService,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
    private val includeLoopback: Boolean = false,
) {
    /**
     * Callbacks arrive on the receive thread, the timer thread or the caller of connect/remove,
     * never while the lock is held.
     */
    interface Listener {
        fun onData(chatId: String, payload: ByteArray)
        /** Fires only on the up-to-down and down-to-up edges. */
        fun onPathChanged(chatId: String, up: Boolean)
    }

    /**
     * Per-contact state, read and written only under the DirectLink lock; path non-null means
     * verified and up.
     */
    private class Peer(val chatId: String, val token: ByteArray, val key: ByteArray) {
        var path: InetSocketAddress? = null
        var lastHeardMillis = 0L
        var lastPingMillis = 0L
        var punchUntilMillis = 0L
        var candidates: List<InetSocketAddress> = emptyList()
        /**
         * Recent outgoing ping nonces, oldest first, capped at MAX_PINGS; a pong counts only if it
         * echoes one of these.
         */
        val pings = ArrayDeque<ByteArray>()
        /**
         * Messages being reassembled, keyed by the sender's random 32-bit message id.
         */
        val partial = HashMap<Int, Partial>()
    }

    private class Partial(val count: Int, val startedMillis: Long) {
        /**
         * Slot i holds fragment i; have counts the filled slots, so the message is complete when
         * have equals count.
         */
        val parts = arrayOfNulls<ByteArray>(count)
        var have = 0
    }

    private val socket = DatagramSocket(InetSocketAddress(0))
    private val peers = HashMap<String, Peer>()
    /**
     * Keyed by hex text because ByteArray keys in a HashMap compare by identity, not content.
     */
    private val byToken = HashMap<String, Peer>()
    /**
     * Outstanding reflector request nonces (hex) mapped to the reflector they were sent to.
     */
    private val reflectNonces = HashMap<String, InetSocketAddress>()
    private var reflexive = LinkedHashSet<InetSocketAddress>()
    /**
     * Volatile so the receive thread sees close() without taking the lock.
     */
    @Volatile private var closed = false
    private var task: ScheduledFuture<*>? = null

    val port: Int get() = socket.localPort

    /**
     * runCatching keeps the fixed-delay task alive, since a task that throws is not run again by
     * the executor.
     */
    fun start() {
        Thread({ receiveLoop() }, "direct").apply { isDaemon = true }.start()
        task = timer.scheduleWithFixedDelay({ runCatching { tick() } }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS)
        refresh()
    }

    /**
     * Closing the socket makes the blocked receive throw SocketException, which ends the receive
     * thread.
     */
    fun close() {
        closed = true
        task?.cancel(false)
        socket.close()
    }

    /**
     * Gather reflexive candidates now. Replies arrive asynchronously in the receive loop. Each request's nonce is remembered until its reply, and all of them are reset on every refresh.
     */
    fun refresh() {
        // A host that fails to resolve contributes no targets; a host with several addresses
        // yields one target each.
        val targets = reflectors.flatMap { (host, port) ->
            runCatching { InetAddress.getAllByName(host).map { InetSocketAddress(it, port) } }
                .getOrDefault(emptyList())
        }
        // Clearing first means late replies to earlier requests no longer match any nonce and are
        // ignored.
        synchronized(this) { reflexive = LinkedHashSet(); reflectNonces.clear() }
        for (t in targets) {
            val nonce = ByteArray(Reflector.NONCE_LEN).also(random::nextBytes)
            // The nonce is registered before sending, so a fast reply always finds it.
            synchronized(this) { reflectNonces[hex(nonce)] = t }
            sendRaw(Reflector.request(nonce), t)
        }
    }

    /** Current candidate set, each encoded as address bytes plus big-endian port. */
    @Synchronized
    fun candidates(): List<ByteArray> {
        // Reflexive addresses go first and the set drops duplicates, so take(MAX_CANDIDATES)
        // prefers them over local addresses.
        val all = LinkedHashSet<InetSocketAddress>()
        all += reflexive
        localAddresses().forEach { all += InetSocketAddress(it, port) }
        return all.take(MAX_CANDIDATES).map { a ->
            val ip = a.address.address
            ip + byteArrayOf((a.port shr 8).toByte(), a.port.toByte())
        }
    }

    /**
     * A chatId already present keeps its original token and key; a different binding is ignored.
     */
    @Synchronized
    fun add(chatId: String, binding: ByteArray) {
        if (chatId in peers) return
        val p = Peer(
            chatId,
            Primitives.hash(TOKEN_LABEL, binding).copyOf(TOKEN_LEN),
            Primitives.hash(KEY_LABEL, binding),
        )
        peers[chatId] = p
        byToken[hex(p.token)] = p
    }

    /**
     * Replaces the candidate list and opens a 15 s punch window, then ticks at once so pings go
     * out without waiting for the timer.
     */
    fun connect(chatId: String, binding: ByteArray, encoded: List<ByteArray>) {
        synchronized(this) {
            add(chatId, binding)
            val peer = peers.getValue(chatId)
            peer.candidates = encoded.mapNotNull(::decodeCandidate).take(MAX_CANDIDATES)
            peer.punchUntilMillis = clock() + PUNCH_MILLIS
        }
        tick()
    }

    /**
     * The up-to-down callback fires only if a verified path existed, and only after the lock is
     * released.
     */
    fun remove(chatId: String) {
        val wasUp = synchronized(this) {
            val p = peers.remove(chatId) ?: return
            byToken.remove(hex(p.token))
            p.path != null
        }
        if (wasUp) listener.onPathChanged(chatId, false)
    }

    @Synchronized
    fun isUp(chatId: String) = peers[chatId]?.path != null

    /**
     * Fire-and-forget; returns false when there is no verified path, the payload is too large to fragment, or a fragment could not be sent.
     */
    fun send(chatId: String, payload: ByteArray): Boolean {
        // Snapshot of peer and path taken under the lock; the fragments are sent without it.
        val (p, to) = synchronized(this) {
            val peer = peers[chatId] ?: return false
            (peer to (peer.path ?: return false))
        }
        if (payload.size > FRAGMENT_LEN * MAX_FRAGMENTS) return false
        val id = random.nextInt()
        // Ceiling division; a 2500-byte payload gives 3 fragments of 1100, 1100 and 300, and an
        // empty payload still sends one empty fragment.
        val count = ((payload.size + FRAGMENT_LEN - 1) / FRAGMENT_LEN).coerceAtLeast(1)
        for (i in 0 until count) {
            val frag = payload.copyOfRange(i * FRAGMENT_LEN, minOf(payload.size, (i + 1) * FRAGMENT_LEN))
            // Layout: type, 16-byte token, 4-byte big-endian id, index, count, fragment; a full
            // frame is 1139 bytes with its tag.
            val body = byteArrayOf(DATA) + p.token +
                byteArrayOf((id shr 24).toByte(), (id shr 16).toByte(), (id shr 8).toByte(), id.toByte()) +
                byteArrayOf(i.toByte(), count.toByte()) + frag
            // Stops at the first failed send; fragments already sent stay sent.
            if (!sendRaw(sealed(p, body), to)) return false
        }
        return true
    }

    /**
     * State changes are made under the lock, while the queued pings and down callbacks run after
     * it is released.
     */
    private fun tick() {
        val now = clock()
        val downs = ArrayList<String>()
        val out = ArrayList<Pair<ByteArray, InetSocketAddress>>()
        synchronized(this) {
            for (p in peers.values) {
                p.partial.values.removeAll { now - it.startedMillis > REASSEMBLY_MILLIS }

                // With 15 s keepalives, 45 s of silence means about three unanswered pings; going
                // down also reopens a 15 s punch window.
                if (p.path != null && now - p.lastHeardMillis > TIMEOUT_MILLIS) {
                    p.path = null
                    downs += p.chatId
                    p.punchUntilMillis = now + PUNCH_MILLIS
                }
                val punching = p.path == null && now < p.punchUntilMillis
                // At 250 ms ticks this pings every candidate on every second tick, about 30 rounds
                // per punch window.
                if (punching && now - p.lastPingMillis >= PUNCH_INTERVAL_MILLIS) {
                    p.candidates.forEach { out += ping(p) to it }
                    p.lastPingMillis = now
                } else if (p.path != null && now - p.lastPingMillis >= KEEPALIVE_MILLIS) {
                    out += ping(p) to p.path!!
                    p.lastPingMillis = now
                }
            }
        }
        out.forEach { (bytes, to) -> sendRaw(bytes, to) }
        downs.forEach { listener.onPathChanged(it, false) }
    }

    /**
     * Both callers hold the lock; only the last 16 nonces stay valid, so a pong to an older ping
     * is ignored.
     */
    private fun ping(p: Peer): ByteArray {
        val nonce = ByteArray(NONCE_LEN).also(random::nextBytes)
        p.pings.addLast(nonce)
        while (p.pings.size > MAX_PINGS) p.pings.removeFirst()
        return sealed(p, byteArrayOf(PING) + p.token + nonce)
    }

    private fun receiveLoop() {
        val buf = ByteArray(2048)
        while (!closed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                return
            } catch (_: Exception) {
                continue
            }
            // The buffer is reused on the next receive, so the datagram is copied out at its real
            // length.
            val data = packet.data.copyOf(packet.length)
            val from = InetSocketAddress(Reflector.plainAddress(packet.address), packet.port)
            // A failure while handling one datagram does not stop the loop.
            runCatching { handle(data, from) }
        }
    }

    private fun handle(data: ByteArray, from: InetSocketAddress) {
        if (data.isEmpty()) return
        // Reflector replies are recognised by a leading 'W' byte and carry no token or tag.
        if (data[0] == 'W'.code.toByte()) return onReflectorReply(data)
        // Smallest peer frame: type byte, 16-byte token and 16-byte tag.
        if (data.size < 1 + TOKEN_LEN + MAC_LEN) return

        var delivered: Pair<String, ByteArray>? = null
        var up: String? = null
        var reply: ByteArray? = null
        var alsoPing: ByteArray? = null
        synchronized(this) {
            val p = byToken[hex(data.copyOfRange(1, 1 + TOKEN_LEN))] ?: return
            val body = data.copyOf(data.size - MAC_LEN)
            // The tag covers everything before it, type and token included; an unknown token or a
            // bad tag drops the frame silently.
            if (!MessageDigest.isEqual(mac(p, body), data.copyOfRange(data.size - MAC_LEN, data.size))) return

            val now = clock()
            when (data[0]) {
                PING -> {
                    // A ping body is exactly 25 bytes: type, token and 8-byte nonce.
                    if (body.size != 1 + TOKEN_LEN + NONCE_LEN) return
                    val nonce = body.copyOfRange(1 + TOKEN_LEN, body.size)
                    // One of our own pings reflected back must not be answered.
                    if (p.pings.any { it.contentEquals(nonce) }) return
                    reply = sealed(p, byteArrayOf(PONG) + p.token + body.copyOfRange(1 + TOKEN_LEN, body.size))
                    // An unverified sender not yet among the candidates is put first, the punch
                    // window is reopened and a ping is sent back to it directly.
                    if (p.path == null && from !in p.candidates) {
                        p.candidates = (listOf(from) + p.candidates).take(MAX_CANDIDATES)
                        p.punchUntilMillis = now + PUNCH_MILLIS
                        alsoPing = ping(p)
                    }
                    if (from == p.path) p.lastHeardMillis = now
                }
                PONG -> {
                    val nonce = body.copyOfRange(1 + TOKEN_LEN, body.size)
                    if (p.pings.none { it.contentEquals(nonce) }) return
                    p.lastHeardMillis = now
                    // The first valid pong's source address becomes the path and triggers the up
                    // edge.
                    if (p.path == null) { p.path = from; up = p.chatId }
                }
                DATA -> {
                    // Needs at least the 4-byte id plus index and count after the token.
                    if (body.size < 1 + TOKEN_LEN + 6) return
                    if (from == p.path) p.lastHeardMillis = now
                    val o = 1 + TOKEN_LEN
                    val id = ((body[o].toInt() and 0xff) shl 24) or ((body[o + 1].toInt() and 0xff) shl 16) or
                        ((body[o + 2].toInt() and 0xff) shl 8) or (body[o + 3].toInt() and 0xff)
                    val i = body[o + 4].toInt() and 0xff
                    val count = body[o + 5].toInt() and 0xff
                    if (count !in 1..MAX_FRAGMENTS || i >= count) return
                    // getOrPut is inline, so the return inside its lambda leaves handle and drops
                    // the fragment when 8 messages are already pending.
                    val part = p.partial.getOrPut(id) {
                        if (p.partial.size >= MAX_PARTIAL) return
                        Partial(count, now)
                    }
                    // A fragment whose count disagrees with the first one, or a repeated index, is
                    // dropped.
                    if (part.count != count || part.parts[i] != null) return
                    part.parts[i] = body.copyOfRange(o + 6, body.size)
                    part.have++
                    if (part.have == count) {
                        p.partial.remove(id)
                        // Fragments are concatenated in index order, not arrival order.
                        delivered = p.chatId to part.parts.fold(ByteArray(0)) { a, b -> a + b!! }
                    }
                }
                else -> return
            }
        }
        // Pong, extra ping, up edge and data are handled in that order, all after the lock is
        // released.
        reply?.let { sendRaw(it, from) }
        alsoPing?.let { sendRaw(it, from) }
        up?.let { listener.onPathChanged(it, true) }
        delivered?.let { listener.onData(it.first, it.second) }
    }

    @Synchronized
    private fun onReflectorReply(data: ByteArray) {
        // Only a nonce we actually sent counts: who sent the reply is irrelevant.
        for (key in reflectNonces.keys.toList()) {
            // Each outstanding nonce is tried in turn; the first that parses is consumed and its
            // reflexive address kept.
            val seen = Reflector.parseReply(data, data.size, unhex(key)) ?: continue
            reflectNonces.remove(key)
            reflexive += seen
            break
        }
    }

    private fun sealed(p: Peer, body: ByteArray) = body + mac(p, body)

    /**
     * HMAC under the peer key, truncated to 16 bytes.
     */
    private fun mac(p: Peer, body: ByteArray) = Primitives.hmac(p.key, body).copyOf(MAC_LEN)

    /**
     * Any send error is reported as false rather than thrown.
     */
    private fun sendRaw(bytes: ByteArray, to: InetSocketAddress): Boolean = try {
        socket.send(DatagramPacket(bytes, bytes.size, to)); true
    } catch (_: Exception) {
        false
    }

    /**
     * Keeps up, non-point-to-point interfaces, drops link-local addresses and IPv6 loopback
     * always, and lists IPv4 first; an enumeration failure yields an empty list.
     */
    private fun localAddresses(): List<InetAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && (includeLoopback || !it.isLoopback) && !it.isPointToPoint }
            .flatMap { it.inetAddresses.toList() }
            .filter {
                when (it) {
                    is Inet4Address -> !it.isLinkLocalAddress && (includeLoopback || !it.isLoopbackAddress)
                    is Inet6Address -> !it.isLinkLocalAddress && !it.isLoopbackAddress
                    else -> false
                }
            }
            .sortedBy { if (it is Inet4Address) 0 else 1 }
    }.getOrDefault(emptyList())

    /** 6 bytes IPv4 + big-endian port, or 18 bytes IPv6 + port. */
    private fun decodeCandidate(b: ByteArray): InetSocketAddress? {
        // 6 bytes is IPv4 plus port, 18 is IPv6 plus port; other lengths are rejected.
        if (b.size != 6 && b.size != 18) return null
        val addr = runCatching { InetAddress.getByAddress(b.copyOfRange(0, b.size - 2)) }.getOrNull() ?: return null
        if (addr.isAnyLocalAddress || addr.isMulticastAddress) return null
        val port = ((b[b.size - 2].toInt() and 0xff) shl 8) or (b[b.size - 1].toInt() and 0xff)
        // The wildcard address, multicast addresses and port 0 are rejected as unusable
        // destinations.
        return if (port == 0) null else InetSocketAddress(addr, port)
    }

    companion object {
        /**
         * First byte of every peer frame.
         */
        const val PING: Byte = 1
        const val PONG: Byte = 2
        const val DATA: Byte = 3

        const val TOKEN_LEN = 16
        const val MAC_LEN = 16
        const val NONCE_LEN = 8
        const val FRAGMENT_LEN = 1100
        const val MAX_FRAGMENTS = 64
        const val MAX_CANDIDATES = 8
        const val MAX_PINGS = 16
        const val MAX_PARTIAL = 8

        const val TICK_MILLIS = 250L
        const val PUNCH_INTERVAL_MILLIS = 500L
        const val PUNCH_MILLIS = 15_000L
        const val KEEPALIVE_MILLIS = 15_000L

        // A path not heard from for this long is considered down.
        const val TIMEOUT_MILLIS = 45_000L

        // A lost fragment must not pin reassembly state forever.
        const val REASSEMBLY_MILLIS = 10_000L

        /**
         * Distinct labels make the token and the key come from the same binding by different
         * derivations.
         */
        private val TOKEN_LABEL = "DraleMex v1 direct token".toByteArray(Charsets.US_ASCII)
        private val KEY_LABEL = "DraleMex v1 direct key".toByteArray(Charsets.US_ASCII)

        /**
         * Two lowercase hex digits per byte; a 16-byte token becomes a 32-character key.
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /**
         * Inverse of hex; expects an even-length string.
         */
        private fun unhex(s: String) = ByteArray(s.length / 2) {
            s.substring(2 * it, 2 * it + 2).toInt(16).toByte()
        }
    }
}
