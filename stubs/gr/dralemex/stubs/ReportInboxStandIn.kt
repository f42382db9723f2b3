// Stand-in for the safety team's report inbox (https://chat-relay.example/report): an HTTP server
// on this machine that opens, decodes and verifies each sealed report with its own key pair.
package gr.dralemex.stubs

import com.sun.net.httpserver.HttpServer
import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.safety.Report
import gr.dralemex.core.safety.ReportSeal
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ReportInboxStandIn(val keyPair: DhKeyPair = DhKeyPair.generate(), port: Int = 0) : AutoCloseable {

    class Received(val report: Report, val verification: Report.Verification)

    /** The reports opened so far, oldest first. */
    val received = CopyOnWriteArrayList<Received>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/report") { exchange ->
            val status = if (exchange.requestMethod != "POST") 405 else try {
                val report = Report.decode(ReportSeal.open(exchange.requestBody.readBytes(), keyPair))
                val verification = report.verify()
                received += Received(report, verification)
                println("inbox: ${report.category} report on chat ${report.chatId}, ${report.messages.size} lines " +
                    "${verification.lines}, identity bound ${verification.identityBound}")
                200
            } catch (e: Exception) {
                400
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/report"

    fun open(): ReportInboxStandIn = apply { server.start() }

    override fun close() = server.stop(0)
}
