// Stand-in for a visitor's phone (none can be had here): it scans the board's link (from the link itself,
// or from a screenshot that shows the QR code), joins with a sealed proof carrying the number it shows,
// waits to be allowed, then types text and an Enter, each sealed with the link's key as the launcher expects.
package stubs

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sollelor.launcher.KeyboardSeal
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject

class Phone(link: String) {
    private val board = link.substringBefore('#')
    private val id = board.substringAfterLast('/')
    private val key = Base64.getUrlDecoder().decode(link.substringAfter('#'))
    private var seq = 0L
    /** The number this phone shows, for the person at the screen to compare. */
    val number = (1000 + SecureRandom().nextInt(9000)).toString()

    /** Joins the board; the proof is sealed with the link's key unless [proofKey] is given. */
    fun join(proofKey: ByteArray = key) = call("$board/join", JSONObject().put("join", KeyboardSeal.seal(proofKey, id, JSONObject().put("code", number))))

    fun stage(): String = JSONObject(call(board, null).second).getString("stage")

    /** Types [text], then presses [key] (Enter, Tab or Backspace) if one is given. */
    fun send(text: String, key: String? = null) = call("$board/send", JSONObject().put("data", KeyboardSeal.seal(
        this.key, id, JSONObject().put("seq", ++seq).put("text", text).put("key", key ?: JSONObject.NULL))))

    private fun call(address: String, body: JSONObject?): Pair<Int, String> {
        val connection = URL(address).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) } ?: "")
    }
}

/** Reads the QR code in a picture of the screen, as a phone's camera does. */
fun scan(picture: File): String {
    val image = ImageIO.read(picture)
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
    return QRCodeReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)).text
}

/** PHONE LINK-OR-SCREENSHOT TEXT…: joins, waits up to two minutes to be allowed, types TEXT and presses Enter. */
fun main(args: Array<String>) {
    val link = args[0].let { if (it.endsWith(".png")) scan(File(it)) else it }
    val phone = Phone(link)
    println("Scanned $link")
    check(phone.join().first == 200) { "the board took no phone" }
    println("Joined; this phone shows ${phone.number}. Allow it on the screen.")
    val end = System.currentTimeMillis() + 120_000
    while (phone.stage() != "allowed") {
        check(phone.stage() == "joined" && System.currentTimeMillis() < end) { "not allowed: ${phone.stage()}" }
        Thread.sleep(500)
    }
    val text = args.drop(1).joinToString(" ")
    phone.send(text)
    phone.send("", "Enter")
    println("Typed \"$text\" and Enter")
}
