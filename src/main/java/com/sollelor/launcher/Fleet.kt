package com.sollelor.launcher

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Only the three string keys below are moved to per-service names; this one is not.
 */
private const val KEY_SERVER = "fleet_url"
private const val KEY_TOKEN = "device_token"
private const val KEY_VERSION = "layout_version"
private const val KEY_SIGN_OUT = "sign_out_seconds"
private const val KEY_CODE = "pairing_code"
// Largest reply body read from the service.
private const val MAX_REPLY_BYTES = 1_000_000

/** Talks to the fleet service: check-ins, device enrolment and the layout it publishes.
 *  What it earns is kept per service address. */
class Fleet private constructor(private val context: Context) {
  private val prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)
  private val saved = File(context.filesDir, "layout.json")
  // Held while switching services and while check-in saves what it was given, so that
  // nothing is saved under a service the screen no longer points at.
  private val switching = Any()

  init {
    // Keys once stored without a service move under the current one.
    prefs.edit().apply {
      for (name in listOf(KEY_TOKEN, KEY_VERSION, KEY_CODE))
        // Each unsuffixed value is copied to its per-service key and removed, so a second run
        // finds nothing to move.
        prefs.getString(name, null)?.let { putString(key(name), it).remove(name) }
      commit()
    }
  }

  /** Prefs keys are kept per service address. */
  private fun key(name: String, base: String? = server) = "$name@${base ?: ""}"

  /** The service this screen reports to, without a trailing slash, or null if none. */
  val server: String?
    get() = (prefs.getString(KEY_SERVER, null) ?: "https://app.fleet.example").trim().trimEnd('/').ifEmpty { null }

  val serverName: String? get() = server?.substringAfter("://")

  /**
   * Declared after prefs and saved because initial() reads both, and property initialisers run in
   * order.
   */
  private val layoutState = mutableStateOf(initial())
  var layout: Layout
    get() = layoutState.value
    private set(value) {
      layoutState.value = value
    }

  /** The sign-out delay the service set; 120 until it has set one. */
  @Volatile
  var signOutSeconds = prefs.getInt(key(KEY_SIGN_OUT), DEFAULT_SIGN_OUT_SECONDS)
    private set

  /** The pairing code to show, or null once the screen is claimed. */
  private val pairingCodeState = mutableStateOf(prefs.getString(key(KEY_CODE), null))
  var pairingCode: String?
    get() = pairingCodeState.value
    private set(value) {
      pairingCodeState.value = value
    }

  private fun initial(): Layout {
    // The layout saved from the service, else the bundled one.
    val held = server?.let {
      // A saved file that fails to parse counts as absent, and with no service the saved file is
      // ignored.
      takeIf { saved.exists() }?.let { runCatching { Layout.parse(saved.readText()) }.getOrNull() }
    }
    return held ?: bundled()
  }

  /** What a check-in brought: the pairing code to show, the layout when it changed,
   *  and the seconds the service gave. */
  class Update(val pairingCode: String?, val layout: Layout?, val seconds: Int)

  /** The layout shipped in the app's assets. */
  fun bundled(): Layout =
    context.assets.open("layout.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
      .let(Layout::parse)

  /** Points the screen at a service (a full URL; blank means the default one). Drops the
   *  saved layout and loads the pairing code and sign-out delay kept for that service. */
  fun pointAt(address: String?) = synchronized(switching) {
    // With the file gone heldVersion is empty, so the first check-in with the new service asks for
    // the whole layout.
    saved.delete()
    prefs.edit().apply {
      if (address.isNullOrBlank()) remove(KEY_SERVER) else putString(KEY_SERVER, address)
    }.commit()
    signOutSeconds = prefs.getInt(key(KEY_SIGN_OUT), DEFAULT_SIGN_OUT_SECONDS)
    pairingCode = prefs.getString(key(KEY_CODE), null)
  }

  /** Takes the update's pairing code and, if it differs, its layout; true when the
   *  layout changed. */
  fun show(update: Update): Boolean {
    pairingCode = update.pairingCode
    val next = update.layout ?: return false
    if (next == layout) return false
    layout = next
    return true
  }

  fun showBundled() = show(Update(null, bundled(), 0))

  /** Reports to the service, enrolling the screen first if it holds no token, and saves
   *  what the service answers. Null when there is no https service or the check-in failed. */
  fun checkIn(width: Int, height: Int): Update? {
    // Only https services are talked to.
    val base = server?.takeIf { it.startsWith("https://") } ?: return null
    val outcome = runCatching {
      val report = JSONObject().put("app", BuildConfig.VERSION_NAME).put("model", Build.MODEL)
        .put("android", Build.VERSION.RELEASE).put("width", width).put("height", height)
      val token = prefs.getString(key(KEY_TOKEN, base), null) ?: enrol(base, report)
      var (code, body) = post("$base/api/device/checkin",
        report.put("layoutVersion", heldVersion(base)), token)
      if (code == 401) {
        // The token was refused: drop what this service gave, enrol again and ask for
        // the whole layout.
        stillAt(base) { forget(base) }
        val fresh = enrol(base, report)
        val resent = post("$base/api/device/checkin", report.put("layoutVersion", ""), fresh)
        code = resent.first; body = resent.second
      }
      if (code != 200) error("check-in answered $code")
      val reply = CheckInReply.parse(body)
      stillAt(base) {
        val next = reply.layoutJson?.let { json ->
          val parsed = Layout.parse(json)
          // Write and rename, so that a half-written file is never read.
          File("${saved.path}.tmp").apply { writeText(json) }.renameTo(saved)
          prefs.edit().putString(key(KEY_VERSION, base), reply.layoutVersion).apply()
          parsed
        } ?: if (reply.layoutVersion.isEmpty()) {
          // An empty version means the service has no layout: fall back to the bundled one.
          saved.delete()
          prefs.edit().remove(key(KEY_VERSION, base)).apply()
          bundled()
        } else null
        val pairing = reply.code.takeIf { !reply.claimed }
        // A null code removes the key, so a claimed screen starts with no pairing code.
        prefs.edit().putString(key(KEY_CODE, base), pairing).apply()
        signOutSeconds = reply.signOutSeconds
        prefs.edit().putInt(key(KEY_SIGN_OUT, base), reply.signOutSeconds).apply()
        Update(pairing, next, reply.seconds)
      }
    }.onFailure { Log.w("Aow", "Check-in failed: $it") }
    return outcome.getOrNull()
  }

  /** Runs save only while the screen still points at base. */
  private fun <T> stillAt(base: String, save: () -> T): T =
    synchronized(switching) {
      check(server == base) { "the screen was pointed at another service meanwhile" }
      save()
    }

  /** Registers the screen with the service and saves the token it is given. */
  private fun enrol(base: String, report: JSONObject): String {
    val (code, body) = post("$base/api/device/register", report, token = null)
    if (code != 201) error("enrolment answered $code")
    val token = JSONObject(body).getString("token")
    // Kept only while still pointed at base; otherwise this throws and the token is lost.
    stillAt(base) { prefs.edit().putString(key(KEY_TOKEN, base), token).commit() }
    return token
  }

  /** The version of the saved layout as kept for this service, or empty when nothing
   *  is saved. */
  private fun heldVersion(base: String) =
    if (saved.exists()) prefs.getString(key(KEY_VERSION, base), "").orEmpty() else ""

  /** Drops the saved layout and the token, layout version and pairing code kept for
   *  this service. */
  private fun forget(base: String) {
    saved.delete()
    prefs.edit().remove(key(KEY_TOKEN, base)).remove(key(KEY_VERSION, base))
      .remove(key(KEY_CODE, base)).commit()
  }

  /** Posts to a device path of the service ("/api/device/...") with this screen's token
   *  and returns the answer; null when there is no https service or no token. */
  fun asScreen(path: String, body: JSONObject, waitMs: Int = 10_000): Pair<Int, String>? {
    val base = server?.takeIf { it.startsWith("https://") } ?: return null
    // Never enrols: without a token saved for this service no request is made.
    val token = prefs.getString(key(KEY_TOKEN, base), null) ?: return null
    return post("$base$path", body, token, waitMs)
  }

  /** Posts JSON and returns the status and, for 2xx answers, the body. The read stops
   *  once MAX_REPLY_BYTES have come in. */
  private fun post(url: String, body: JSONObject, token: String?, waitMs: Int = 10_000): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 10_000
      connection.readTimeout = waitMs
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      val code = connection.responseCode
      // Bodies of non-2xx answers are never read.
      if (code !in 200..299) return code to ""
      val text = connection.inputStream.use { stream ->
        val sink = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        // The cap is checked before each read, so the body can pass it by up to one chunk less a
        // byte: 999,999 + 16,384 = 1,016,383 bytes.
        while (sink.size() < MAX_REPLY_BYTES) {
          val read = stream.read(chunk)
          if (read < 0) break
          sink.write(chunk, 0, read)
        }
        sink.toString("UTF-8")
      }
      return code to text
    } finally {
      connection.disconnect()
    }
  }

  companion object {
    @Volatile
    private var shared: Fleet? = null

    fun of(context: Context): Fleet =
      shared ?: synchronized(this) { shared ?: Fleet(context.applicationContext).also { shared = it } }
  }
}
