package gr.dralemex.net

import gr.dralemex.core.safety.Report
import gr.dralemex.core.safety.ReportSeal
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Delivers a report to the Safety Team inbox by POST, sealed to the safety key.
 * @return true if the inbox acknowledged
 */
object ReportSender {
    fun send(
        inboxUrl: String,
        safetyTeamKey: ByteArray,
        report: Report,
        http: OkHttpClient = RelayClient.defaultHttp,
    ): Boolean {
        // Only the sealed bytes leave the device, so the inbox receives ciphertext for
        // safetyTeamKey.
        val sealed = ReportSeal.seal(report.encode(), safetyTeamKey)
        // A malformed inboxUrl throws IllegalArgumentException here instead of returning false.
        val request = Request.Builder()
            .url(inboxUrl)
            .post(sealed.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        return try {
            // Any 2xx counts as delivered. use closes the response body.
            http.newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false // network failure: reported as not delivered
        }
    }
}
