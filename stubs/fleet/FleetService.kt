// Stand-in for the fleet service that screens enrol with and check in to (the real one can't be had
// here). It keeps its screens in memory, serves HTTPS on localhost with the self-signed key store the build makes, and
// has a small operator side: claim a screen by its pairing code and publish a layout file.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class FleetService(
    port: Int,
    keyStore: File,
    private val layoutFile: File?,
    private val catalogFile: File,
    private val checkinSeconds: Int = 15,
    private val signOutSeconds: Int = 120,
    private val boardSeconds: Int = 300,
) {
    private class Screen(val code: String, @Volatile var claimed: Boolean = false)

    /** A keyboard board: a screen opens it, a phone joins and, once the screen allows it, sends sealed frames. */
    private class Board(val opened: Long = System.currentTimeMillis()) {
        var stage = "waiting"
        var join: String? = null
        val messages = mutableListOf<JSONObject>()
    }

    private val boards = ConcurrentHashMap<String, Board>()

    private val screens = ConcurrentHashMap<String, Screen>()
    @Volatile private var published: Pair<String, String>? = null // version to layout JSON
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val address get() = "https://localhost:${server.address.port}"

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { reply(ex, 500, "$it") }; ex.close() }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The operator claims the screen showing [code]; false when no screen shows it. */
    fun claim(code: String): Boolean {
        val wanted = code.uppercase().filter { it.isLetterOrDigit() }
        return screens.values.firstOrNull { it.code == wanted && !it.claimed }?.also { it.claimed = true } != null
    }

    /** Publishes the layout file to the claimed screens; its version is taken from its content. */
    fun publish(): String {
        val json = JSONObject(requireNotNull(layoutFile) { "no layout file was given" }.readText()).toString()
        val version = MessageDigest.getInstance("SHA-256").digest(json.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        published = version to json
        return version
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        when {
            path == "/api/device/register" -> {
                val token = UUID.randomUUID().toString()
                screens[token] = Screen(newCode())
                reply(ex, 201, JSONObject().put("token", token).toString())
            }
            path.startsWith("/api/device/") -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val screen = screens[token] ?: return reply(ex, 401, "")
                if (path == "/api/device/checkin") checkIn(ex, screen, JSONObject(body))
                else device(ex, path, JSONObject(body.ifEmpty { "{}" })) ?: reply(ex, 404, "")
            }
            path == "/api/operator/claim" -> reply(ex, if (claim(body)) 200 else 404, "")
            path == "/api/operator/publish" -> reply(ex, 200, JSONObject().put("version", publish()).toString())
            path == "/api/catalog" -> reply(ex, 200, catalogFile.readText())
            path.startsWith("/api/icon/") -> reply(ex, 200, icon(path.removePrefix("/api/icon/")), "image/png")
            path.startsWith("/apps/") -> page(ex, path.removePrefix("/apps/").trim('/'))
            path.startsWith("/k/") -> phone(ex, path, body)
            else -> reply(ex, 404, "")
        }
    }

    private fun checkIn(ex: HttpExchange, screen: Screen, report: JSONObject) {
        val current = published.takeIf { screen.claimed }
        val answer = JSONObject().put("claimed", screen.claimed).put("code", if (screen.claimed) JSONObject.NULL else screen.code)
            .put("checkinSeconds", checkinSeconds).put("signOutSeconds", signOutSeconds)
            .put("layoutVersion", current?.first ?: "")
        if (current != null && current.first != report.optString("layoutVersion")) answer.put("layout", JSONObject(current.second))
        reply(ex, 200, answer.toString())
    }

    /** The screen's keyboard paths; null when there is none such. */
    private fun device(ex: HttpExchange, path: String, body: JSONObject): Unit? {
        if (path == "/api/device/keyboard") {
            val id = UUID.randomUUID().toString().take(12)
            boards[id] = Board()
            return reply(ex, 201, JSONObject().put("id", id).put("address", "$address/k/$id").toString())
        }
        val (id, verb) = path.removePrefix("/api/device/keyboard/").split('/').takeIf { it.size == 2 } ?: return null
        val board = boards[id] ?: return null
        synchronized(board) {
            when (verb) {
                // Answers once the stage moved on from the one the screen holds or a message came after
                // `after`; else after 25 seconds. A board no phone joins within boardSeconds closes.
                "wait" -> {
                    val until = System.currentTimeMillis() + 25_000
                    fun news() = board.stage != body.optString("stage") || board.messages.any { it.getLong("n") > body.optLong("after") }
                    while (!news() && System.currentTimeMillis() < until) {
                        if (board.stage == "waiting" && System.currentTimeMillis() - board.opened > boardSeconds * 1000L) board.stage = "closed"
                        else (board as Object).wait(minOf(1000, until - System.currentTimeMillis()).coerceAtLeast(1))
                    }
                    val fresh = board.messages.filter { it.getLong("n") > body.optLong("after") }
                    reply(ex, 200, JSONObject().put("stage", board.stage).put("join", board.join ?: "").put("messages", JSONArray(fresh)).toString())
                }
                "allow" -> if (board.stage == "joined") board.stage = "allowed"
                "close" -> board.stage = "closed"
                else -> return null
            }
            (board as Object).notifyAll()
        }
        if (verb != "wait") reply(ex, 200, "{}")
        return Unit
    }

    /** The phone's side of a board: GET it for its stage, POST join {join} and send {data}. */
    private fun phone(ex: HttpExchange, path: String, body: String) {
        val (id, verb) = path.removePrefix("/k/").split('/').let { it[0] to it.getOrElse(1) { "" } }
        val board = boards[id] ?: return reply(ex, 404, "")
        val status = synchronized(board) {
            when {
                verb == "" -> 200
                verb == "join" && board.stage == "waiting" -> 200.also { board.join = JSONObject(body).getString("join"); board.stage = "joined" }
                verb == "send" && board.stage == "allowed" ->
                    200.also { board.messages += JSONObject().put("n", board.messages.size + 1L).put("data", JSONObject(body).getString("data")) }
                else -> 409
            }.also { (board as Object).notifyAll() }
        }
        reply(ex, status, JSONObject().put("stage", board.stage).toString())
    }

    /** An app's page, with the icon links a browser reads. */
    private fun page(ex: HttpExchange, name: String) = reply(ex, 200, """<!doctype html><html><head><title>$name</title>
        |<link rel="icon" sizes="16x16" href="/api/icon/$name-small">
        |<link rel="icon" sizes="96x96" href="/api/icon/$name"></head><body><h1>$name</h1></body></html>""".trimMargin(), "text/html")

    /** A square in a colour of the site's own, as large as asked ("-small": 16 px, else 96 px). */
    private fun icon(site: String): ByteArray {
        val size = if (site.endsWith("-small")) 16 else 96
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(Color.HSBtoRGB((site.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.85f)); fillRect(0, 0, size, size) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun reply(ex: HttpExchange, status: Int, body: String, type: String = "application/json") =
        reply(ex, status, body.toByteArray(), type)

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun newCode() = String(CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] })

    companion object {
        const val PASS = "changeit"
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val random = SecureRandom()
    }
}

/** Starts the stand-in: --port (8443), --layout FILE (published on POST /api/operator/publish),
 *  --catalog FILE (stubs/fleet/catalog.json), --keystore FILE (target/tls/localhost.p12), --checkin SECONDS (15). */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val service = FleetService(
        opts["port"]?.toInt() ?: 8443, File(opts["keystore"] ?: "target/tls/localhost.p12"),
        opts["layout"]?.let(::File), File(opts["catalog"] ?: "stubs/fleet/catalog.json"), opts["checkin"]?.toInt() ?: 15,
    )
    println("Fleet stand-in at ${service.address}")
    Thread.currentThread().join()
}
