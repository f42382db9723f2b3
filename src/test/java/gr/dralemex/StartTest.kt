/*
 * Runs the first start end to end, from MainActivity to online. It clicks the consent button, then
 * starts the DiscoveryService intent the activity asked for by hand. It waits until AppState
 * reports the app online and discoverable and the screen text begins with "Online". The view tree
 * is walked recursively to collect its text, and with native graphics it is drawn to a bitmap and
 * saved as a PNG.
 */
package gr.dralemex

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import gr.dralemex.app.AppState
import gr.dralemex.app.DiscoveryService
import gr.dralemex.app.Profile
import gr.dralemex.app.WtApp
import gr.dralemex.app.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (job 1): the app from its manifest, consent, permissions asked, the messenger online
 * against the relay stand-in, the discovery service started, the screen showing the state.
 * Prints the screen's text and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val app: WtApp = RuntimeEnvironment.getApplication() as WtApp

    @Before fun setUp() {
        Host.prepare(app)
        // Bluetooth is on from the start, so the service can reach the discoverable state awaited
        // below.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setState(BluetoothAdapter.STATE_ON)
    }
    @After fun tearDown() = Host.finish(app)

    @Test
    fun startsFromConsentToOnline() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before consent the screen must hold exactly one button, the consent button.
        val consent = views(activity.window.decorView).filterIsInstance<Button>().single()
        assertTrue(AppState.foreground.value)
        // No engine exists until consent is given.
        assertTrue(!app.hasEngine)

        consent.performClick()
        // Consent both sets onboarded and stamps a positive consent time.
        assertTrue(Profile(app).onboarded && Profile(app).consentAtMillis > 0)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.isNotEmpty())
        // Android starts the service the activity asked for.
        val service = shadowOf(app).nextStartedService
        assertEquals(DiscoveryService::class.java.name, service.component!!.className)
        // Robolectric records a started service but does not run it, so the test builds it from
        // the recorded intent.
        Robolectric.buildService(DiscoveryService::class.java, service).create().startCommand(0, 1)

        Host.await("online and discoverable") { AppState.online.value && AppState.discoverable.value }
        Host.await("the screen to show it") { screenText(activity).startsWith("Online") }
        val text = screenText(activity)
        println(text)
        save(activity.window.decorView, File("target/screen.png"))
        assertTrue(text, text.contains("Chats"))
    }

    /**
     * A depth-first, pre-order list of the view and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Button extends TextView, so buttons are filtered out to keep their labels out of the text.
     */
    private fun screenText(activity: MainActivity) =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it !is Button }.joinToString("\n") { it.text }

    private fun save(view: View, file: File) {
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid-out view still gets a
        // 1 × 1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the target directory if it does not exist yet.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
