package gr.dralemex

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import gr.dralemex.app.AppState
import gr.dralemex.app.WtApp
import gr.dralemex.stubs.AndroidKeyStoreStandIn
import gr.dralemex.stubs.ReflectorStandIn
import gr.dralemex.stubs.RelayStandIn
import gr.dralemex.stubs.ReportInboxStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The host's part of a run: the stand-ins on 127.0.0.1, the settings that point the app at them,
 * the keystore provider and the package's signing certificate, as a device gives them.
 */
object Host {
    val relay: RelayStandIn by lazy { RelayStandIn().open() }
    val reflector: ReflectorStandIn by lazy { ReflectorStandIn().open() }
    val inbox: ReportInboxStandIn by lazy { ReportInboxStandIn().open() }

    fun prepare(app: Application) {
        System.setProperty("dralemex.relay", relay.url)
        System.setProperty("dralemex.relayKey", hex(relay.keyPair.public))
        System.setProperty("dralemex.reflector", "127.0.0.1:${reflector.port}")
        System.setProperty("dralemex.reportInbox", inbox.url)
        System.setProperty("dralemex.safetyKey", hex(inbox.keyPair.public))
        AndroidKeyStoreStandIn.install()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(ByteArray(64) { i -> i.toByte() })))
        }
    }

    /** Ends what a test left running, so the next starts from a fresh app. */
    fun finish(app: WtApp) {
        app.resetEverything()
        AppState.discoverable.value = false
        AppState.bleProblem.value = null
        AppState.notice.value = null
        AppState.openChat.value = null
        AppState.unread.value = emptyMap()
        AppState.foreground.value = false
    }

    /** Runs the main looper until [done] holds, or fails after [millis]. */
    fun await(what: String, millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
