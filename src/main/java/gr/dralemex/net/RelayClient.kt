package gr.dralemex.net

import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.wire.CborException
import gr.dralemex.core.wire.RelayProtocol
import gr.dralemex.core.wire.RelayProtocol.Frame
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The DraleMex relay client.
 *
 * The relay is untrusted infrastructure: everything sent through [send] should already be
 * an end-to-end-encrypted `Envelope`.
 *
 *  - **The server is checked against [expectedRelayKey].** If it is set, a challenge carrying
 *    any other relay key closes the connection.
 *  - **Card registrations carry a key proof** bound to the challenge's relay key and nonce.
 *  - **Sends are numbered.** [send] returns a sequence number that [Listener.onUndeliverable]
 *    reports back for a failed send.
 */
class RelayClient(
    private val url: String,
    private val expectedRelayKey: ByteArray?,
    private val listener: Listener,
    private val http: OkHttpClient = defaultHttp,
) {
    /** Callbacks are delivered on OkHttp's reader thread — don't block in them. */
    interface Listener {
        /** Challenge received and authenticated against [expectedRelayKey]; registrations may start. */
        fun onReady() {}

        /** @param accepted tokens now held · @param rejected tokens the relay refused */
        fun onRegistered(accepted: List<ByteArray>, rejected: List<ByteArray>) {}

        /** An opaque envelope arrived. Anything decoded from it is untrusted input. */
        fun onDeliver(to: ByteArray, from: ByteArray, payload: ByteArray)

        /** The relay could not deliver the send with this sequence number. */
        fun onUndeliverable(to: ByteArray, sequence: Long) {}

        /** The connection is gone (any reason). */
        fun onClosed(reason: String) {}
    }

    private var socket: WebSocket? = null
    /** The socket whose close was last reported. */
    private var reported: WebSocket? = null

    /**
     * Written on OkHttp's reader thread and read from callers of registerCard and isReady.
     */
    @Volatile
    private var challenge: Frame.Challenge? = null
    /**
     * The first send gets 1. The counter is not reset by close, so numbers stay unique for this
     * client's lifetime.
     */
    private val sequence = AtomicLong()

    /** True once the challenge has been received and verified. */
    val isReady: Boolean get() = challenge != null

    fun connect() {
        val request = Request.Builder().url(url).build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                handle(bytes.toByteArray())

            override fun onMessage(webSocket: WebSocket, text: String) {
                // 1003 is the WebSocket "unsupported data" close code.
                webSocket.close(1003, "binary frames only") // protocol violation, not tolerance
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the close to finish the handshake, then clears the challenge unless this
                // socket's close was already reported.
                webSocket.close(1000, null)
                if (webSocket !== reported) closed("relay closed: $reason", webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== reported) closed("connection failed: ${t.message}", webSocket)
            }
        })
    }

    /** Registers a card token and key proof for the current challenge. */
    fun registerCard(cardKey: DhKeyPair) {
        // The proof is bound to this challenge's relay key and nonce. After any close,
        // registration fails until a fresh challenge arrives.
        val current = challenge ?: error("not connected yet")
        val proof = RelayProtocol.cardProof(cardKey, current.relayKey, current.nonce)
        send(Frame.Register(listOf(Frame.Registration(RelayProtocol.cardToken(cardKey.public), cardKey.public, proof))))
    }

    fun registerRandom(vararg tokens: ByteArray) =
        send(Frame.Register(tokens.map { Frame.Registration(it) }))

    fun unregister(vararg tokens: ByteArray) =
        send(Frame.Unregister(tokens.toList()))

    /** @return the sequence number to match against onUndeliverable */
    fun send(to: ByteArray, from: ByteArray, payload: ByteArray): Long {
        // 65536 bytes is accepted and 65537 is rejected. The check comes before incrementAndGet,
        // so a refused payload uses no sequence number.
        require(payload.size <= RelayProtocol.MAX_PAYLOAD) { "payload too large" }
        val seq = sequence.incrementAndGet()
        send(Frame.Send(to, from, payload, seq))
        return seq
    }

    /** Drops the connection AND the remembered challenge — the next connect must re-prove the key. */
    fun close() {
        socket?.close(1000, "bye")
        socket = null
        challenge = null
    }

    private fun send(frame: Frame) {
        // Throws only when there is no socket. A send that the socket refuses returns false and is
        // not reported here.
        socket?.send(frame.encode().toByteString()) ?: error("not connected")
    }

    private fun handle(bytes: ByteArray) {
        val frame = try {
            Frame.decode(bytes)
        } catch (e: CborException) {
            // 1002 is the WebSocket protocol-error code.
            socket?.close(1002, "malformed frame") // never act on a frame we couldn't parse
            closed("malformed frame from relay")
            return
        }
        when (frame) {
            is Frame.Challenge -> {
                expectedRelayKey?.let {
                    // Constant-time comparison. With no expectedRelayKey, any relay key is
                    // accepted.
                    if (!MessageDigest.isEqual(it, frame.relayKey)) {
                        socket?.close(1008, "unexpected relay key") // a different server answered
                        closed("relay key mismatch")
                        return
                    }
                }
                // Stored before onReady, so the listener may call registerCard from inside that
                // callback.
                challenge = frame
                listener.onReady()
            }
            is Frame.Registered -> listener.onRegistered(frame.accepted, frame.rejected)
            is Frame.Deliver -> listener.onDeliver(frame.to, frame.from, frame.payload)
            is Frame.Undeliverable -> listener.onUndeliverable(frame.to, frame.sequence)
            is Frame.Error -> {
                socket?.close(1000, null)
                closed("relay error ${frame.code}: ${frame.reason}")
            }
            else -> Unit // client-direction frames from a server: ignore
        }
    }

    private fun closed(reason: String, ws: WebSocket? = socket) {
        // Makes isReady false, so a reconnect must wait for a new verified challenge. The socket's
        // own later close callbacks report nothing more.
        challenge = null
        reported = ws
        listener.onClosed(reason)
    }

    companion object {
        /** Shared client with a 30 s ping interval and a 15 s connect timeout. */
        val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }
}
