package com.sollelor.launcher

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The keyboard channel. Opening it asks the service for a board, shows its
 * address (with the channel key as fragment) to be scanned, then follows that
 * board: a phone joins, its number is shown, [allow] lets it type, and each
 * keystroke it sends is handed to [onType]. Closing cancels the poll and
 * closes the board on the service.
 */
class PhoneKeyboard(
    private val fleet: Fleet,
    private val scope: CoroutineScope,
    private val onType: (text: String, key: String?) -> Unit,
) {
    /** What the panel shows. */
    sealed interface State {
        data object Off : State
        data object Opening : State
        data class Showing(val link: String) : State          // a link is shown to be scanned
        data class Asking(val number: String) : State         // a phone joined — allow?
        data object Typing : State                            // allowed: keystrokes flow now
        data class Problem(val text: String) : State
    }

    var state: State by mutableStateOf(State.Off)
        private set

    private var job: Job? = null

    @Volatile private var board: String? = null

    /** Start (or restart) the channel. */
    fun open() {
        // Retiring any earlier poll and board first means a restart never leaves two boards being
        // followed.
        close()
        state = State.Opening
        job = scope.launch(Dispatchers.IO) { run() }
    }

    /** Lets the joined phone type. */
    fun allow() {
        val id = board ?: return
        scope.launch(Dispatchers.IO) {
            fleet.asScreen("/api/device/keyboard/$id/allow", JSONObject())
        }
    }

    /** Retire the channel and everything in it. */
    fun close() {
        job?.cancel()
        job = null
        // The board is cleared before the close request so follow() stops at its next check.
        val id = board
        board = null
        state = State.Off
        if (id != null) scope.launch(Dispatchers.IO) {
            fleet.asScreen("/api/device/keyboard/$id/close", JSONObject())
        }
    }

    private suspend fun run() {
        // One board per attempt; a board that expires before anyone joins
        // is replaced by a fresh one.
        while (scope.isActive) {
            val created = fleet.asScreen("/api/device/keyboard", JSONObject())
            if (created == null || created.first != 201) {
                show(State.Problem("This screen cannot reach its service right now, so a phone cannot type to it."))
                return
            }
            val opened = JSONObject(created.second)
            val id = opened.getString("id")
            val key = KeyboardSeal.newKey()
            // The channel's key travels as the address's fragment.
            board = id
            show(State.Showing(opened.getString("address") + "#" + KeyboardSeal.keyText(key)))

            val ended = follow(id, key)
            // Cleared before deciding, so allow() does nothing between boards. A board that close()
            // already let go of, or a restart replaced, ends this run and is left as it is.
            if (board == id) board = null else return

            when (ended) {
                "expired" -> {}                  // nobody came: try a fresh code, quietly
                else -> {
                    show(State.Off)
                    return
                }
            }
        }
    }

    /** Follow one board until it is gone. @return "expired" when it closed unjoined, "gone" when it was lost or rejected, else "closed". */
    private suspend fun follow(id: String, key: ByteArray): String {
        var stage = "waiting"
        var after = 0L
        var lastSeq = 0L
        // Ends when close() clears or replaces the board, but only after the current wait returns,
        // which can take up to 40 seconds.
        while (scope.isActive && board == id) {
            val reply = runCatching {
                fleet.asScreen(
                    "/api/device/keyboard/$id/wait",
                    JSONObject().put("stage", stage).put("after", after),
                    40_000,
                )
            }.getOrNull()

            // Both a thrown error and a null reply land here, and neither ends the board.
            if (reply == null) {
                // A failed poll is retried after a pause.
                delay(2000)
                continue
            }
            // Any status other than 200 ends this board, and run() then shows Off.
            if (reply.first != 200) return "gone"

            val poll = JSONObject(reply.second)

            val next = poll.getString("stage")
            if (next != stage) {
                when (next) {
                    "joined" -> {
                        // The join proof must open with this board's key and carry
                        // a code; otherwise the board is closed.
                        val proof = poll.optString("join").takeIf { it.isNotEmpty() }
                        val proven = proof?.let { KeyboardSeal.open(key, id, it) }
                        val number = proven?.optString("code")
                        if (number.isNullOrEmpty()) {
                            Log.w("Aow", "Keyboard: a phone joined that could not prove it scanned the code")
                            fleet.asScreen("/api/device/keyboard/$id/close", JSONObject()); return "gone"
                        }
                        show(State.Asking(number))
                    }
                    "allowed" -> show(State.Typing)
                    "closed" -> return if (stage == "waiting") "expired" else "closed"
                }
                stage = next
            }

            val bundle = poll.optJSONArray("messages") ?: continue
            for (i in 0 until bundle.length()) {
                val m = bundle.getJSONObject(i)
                // Moves past every received message, even one that fails to open, so the next wait
                // never asks for it again.
                after = maxOf(after, m.getLong("n"))
                val frame = KeyboardSeal.open(key, id, m.getString("data")) ?: continue
                val seq = frame.optLong("seq")
                // lastSeq starts at 0, so a frame without a seq (read as 0) is never typed.
                if (seq <= lastSeq) continue        // replayed: already typed
                val text = frame.optString("text")
                // Only Enter, Tab and Backspace pass through as keys; any other key value becomes
                // null and only the text is typed.
                val injectKey = frame.optString("key").takeIf {
                    it == "Enter" || it == "Tab" || it == "Backspace"
                }
                // onType runs on the main thread, one keystroke at a time, in message order.
                withContext(Dispatchers.Main) { onType(text, injectKey) }
                lastSeq = seq
            }
        }
        return "closed"
    }

    private suspend fun show(next: State) =
        withContext(Dispatchers.Main) { state = next }
}

@Composable
fun PhoneKeyboardPanel(keyboard: PhoneKeyboard, accent: Color) {

    // The state is read once into a local val so the inner `when` can smart-cast it to Showing,
    // Asking or Problem.
    when (val state = keyboard.state) {
        PhoneKeyboard.State.Off -> {}

        // Once typing starts, a small bar at the top replaces the full-screen overlay.
        PhoneKeyboard.State.Typing -> Box(
            Modifier.fillMaxSize().padding(top = 16.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Row(
                Modifier
                    .background(Palette.panel, RoundedCornerShape(24.dp))
                    .padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label("Typing from a phone", 15, Palette.text, weight = FontWeight.SemiBold)
                Button("Stop", accent, main = false) { keyboard.close() }
            }
        }

        else -> Box(
            Modifier.fillMaxSize().background(Color(0xB30D1117)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .background(Palette.panel, RoundedCornerShape(24.dp))
                    .padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Off and Typing are handled by the outer `when`, so the empty branch is never
                // reached by them.
                when (state) {
                    // While opening there is no link yet, so only the heading is shown.
                    PhoneKeyboard.State.Opening ->
                        Label("Type on your phone", 28, Palette.text, weight = FontWeight.Bold)

                    is PhoneKeyboard.State.Showing -> {
                        Label("Type on your phone", 28, Palette.text, weight = FontWeight.Bold)
                        Qr(state.link)
                        Label(
                            "Scan with your phone's camera. You type with your phone's own keyboard, and nothing shows here until you send it.",
                            16, Palette.soft, lineHeight = 1.45f,
                        )
                        Button("Cancel", accent, main = false) { keyboard.close() }
                    }

                    is PhoneKeyboard.State.Asking -> {
                        Label("A phone wants to type here", 26, Palette.text, weight = FontWeight.Bold)
                        // Digits are spaced so they can be compared one by one with the number on
                        // the phone.
                        Label(spaced(state.number), 56, Palette.text, weight = FontWeight.Bold)
                        Label(
                            "Allow it only if your phone shows the same number.",
                            16, Palette.soft, lineHeight = 1.45f,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            Button("Allow", accent, main = true) { keyboard.allow() }
                            Button("Cancel", accent, main = false) { keyboard.close() }
                        }
                    }

                    is PhoneKeyboard.State.Problem -> {
                        Label(state.text, 17, Palette.text, lineHeight = 1.45f)
                        Button("Close", accent, main = false) { keyboard.close() }
                    }

                    else -> {}
                }
            }
        }
    }
}

/** Puts a space between every character of the number. */
private fun spaced(number: String): String = number.toList().joinToString(" ")

@Composable
private fun Button(label: String, accent: Color, main: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val fill = if (main) accent else Palette.ground
    val edge = if (main) Palette.text else Palette.panelActive
    val ink = if (main) Palette.text else accent

    Box(
        Modifier.height(52.dp).selectable(shape, fill, edge, ink, onClick).padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(label, 17, if (main) Palette.ground else Palette.text, weight = FontWeight.SemiBold)
    }
}

/**
 * Encodes the link once as a QR matrix and draws it on a Canvas cell by cell.
 */
@Composable
private fun Qr(link: String) {
    // Encoding reruns only when the link changes, not on every recomposition.
    val bits = remember(link) {
        QRCodeWriter().encode(
            link, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.MARGIN to 2,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
    }

    // Only dark modules are drawn; the white background supplies the light ones and the two-module
    // quiet zone.
    Canvas(
        Modifier
            .size(300.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .semantics { contentDescription = "QR code" }
    ) {
        // With width and height 0, the writer returns the matrix at its own size, margin included,
        // so one cell is one module; e.g. 33 modules on a 900 px canvas gives about 27.27 px per
        // cell.
        val cell = size.width / bits.width
        for (y in 0 until bits.height) for (x in 0 until bits.width) {
            if (bits[x, y]) {
                // Each square is half a pixel larger than its cell, so fractional cell sizes leave
                // no hairline gaps between neighbouring dark modules.
                drawRect(
                    Color.Black,
                    Offset(x * cell, y * cell),
                    Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}
