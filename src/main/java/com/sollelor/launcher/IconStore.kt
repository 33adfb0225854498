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
        if (bitmap.width < 32 || bitmap.width <= (widths[app.url] ?: 0)) return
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
            // The body is cut at the same value as MAX_ICON_BYTES before decoding.
            val bytes = readCapped(connection, 1_000_000)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?.takeIf { it.width >= 32 }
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
            String(readCapped(connection, 400_000))
        } finally {
            connection.disconnect()
        }

        // After the read, connection.url is the final URL after redirects, so relative hrefs
        // resolve against it.
        parseIconLinks(html, connection.url)
    }.getOrDefault(emptyList())

}
