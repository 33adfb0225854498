package com.sollelor.launcher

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
import androidx.compose.runtime.remember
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
    val mod = Modifier.height(52.dp)
    val shape = RoundedCornerShape(14.dp)
    val fill = if (main) accent else Palette.ground
    val edge = if (main) Palette.text else Palette.panelActive
    val ink = if (main) Palette.text else accent

    Box(
        selectable(mod, shape, fill, edge, ink, onClick).padding(horizontal = 22.dp),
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
