package com.sollelor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/** Smallest icon width in px worth showing. */
private const val MIN_ICON_PX = 32

/** Download cap per icon, in bytes. */
private const val MAX_ICON_BYTES = 1_000_000

/** Download cap per page, in bytes. */
private const val MAX_PAGE_BYTES = 400_000

/**
 * The tag ends at the first '>', even one inside a quoted value.
 */
private val LINK_TAG = Regex("""<link\b[^>]*>""", RegexOption.IGNORE_CASE)

/**
 * The first group that is non-empty is either the double-quoted, single-quoted or bare value. An
 * empty value gives null, and only the first occurrence counts.
 */
private fun attribute(tag: String, name: String): String? =
    Regex("""\b$name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)
        .find(tag)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }

/**
 * Absolute icon URLs from `<link rel="…icon…">` tags, largest declared size
 * first, ending with the implicit `/favicon.ico`.
 */
fun parseIconLinks(html: String, base: URL): List<String> = LINK_TAG.findAll(html)
    .mapNotNull { match ->
        val tag = match.value
        val rel = attribute(tag, "rel")?.lowercase() ?: return@mapNotNull null
        // This is a substring test, so "shortcut icon" and "apple-touch-icon-precomposed" both
        // pass.
        if ("icon" !in rel || "mask-icon" in rel) return@mapNotNull null // mask = silhouette, never the logo
        val href = attribute(tag, "href")?.replace("&amp;", "&") ?: return@mapNotNull null
        // SVG icons are skipped, by file name or by declared type.
        val isSvg = href.substringBefore('?').endsWith(".svg", ignoreCase = true) ||
            attribute(tag, "type")?.contains("svg", ignoreCase = true) == true
        if (isSvg) return@mapNotNull null
        // Only the first number counts, so "192x192" gives 192 and "16x16 32x32" gives 16. "any"
        // has no digits and falls back to the default.
        val sizes = attribute(tag, "sizes")
        // No size specification: assume small favicon (32), Apple Touch icon large (180).
        val px = sizes?.let { Regex("""\d+""").find(it)?.value?.toIntOrNull() }
            ?: if ("apple-touch-icon" in rel) 180 else 32
        // An href that cannot be resolved is dropped. Equal sizes keep document order.
        px to (runCatching { URL(base, href).toString() }.getOrNull() ?: return@mapNotNull null)
    }
    .sortedByDescending { it.first }
    .map { it.second }
    .toList()
    .let { (it + URL(base, "/favicon.ico").toString()).distinct() }

/**
 * Icon cache per app url. Icons come from, in order:
 *
 *  1. The disk file written the last time an icon was accepted.
 *  2. An HTTPS download of the app's declared icon or, when it has none,
 *     of the icon links found in the page's HTML (plus `/favicon.ico`).
 *
 * Accepted icons are kept in RAM and written to disk as PNG.
 */
class IconStore(context: Context) {

    /** url → bitmap currently in RAM. Compose recomposes when this map changes. */
    val icons = mutableStateMapOf<String, ImageBitmap>()

    /** Persisted next to the app's private files, keyed by a hash of the url. */
    private val dir: File = File(context.filesDir, "icons").apply { mkdirs() }
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newFixedThreadPool(3)

    /** url → px width of the bitmap currently in RAM (avoids decode per compare). */
    private val widths = HashMap<String, Int>()

    /**
     * Load the disk cache immediately and fetch the declared icons for the
     * rest. Downloaded results only ever replace a smaller icon.
     */
    fun prepare(apps: List<AppEntry>) {
        // One job per url, so duplicate entries never race on the same cache file.
        apps.distinctBy { it.url }.forEach { app ->
            io.execute {
                BitmapFactory.decodeFile(file(app).path)?.let { bitmap ->
                    main.post { show(app, bitmap) }
                    // A disk hit skips the network and goes through show, not offer, so it is
                    // neither rewritten nor checked against the 32 px minimum.
                    return@execute
                }
                // Prefer the declared icon; without one, scan the page's HTML for icon links.
                val candidates = app.icon?.let { listOf(it) } ?: declaredIcons(app.url)
                // Candidates are tried in order and the first that decodes to at least 32 px wins;
                // later ones are never downloaded.
                candidates.firstNotNullOfOrNull { download(it) }?.let { bitmap ->
                    main.post { offer(app, bitmap) }
                }
            }
        }
    }

    /** Prepares only urls that have no icon in RAM and were not requested before. */
    fun prepareOnce(apps: List<AppEntry>) {
        // requested.add is false for repeats. The url is recorded even if no icon is ever found,
        // so prepareOnce never retries it.
        prepare(apps.filter { !icons.containsKey(it.url) && requested.add(it.url) })
    }

    private val requested = HashSet<String>()

    /** Another way for an icon to show up: fetch it ourselves. */
    fun fetch(app: AppEntry, url: String) {
        io.execute { download(url)?.let { bitmap -> main.post { offer(app, bitmap) } } }
    }

    /**
     * Keep the sharpest icon we have: in RAM and on disk.
     */
    fun offer(app: AppEntry, bitmap: Bitmap) {
        // The icon must be strictly wider than the one shown. For example, with 180 px shown, a
        // 192 px icon replaces it, and another 180 px one is ignored.
        if (bitmap.width < MIN_ICON_PX || bitmap.width <= (widths[app.url] ?: 0)) return
        show(app, bitmap)
        io.execute {
            // A failed write leaves the RAM icon in place; the disk copy is simply older or
            // absent.
            runCatching { file(app).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
        }
    }

    /**
     * No width check here, so whatever is passed is shown.
     */
    private fun show(app: AppEntry, bitmap: Bitmap) {
        widths[app.url] = bitmap.width
        icons[app.url] = bitmap.asImageBitmap()
    }

    private fun file(app: AppEntry): File {
        // The key is the first 16 bytes of SHA-256 as 32 hex characters, so a url always maps to
        // the same file name.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(app.url.toByteArray()).take(16)
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$key.png")
    }

    private val userAgent = WebSettings.getDefaultUserAgent(context)

    /** HTTPS only; other urls give null. */
    private fun open(url: String): HttpURLConnection? {
        if (!url.startsWith("https://")) return null
        val connection = URL(url).openConnection() as HttpURLConnection
        // These limits apply per connect and per read call, not to the whole download.
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // Send the WebView's user agent.
        connection.setRequestProperty("User-Agent", userAgent)
        return connection
    }

    /** Reads the body until at least `cap` bytes arrived or the stream ended, then closes the stream. */
    private fun readCapped(connection: HttpURLConnection, cap: Int): ByteArray {
        val out = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val chunk = ByteArray(16 * 1024)
            // The cap is checked before each read, so the result can exceed it by up to 16,383
            // bytes.
            while (out.size() < cap) {
                val n = input.read(chunk)
                if (n < 0) break
                out.write(chunk, 0, n)
            }
        }
        return out.toByteArray()
    }

    /**
     * Any exception, including the IOException that inputStream throws for error statuses, gives
     * null.
     */
    private fun download(url: String): Bitmap? = runCatching {
        val connection = open(url) ?: return null
        try {
            val bytes = readCapped(connection, MAX_ICON_BYTES)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?.takeIf { it.width >= MIN_ICON_PX }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /**
     * Icon candidates out of the page's HTML, best size first, ending with
     * `/favicon.ico`; empty when the page can't be loaded.
     */
    private fun declaredIcons(pageUrl: String): List<String> = runCatching {
        // A non-HTTPS page gives an empty list, so there is no /favicon.ico fallback either.
        val connection = open(pageUrl) ?: return emptyList()
        val html = try {
            // Icon links beyond the cap are not seen, and a tag split at the cap is dropped.
            String(readCapped(connection, MAX_PAGE_BYTES))
        } finally {
            connection.disconnect()
        }

        // After the read, connection.url is the final URL after redirects, so relative hrefs
        // resolve against it.
        parseIconLinks(html, connection.url)
    }.getOrDefault(emptyList())

}
