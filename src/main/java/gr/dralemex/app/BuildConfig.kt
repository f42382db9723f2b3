package gr.dralemex.app

/** What a debug build generates for the app. */
object BuildConfig {
    const val DEBUG = true
}
