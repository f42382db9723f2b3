package gr.dralemex.app

import android.net.ConnectivityManager
import android.net.Network

/**
 * Tells the running messenger, off the main thread, when a default network
 * becomes available.
 */
internal class NetworkWatcher(private val app: WtApp) : ConnectivityManager.NetworkCallback() {
    /**
     * Errors from networkChanged are swallowed so the callback never throws. With no messenger
     * built yet, nothing happens.
     */
    override fun onAvailable(network: Network) {
        AppState.io.execute { runCatching { app.engine?.networkChanged() } }
    }
}
