package com.sollelor.launcher

/**
 * The site behind a host: "example.com" for "m.example.com", "bbc.co.uk" for
 * "news.bbc.co.uk".
 *
 * Keeping only the last two labels would split every site hosted under a
 * second-level country domain, so three are kept when the last label is two
 * letters long and the one before it is in [SUFFIX_LABELS]. IP addresses are
 * returned as they are.
 */
fun siteOf(host: String): String {
    val h = host.trim().trimEnd('.').lowercase()
    if (':' in h || h.all { it.isDigit() || it == '.' }) return h
    val parts = h.split('.')
    if (parts.size <= 2) return h
    val keep = if (parts.last().length == 2 && parts[parts.size - 2] in SUFFIX_LABELS) 3 else 2
    return parts.takeLast(keep).joinToString(".")
}

// Second-level labels that, under a two-letter country code, belong to the
// registry rather than to a site.
private val SUFFIX_LABELS = setOf(
    "", "", "", "", "", "", "", "", "", "")

/** Whether [host] is one of the sign-in services that sites hand sign-in off to. */
fun isSignInHost(host: String) = host.trim().trimEnd('.').lowercase() in SIGN_IN_HOSTS

private val SIGN_IN_HOSTS = setOf(
    "accounts.google.com",
    "login.microsoftonline.com", "login.microsoft.com", "login.live.com",
    "appleid.apple.com",
)

/**
 * A desktop Chrome user agent, carrying the Chrome version of the WebView's own
 * agent (empty if it has none) and the launcher's version.
 */
fun desktopUserAgent(default: String, launcherVersion: String): String {
    val chromium = Regex("Chrome/([0-9.]+)").find(default)?.groupValues?.get(1).orEmpty()
    return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$chromium Safari/537.36 SolleLor/$launcherVersion"
}
