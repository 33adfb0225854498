@file:JvmName("BrowsingKt")

package com.sollelor.launcher

/** Prefix of the per-session profile names. */
internal const val SESSION_PREFIX = "session-"

/** The profile name an older build used; deleted at start-up. */
internal const val OLD_SCREEN = "screen"

/**
 * SharedPreferences key holding the current session's profile name.
 */
internal const val KEY_SESSION = "browsing_session"
