/*
 * Runs Bluetooth LE discovery: each start command tears down the previous broadcaster and scanner,
 * checks the adapter, advertises the messenger's current card and scans for other cards under the
 * same service UUID. Heard payloads are decoded, our own card is dropped by its eid, and the rest
 * reach AppState with a proximity bucket, while a self-rescheduling loop prunes stale entries
 * every ten seconds. Screen on and off broadcasts rebuild the scanner with a mode suited to the
 * screen state. Outcomes reach the UI only through AppState's discoverable and bleProblem values.
 */
package gr.dralemex.app

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertisingSetParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import gr.dralemex.core.card.CardFormatException
import gr.dralemex.core.card.DiscoveryCard
import gr.dralemex.core.card.Eid
import gr.dralemex.core.card.ProximityBucket

/**
 * BLE discovery: advertises our current card under [SERVICE_UUID], hears others' cards into
 * [AppState.nearby] and prunes the cards no longer heard.
 */
class DiscoveryService : Service() {

    /**
     * Main-looper handler: the prune loop and the deferred advertising start both run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var adapter: BluetoothAdapter? = null
    private var broadcaster: BleBroadcaster? = null
    private var scanner: BleScanner? = null
    /**
     * Set when the controller lacks offloaded scan filtering; handed to every scanner started.
     */
    private var unfiltered = false

    /** Our own advertised card, which the scan hears too. */
    @Volatile private var ownEid: String? = null

    /**
     * Reposts itself after each run, so the single post in onCreate keeps it alive until onDestroy
     * removes it.
     */
    private val prune = object : Runnable {
        override fun run() {
            AppState.prune(System.currentTimeMillis())
            handler.postDelayed(this, PRUNE_MILLIS)
        }
    }

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = scan(intent.action == Intent.ACTION_SCREEN_ON)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
        handler.post(prune)
    }

    /**
     * Runs again on every startService, MainActivity's permission result included, so old BLE
     * objects are stopped first and everything is rebuilt from the adapter's current state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopBle()
        val a = getSystemService(BluetoothManager::class.java)?.adapter
        val capabilities = BleCapabilities.of(a)
        // With no adapter or Bluetooth off, the reason and capability summary are published as
        // "reason;summary" and nothing starts.
        if (a == null || !capabilities.enabled) {
            AppState.bleProblem.value =
                (if (a == null) "no Bluetooth adapter" else "Bluetooth is off") + ";" + capabilities.summary()
            return START_STICKY
        }
        adapter = a
        unfiltered = !capabilities.offloadedFiltering
        val b = BleBroadcaster(a) { event, _, detail -> onBleEvent(event, detail) }
        broadcaster = b
        val app = WtApp.of(this)
        val profile = Profile(this)
        // The card is built on the io executor; only the advertising start returns to the main
        // thread.
        AppState.io.execute {
            val card = app.messenger().currentCard(profile.tagline, profile.avatarSeed)
            val eid = Eid.hex(card.eid)
            handler.post {
                // Another start or stopBle may have replaced the broadcaster meanwhile; a stale
                // card must not start advertising.
                if (broadcaster !== b) return@post
                ownEid = eid
                b.start(SERVICE_UUID, card.encode(), AdvertisingSetParameters.INTERVAL_MEDIUM, eid)
            }
        }
        // A missing PowerManager counts as screen on.
        scan(getSystemService(PowerManager::class.java)?.isInteractive != false)
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(screen)
        handler.removeCallbacks(prune)
        stopBle()
        super.onDestroy()
    }

    private fun scan(screenOn: Boolean) {
        // Does nothing before a successful start or after stopBle, so screen broadcasts while
        // Bluetooth is off are ignored.
        val a = adapter ?: return
        scanner?.stop()
        scanner = BleScanner(a, SERVICE_UUID, ::onPayload) { event, detail -> onBleEvent(event, detail) }
            .also { it.start(ScanModeSettingForService.mode(screenOn), unfiltered) }
    }

    private fun onPayload(bytes: ByteArray, rssi: Int) {
        // Payloads that are not valid cards are dropped silently.
        val card = try { DiscoveryCard.decode(bytes) } catch (e: CardFormatException) { return }
        // The scan hears our own advertisement too; comparing eids keeps it out of nearby.
        if (Eid.hex(card.eid) == ownEid) return
        AppState.heard(card, ProximityBucket.of(rssi), System.currentTimeMillis())
    }

    /**
     * Any other event names are ignored; a successful advertising start clears any earlier
     * problem.
     */
    private fun onBleEvent(event: String, detail: String) {
        when (event) {
            "adv_started" -> {
                AppState.discoverable.value = true
                AppState.bleProblem.value = null
            }
            "adv_failed" -> {
                AppState.discoverable.value = false
                AppState.bleProblem.value = "$event;$detail"
            }
            "scan_failed" -> AppState.bleProblem.value = "$event;$detail"
        }
    }

    /**
     * Clearing adapter is what makes scan() a no-op until the next start.
     */
    private fun stopBle() {
        broadcaster?.stop()
        broadcaster = null
        scanner?.stop()
        scanner = null
        adapter = null
        AppState.discoverable.value = false
    }

    private companion object {
        const val PRUNE_MILLIS = 10_000L
    }
}
