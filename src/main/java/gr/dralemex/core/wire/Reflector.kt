/*
 * Builds and parses the datagrams of a reflector exchange, in which a client sends a nonce and the
 * reflector echoes it with the address and port it saw the client come from. All messages start
 * with the four-byte magic followed by the nonce. Requests are padded to a fixed length, while the
 * length of a reply depends on the address family. Callers pass the received byte count separately
 * from the buffer, and the parsers check that count rather than the array size.
 */
package gr.dralemex.core.wire

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

/**
 * Reflector discovery protocol. A request carries a nonce; the reply echoes the
 * nonce together with the source address the reflector observed.
 */
object Reflector {
    const val NONCE_LEN = 12
    const val REQUEST_LEN = 64

    private val MAGIC = "WTR1".toByteArray(StandardCharsets.US_ASCII)

    fun request(nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_LEN)
        // The 48 zero bytes of padding bring every request to exactly 64 bytes (4 + 12 + 48).
        return MAGIC + nonce + ByteArray(REQUEST_LEN - MAGIC.size - NONCE_LEN)
    }

    fun parseRequest(packet: ByteArray, length: Int): ByteArray? {
        // Any datagram whose length is not exactly 64 is rejected, so a reply, which is 23 or 35
        // bytes long, is never read as a request.
        if (length != REQUEST_LEN || !packet.startsWithMagic()) return null
        return packet.copyOfRange(MAGIC.size, MAGIC.size + NONCE_LEN)
    }

    fun reply(nonce: ByteArray, seen: InetSocketAddress): ByteArray {
        val ipBytes = plainAddress(seen.address).address
        // The layout is magic, nonce, a length byte for the IP, the port in big-endian order, then
        // the IP, so an IPv4 reply is 4 + 12 + 3 + 4 = 23 bytes.
        return MAGIC + nonce + byteArrayOf(
            ipBytes.size.toByte(),
            (seen.port ushr 8).toByte(),
            seen.port.toByte(),
        ) + ipBytes
    }

    fun parseReply(packet: ByteArray, length: Int, nonce: ByteArray): InetSocketAddress? {
        val prefix = MAGIC.size + NONCE_LEN
        if (length < prefix + 3 || !packet.startsWithMagic()) return null
        if (!packet.copyOfRange(MAGIC.size, prefix).contentEquals(nonce)) return null
        val ipLen = packet[prefix].toInt()
        if (ipLen != 4 && ipLen != 16) return null
        // The length must match exactly, so trailing bytes cause the reply to be rejected.
        if (length != prefix + 3 + ipLen) return null
        val port = ((packet[prefix + 1].toInt() and 0xFF) shl 8) or
            (packet[prefix + 2].toInt() and 0xFF)
        return InetSocketAddress(
            InetAddress.getByAddress(packet.copyOfRange(prefix + 3, prefix + 3 + ipLen)),
            port,
        )
    }

    /** Normalizes an IPv4-mapped IPv6 address back to its IPv4 form. */
    fun plainAddress(a: InetAddress): InetAddress {
        val b = a.address
        if (b.size == 16 && b.take(10).all { it == 0.toByte() } &&
            b[10] == 0xFF.toByte() && b[11] == 0xFF.toByte()
        ) {
            return InetAddress.getByAddress(b.copyOfRange(12, 16))
        }
        return a
    }

    private fun ByteArray.startsWithMagic(): Boolean =
        size >= MAGIC.size && MAGIC.indices.all { this[it] == MAGIC[it] }
}
