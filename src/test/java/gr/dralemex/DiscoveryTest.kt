/*
 * Drives BLE discovery through the real DiscoveryService on Robolectric's shadow Bluetooth stack,
 * then adds a card as if scanned from a code. The service is started by hand, and the test reads
 * what it advertises from the shadow advertiser. It injects scan results straight into the
 * scanner's registered callbacks and checks AppState.nearby, AppState.discoverable and
 * AppState.bleProblem. Host.prepare and Host.finish run around every test, so app-wide AppState
 * left by one test does not leak into the next.
 */
package gr.dralemex

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import gr.dralemex.app.AppState
import gr.dralemex.app.DiscoveryService
import gr.dralemex.app.Profile
import gr.dralemex.app.SERVICE_UUID
import gr.dralemex.app.WtApp
import gr.dralemex.core.card.DiscoveryCard
import gr.dralemex.core.card.Eid
import gr.dralemex.core.card.ProximityBucket
import gr.dralemex.core.crypto.DhKeyPair
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2, BLE discovery through the service; job 3, a card received as a code. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * The cast fails unless the manifest's application class is WtApp.
     */
    private val app = RuntimeEnvironment.getApplication() as WtApp
    /**
     * A getter rather than a stored value, so each use reaches the adapter whose shadow state the
     * test has just set.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    @Before fun setUp() = Host.prepare(app)
    @After fun tearDown() = Host.finish(app)

    /** A scan result carrying [payload] as service data under SERVICE_UUID. */
    private fun result(payload: ByteArray, rssi: Int): ScanResult {
        val uuid = SERVICE_UUID.uuid
        // 128-bit service data (AD type 0x21), the UUID little-endian.
        val le = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array().reversedArray()
        // The AD length byte counts the type byte, the 16 UUID bytes and the payload, but not
        // itself; a 3-byte payload gives 1 + 16 + 3 = 20.
        val record = byteArrayOf((1 + 16 + payload.size).toByte(), 0x21) + le + payload
        // A fixed remote address and a zero timestamp; only the parsed service data and the RSSI
        // matter to the service.
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0)
    }

    @Test fun serviceAdvertisesOurCardAndHearsOthers() {
        // Bluetooth must be on before the service starts, or it reports a problem instead of
        // advertising and scanning.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val service = Robolectric.buildService(DiscoveryService::class.java).create().startCommand(0, 1)
        // Advertising begins asynchronously, so this runs the main looper until the service marks
        // the app discoverable.
        Host.await("advertising") { AppState.discoverable.value }
        // The non-null assertion fails the test if nothing was advertised under SERVICE_UUID.
        val ours = DiscoveryCard.decode(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceData[SERVICE_UUID]!!)
        val profile = Profile(app)
        // The advertised card must match the messenger's card built from the stored profile
        // tagline and avatar seed.
        assertEquals(app.messenger().currentCard(profile.tagline, profile.avatarSeed), ours)

        val theirs = DiscoveryCard(0, DhKeyPair.generate().public, 5, ByteArray(5), ByteArray(9), null, "hello")
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        // Exactly one scan may be registered, so each injected result reaches the service once.
        assertEquals(1, callbacks.size)
        for (cb in callbacks) {
            cb.onScanResult(ScanSettingsAll, result(theirs.encode(), -70))
            // Undecodable service data at a strong signal must not appear in the nearby list.
            cb.onScanResult(ScanSettingsAll, result(byteArrayOf(1, 2, 3), -40))
            // The app's own card, also heard at a strong signal, must be ignored too.
            cb.onScanResult(ScanSettingsAll, result(ours.encode(), -40))
        }
        val heard = AppState.nearby.value
        // Only the foreign card is listed, keyed by the hex of its eid.
        assertEquals(setOf(Eid.hex(theirs.eid)), heard.keys)
        // RSSI -70 lies between -80 and -60, and CardTest maps -80 to NEARBY and -60 to CLOSE.
        assertEquals(ProximityBucket.NEARBY, heard.values.single().bucket)
        assertEquals(theirs, heard.values.single().card)

        // The screen going off restarts the scan in low power.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The broadcast receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that the restart replaced the old scan rather than adding a second
        // one.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER,
            shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanSettings()!!.scanMode)

        service.destroy()
        assertFalse(AppState.discoverable.value)
        // Destroying the service must stop every scan it had running.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test fun bluetoothOffIsReported() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        Robolectric.buildService(DiscoveryService::class.java).create().startCommand(0, 1)
        // Checked straight after startCommand with no await, so the service must set the problem
        // synchronously.
        assertTrue(AppState.bleProblem.value!!.startsWith("Bluetooth is off"))
        assertFalse(AppState.discoverable.value)
    }

    @Test fun cardReceivedAsCodeOpensAChat() {
        val me = app.messenger()
        val other = Phone().start()
        try {
            Host.await("online") { me.online }
            // The encode/decode round trip gives the card exactly as a code would carry it.
            val card = DiscoveryCard.decode(other.m.currentCard("from a code", 11).encode())
            AppState.addFromCode(card, System.currentTimeMillis())
            // getValue throws if the card was not added under its eid.
            val listed = AppState.nearby.value.getValue(Eid.hex(card.eid))
            assertTrue(listed.fromCode)
            me.openChat(listed.card, "found your code")
            Host.await("their request") { other.m.chats().isNotEmpty() }
        } finally {
            // Stopped in finally so the second messenger does not outlive a failing test.
            other.m.stop()
        }
    }

    private companion object {
        /**
         * Passed as the callbackType of onScanResult; 1 equals
         * ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
         */
        const val ScanSettingsAll = 1
    }
}
