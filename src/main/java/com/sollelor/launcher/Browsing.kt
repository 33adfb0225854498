package com.sollelor.launcher

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/** Prefix of the per-session profile names. */
internal const val SESSION_PREFIX = "session-"

/** The profile name an older build used; deleted at start-up. */
internal const val OLD_SCREEN = "screen"

/**
 * SharedPreferences key holding the current session's profile name.
 */
internal const val KEY_SESSION = "browsing_session"

/**
 * Keeps what the user browses from outliving the session.
 *
 * Where WebView supports multiple profiles, each session gets its own
 * profile (its own cookies and storage), and ending the session deletes
 * that profile. Elsewhere the shared cookies and web storage are wiped.
 */
class Browsing(context: Context) {

    private val prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    /**
     * Checked once; every later step takes either the per-profile path or the shared-wipe path
     * based on it.
     */
    val separate = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    /** The profile a browsed page lives in until the next [endSession].
     * Remembered across restarts. */
    private var session: String = prefs.getString(KEY_SESSION, null) ?: next()

    /**
     * This runs after session is set, so on a first run a name is created and saved, then replaced
     * at once by endSession.
     */
    init {
        if (separate) {
            // A session left over from the last run ends now.
            endSession()
            // Remove the profile an older build used; a failure is ignored.
            runCatching { ProfileStore.getInstance().deleteProfile(OLD_SCREEN) }
        } else {
            erase()
        }
    }

    /** Puts [view] into the current session's profile. Must be called before
     * the first load: a profile can only be assigned to a fresh webview. */
    fun place(view: WebView) {
        if (!separate) return
        ProfileStore.getInstance().getOrCreateProfile(session)
        WebViewCompat.setProfile(view, session)
    }

    /** Ends the browsing session: starts a new profile and deletes every other
     * session profile, or wipes the shared data where profiles aren't
     * supported. */
    fun endSession() {
        if (!separate) {
            erase()
            return
        }
        val dead = session
        // The new name is assigned before the loop, so the new profile is skipped and the dead one
        // is deleted with the rest.
        session = next() // the next page gets a profile of its own first

        val store = ProfileStore.getInstance()
        for (name in store.allProfileNames) {
            // Only profiles with the session prefix are touched; any other profile is kept.
            if (!name.startsWith(SESSION_PREFIX) || name == session) continue
            runCatching { store.deleteProfile(name) }.onFailure { e ->
                // The profile is still in use and can't be deleted yet;
                // wipe its cookies and storage instead.
                Log.w("Aow", "Could not delete $name yet: $e")
                store.getProfile(name)?.apply {
                    cookieManager.removeAllCookies(null)
                    webStorage.deleteAllData()
                }
            }
        }
        Log.i("Aow", "Visitor session ended ($dead); now $session")
    }

    /** Picks the profile name for a fresh session and saves it. */
    private fun next(): String = (SESSION_PREFIX + System.currentTimeMillis()).also {
        // commit() writes synchronously, so the name is on disk before any page uses it and the
        // next start can end it.
        prefs.edit().putString(KEY_SESSION, it).commit()
    }

    /** The wipe for devices that cannot scope by profile: all cookies and web storage. */
    private fun erase() {
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }
}
