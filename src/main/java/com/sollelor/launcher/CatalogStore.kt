/*
 * Holds the server's catalog in Compose state and keeps a copy on disk. Each refresh runs on one
 * background thread: when nothing is shown yet, it loads the saved copy, then downloads a new
 * catalog if the saved copy is missing or at least six hours old. It writes the download to disk
 * and posts each parsed catalog to the main thread, so the state only changes there.
 */
package com.sollelor.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

// Six hours.
private const val CATALOG_MAX_AGE_MS = 21_600_000L
/**
 * Reading stops once this many bytes are buffered, so a longer body is cut short rather than
 * rejected.
 */
private const val MAX_CATALOG_BYTES = 2_000_000

class CatalogStore(
    context: Context,
    /** The screen's live server address, read on every refresh; null until linked. */
    private val server: () -> String?,
) {
    /**
     * Compose state, so screens reading catalog redraw when setCatalog runs.
     */
    private val catalogState = mutableStateOf(Catalog(emptyList(), emptyList()))
    val catalog: Catalog get() = catalogState.value
    private fun setCatalog(c: Catalog) { catalogState.value = c }

    private val saved = File(context.filesDir, "catalog.json")
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun refresh() {
        val addr = server() ?: return // not linked yet, thus there is nothing to pull down yet
        io.execute {
            // 1 the saved copy first, so the drawer has apps while offline
            if (saved.exists() && catalog.apps.isEmpty()) {
                // A saved copy that fails to parse is skipped silently.
                runCatching { parseCatalog(saved.readText(), addr) }.getOrNull()?.let { cached ->
                    main.post { setCatalog(cached) }
                }
            }
            // 2 Then fetch in the background once the saved copy is six hours old
            if (!saved.exists() || System.currentTimeMillis() - saved.lastModified() >= CATALOG_MAX_AGE_MS) {
                // The file's modified time is the age, so a failed fetch leaves it stale and the
                // next refresh tries again.
                runCatching {
                    val json = download("$addr/api/catalog")
                    val cat = parseCatalog(json, addr)
                    // Writing to a temporary file and renaming keeps a half-written body from
                    // replacing the saved copy.
                    val tmp = File(saved.path + ".tmp")
                    tmp.writeText(json); tmp.renameTo(saved)
                    main.post { setCatalog(cat) }
                }.onFailure { Log.w("Aow", "Catalog fetch failed: $it") }
            }
        }
    }

    private fun download(address: String): String {
        val conn = URL(address).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            if (conn.responseCode != 200) error("catalog answered ${conn.responseCode}")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(16_384)
                // With 16,384-byte reads, a 5 MB body stops after 123 reads (2,015,232 bytes).
                while (out.size() < MAX_CATALOG_BYTES) {
                    val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n)
                }
            }
            return out.toString("UTF-8")
        } finally { conn.disconnect() }
    }
}
