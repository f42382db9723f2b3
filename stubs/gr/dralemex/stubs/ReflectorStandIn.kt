// Stand-in for the direct path's reflector (chat-relay.example:3480): a UDP server on this
// machine that answers each request with the address it saw.
package gr.dralemex.stubs

import gr.dralemex.core.wire.Reflector
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException

class ReflectorStandIn(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))

    val port: Int get() = socket.localPort

    /** Answers requests on a daemon thread until closed. */
    fun open(): ReflectorStandIn = apply {
        Thread({
            val buf = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (e: SocketException) { return@Thread }
                val nonce = Reflector.parseRequest(packet.data, packet.length) ?: continue
                val reply = Reflector.reply(nonce, packet.socketAddress as InetSocketAddress)
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }, "reflector").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
