package gr.dralemex.app

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/** Small non-secret settings, stored on-device. */
class Profile(context: Context) {

    /**
     * Private mode keeps these settings readable by this app alone.
     */
    private val prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)

    /** Whether the consent screen has been completed. */
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(value) = prefs.edit().putBoolean("onboarded", value).apply()

    /** Show message previews in notifications. Off by default. */
    var showPreviews: Boolean
        get() = prefs.getBoolean("show_previews", false)
        set(value) = prefs.edit().putBoolean("show_previews", value).apply()

    /** Direct delivery to contacts. On by default. */
    var directWithContacts: Boolean
        get() = prefs.getBoolean("direct_contacts", true)
        set(value) = prefs.edit().putBoolean("direct_contacts", value).apply()

    /** When the 18+ consent was given; 0 if never. */
    var consentAtMillis: Long
        get() = prefs.getLong("consent_at", 0L)
        set(value) = prefs.edit().putLong("consent_at", value).apply()

    /** Optional one-line self-description; empty means nothing is shown. */
    var tagline: String
        get() = prefs.getString("tagline", "") ?: ""
        set(value) = prefs.edit().putString("tagline", value).apply()

    /** The avatar's mask seed. Changes once a day. */
    val avatarSeed: Int
        get() {
            // Whole days since the epoch in UTC, so the seed rolls over at UTC midnight rather
            // than local midnight; 172_800_000 ms gives day 2.
            val day = System.currentTimeMillis() / 86_400_000L
            // The -1 default never equals a real day, so the first read always stores a seed.
            if (prefs.getLong("avatar_day", -1L) != day) {
                prefs.edit()
                    .putLong("avatar_day", day)
                    .putInt("avatar_seed", SecureRandom().nextInt())
                    .apply()
            }
            // apply() updates the in-memory copy at once, so this reads the seed just written even
            // before it reaches disk.
            return prefs.getInt("avatar_seed", 0)
        }

    /** Removes every setting, including the consent record. */
    fun clear() = prefs.edit().clear().apply()
}
