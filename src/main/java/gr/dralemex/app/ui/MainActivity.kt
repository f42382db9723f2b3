/*
 * Hosts the app's only screen: on first run an 18+ confirmation, then once Profile records
 * onboarding, start() requests missing permissions, warms the messenger, starts DiscoveryService
 * and subscribes to AppState. Any emission from the merged AppState flows rebuilds the whole view
 * list in render(), which reads every current value rather than the emitted one. Notification taps
 * arrive through the launch intent or onNewIntent and open the named chat. AppState.foreground
 * follows resume and pause.
 */
package gr.dralemex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import gr.dralemex.app.AppState
import gr.dralemex.app.DiscoveryService
import gr.dralemex.app.Notifier
import gr.dralemex.app.Profile
import gr.dralemex.app.WtApp
import gr.dralemex.core.card.Avatar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The app's start and its one screen: the 18+ consent, then the state AppState holds for the UI,
 * redrawn whenever it changes. Views are built in code.
 */
class MainActivity : Activity() {

    private val scope = MainScope()
    private lateinit var root: LinearLayout
    /**
     * Until start() runs, onNewIntent only stores the intent; start() then opens it, so a tap
     * before consent opens nothing early.
     */
    private var started = false

    /**
     * Re-read from the night-mode bits of the current configuration on every access.
     */
    private val scheme
        get() = if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES) Brand.darkScheme else Brand.lightScheme

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // View padding is in pixels, not dp.
            setPadding(32, 32, 32, 32)
            setBackgroundColor(scheme.background.toArgb())
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(scheme.background.toArgb())
            addView(root)
        })
        // Onboarding persists in Profile, so consent appears only until it is given once.
        if (Profile(this).onboarded) start() else showConsent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (started) openFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        AppState.foreground.value = true
    }

    override fun onPause() {
        AppState.foreground.value = false
        super.onPause()
    }

    @Deprecated("Back closes the open chat first.")
    override fun onBackPressed() {
        // Back first closes an open chat; only with none open does the activity finish.
        if (AppState.openChat.value != null) AppState.openChat.value = null else super.onBackPressed()
    }

    /**
     * Fires for any request code; the grant results themselves are never inspected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The discovery service starts again with what was granted.
        startService(Intent(this, DiscoveryService::class.java))
    }

    override fun onDestroy() {
        // Cancelling the scope ends the AppState collection launched in start().
        scope.cancel()
        super.onDestroy()
    }

    private fun showConsent() {
        root.removeAllViews()
        root.addView(line("DraleMex is for adults only. Confirm that you are 18 or older to go on."))
        root.addView(Button(this).apply {
            text = "I am 18 or older"
            setTextColor(scheme.onPrimary.toArgb())
            setBackgroundColor(scheme.primary.toArgb())
            setOnClickListener {
                val profile = Profile(this@MainActivity)
                profile.consentAtMillis = System.currentTimeMillis()
                profile.onboarded = true
                start()
            }
        })
    }

    private fun start() {
        started = true
        // PERMISSIONS depends on the API level: empty below 31, three Bluetooth permissions on 31
        // and 32, plus notifications from 33, so older devices make no request.
        val missing = PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        val app = WtApp.of(this)
        // Calls messenger() once on the io executor and discards the result, keeping that work off
        // the main thread.
        AppState.io.execute { app.messenger() }
        startService(Intent(this, DiscoveryService::class.java))
        // Handles a notification tap that launched the activity.
        openFrom(intent)
        scope.launch {
            // The merged flows serve only as a change signal; which one emitted does not matter
            // because render() reads them all.
            merge(AppState.online, AppState.discoverable, AppState.bleProblem, AppState.nearby,
                AppState.revision, AppState.notice, AppState.openChat, AppState.unread).collect { render() }
        }
    }

    /** A notification's tap: open its chat and clear what it announced. */
    private fun openFrom(intent: Intent?) {
        // Launcher intents carry no chat extra and stop here.
        val chatId = intent?.getStringExtra(Notifier.EXTRA_CHAT) ?: return
        AppState.openChat.value = chatId
        // Clears the unread count and the posted notification for that chat.
        AppState.markRead(chatId)
        Notifier.cancel(this, chatId)
    }

    private fun render() {
        root.removeAllViews()
        root.addView(line(if (AppState.online.value) "Online" else "Offline", scheme.primary.toArgb()))
        root.addView(line(if (AppState.discoverable.value) "Discoverable" else "Not discoverable"))
        AppState.bleProblem.value?.let { root.addView(line("Bluetooth: $it", scheme.error.toArgb())) }
        AppState.notice.value?.let { root.addView(line(it, scheme.secondary.toArgb())) }

        root.addView(line("Nearby", scheme.primary.toArgb()))
        // Most recently heard cards first.
        for (n in AppState.nearby.value.values.sortedByDescending { it.lastSeenMillis }) {
            root.addView(line("${Avatar.handle(n.card.avatarSeed)} · ${n.card.tagline} · ${n.bucket}"))
        }

        // engine may still be null, in which case both chat sections stay empty.
        val m = WtApp.of(this).engine
        root.addView(line("Chats", scheme.primary.toArgb()))
        for (c in m?.chats().orEmpty()) {
            // A chat with no unread entry shows 0.
            val unread = AppState.unread.value[c.id] ?: 0
            root.addView(line("${WtApp.chatHandle(c.id)} · ${c.conversation.status} · unread $unread · " +
                "unconfirmed ${c.unconfirmed}" + if (c.direct) " · direct" else ""))
        }

        // With no chat open, the screen ends after the chat list.
        val open = AppState.openChat.value ?: return
        root.addView(line(WtApp.chatHandle(open), scheme.primary.toArgb()))
        for (msg in m?.chat(open)?.conversation?.history.orEmpty()) {
            root.addView(line((if (msg.mine) "Me: " else "Them: ") + msg.text))
        }
    }

    private fun line(text: String, color: Int = scheme.onBackground.toArgb()) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        textSize = 16f
    }

    private companion object {
        val PERMISSIONS = buildList {
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
