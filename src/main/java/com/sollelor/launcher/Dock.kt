/*
 * Renders the launcher's dock, an error panel for an unavailable app, and a set of hand-drawn
 * glyphs. Dock reads the current app, running apps, per-app notes and session flag from Sessions,
 * and routes taps back through Sessions methods or the caller's callbacks. When expanded, it first
 * collects each control as a composable lambda in one fixed order, then plays them into a Row,
 * reversed unless the dock is on the Left side. Each icon in the dock, and in Unavailable, comes
 * from Glyph, which scales fractional coordinates to the canvas width.
 */
package com.sollelor.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each colour comes in a base and a brighter "Lit" variant; the pair is passed together to
 * selectable as its first two colours.
 */
private val EndRed = Color(0xFFB42318)
private val EndRedLit = Color(0xFFD03A2E)
private val LogoBlue = Color(0xFF1D4ED8)
private val LogoBlueLit = Color(0xFF3B6CF0)
/**
 * Used by both the collapsed handle and the expanded bar, so the two states share one translucent
 * fill.
 */
private val DockGround = Palette.bar.copy(alpha = 0.94f)

/**
 * The dock: the home logo, an end-session button while a session is active,
 * the running apps, back (and the phone keyboard) for the current app, and a
 * hide button.
 *
 * The logo shows Home; tapping a running app opens it; the small glyph next
 * to a running app closes that app.
 */
@Composable
fun Dock(
    sessions: Sessions,
    accent: Color,
    side: DockSide,
    expanded: Boolean,
    onExpand: () -> Unit,
    onHide: () -> Unit,
    onEndSession: () -> Unit,
    onPhoneKeyboard: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Nothing to dock while no app is open and no session is active.
    val current = sessions.current
    // An active session alone keeps the dock on screen even with no running apps, so End session
    // stays reachable.
    if (current == null && sessions.running.isEmpty() && !sessions.sessionActive) return

    // Left rounds only the top-end corner and any other side only the top-start; the handle and
    // the full bar share this shape.
    val corner = if (side == DockSide.Left) RoundedCornerShape(topEnd = 20.dp)
    else RoundedCornerShape(topStart = 20.dp)

    // Collapsed to a single handle; tapping it expands the dock.
    if (!expanded) {
        // The caller's modifier is applied here as well as on the full bar, so any positioning it
        // carries holds in both states.
        Box(
            modifier
                .size(52.dp)
                .selectable(
                    corner, DockGround, Palette.panelActive, accent,
                    onClick = onExpand,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Glyph(Glyph.Show, Palette.text, 24.dp)
        }
        return
    }

    // Items are listed in Left order; for any other side the same list is played back reversed, so
    // the logo ends up at the far right and Hide at the far left.
    val logoFirst = side == DockSide.Left
    // Collecting lambdas instead of emitting directly lets one build order serve both directions;
    // none of them compose until invoked at the Row below.
    val items = buildList<@Composable () -> Unit> {
        // The logo is always the first item, so it sits at the end nearest the dock's side.
        add {
            Box(
                Modifier
                    .size(46.dp)
                    .selectable(
                        RoundedCornerShape(12.dp), LogoBlue,
                        LogoBlueLit, Palette.text, onClick = sessions::showHome,
                    )
                    .semantics { contentDescription = "Home" },
                contentAlignment = Alignment.Center,
            ) { Glyph(Glyph.Logo, Color.White, 30.dp) }
        }
        // Ends the whole session; shown while a session is active.
        if (sessions.sessionActive) add {
            Row(
                Modifier
                    .height(46.dp)
                    .selectable(
                        RoundedCornerShape(12.dp), EndRed, EndRedLit, Palette.text,
                        onClick = onEndSession,
                    )
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Glyph(Glyph.SignOut, Color.White, 20.dp)
                Label(
                    "End session",
                    size = 15, color = Color.White, weight = FontWeight.SemiBold,
                )
            }
        }
        for (app in sessions.running) {
            // Compared with == against sessions.current, so the highlight follows whatever
            // equality AppEntry defines.
            val active = app == current
            add {
                // The border below uses the same shape, so it follows the clip.
                val shape = RoundedCornerShape(12.dp)
                // clip comes before background so the fill takes the rounded shape; the active
                // border is layered on top afterwards.
                val base = Modifier.height(46.dp).clip(shape).background(
                    if (active) Palette.panelActive else Palette.panel
                )
                Row(
                    if (active) base.border(2.dp, accent, shape) else base,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tap the icon to open the app.
                    Box(
                        Modifier.size(46.dp).selectable(
                            shape, Color.Transparent, Palette.panelActive, accent,
                            onClick = { sessions.open(app) },
                        ),
                        contentAlignment = Alignment.Center,
                    ) { AppIcon(app, 34.dp) }
                    // The note that sessions.elsewhere holds for this app, if any.
                    sessions.elsewhere[app.url]?.let { note ->
                        Box(
                            Modifier.height(46.dp).padding(start = 2.dp, end = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // maxLines = 1 keeps a long note on one line inside the fixed 46dp
                            // row.
                            Label(
                                note, size = 13, color = Palette.warn,
                                weight = FontWeight.SemiBold, maxLines = 1,
                            )
                        }
                    }
                    // The close target: a visible X beside the icon.
                    Box(
                        Modifier.size(32.dp, 46.dp).selectable(
                            shape, Color.Transparent, Palette.line, accent,
                            onClick = { sessions.close(app) },
                        ),
                        contentAlignment = Alignment.Center,
                    ) { Glyph(Glyph.Close, Palette.soft, 14.dp) }
                }
            }
        }
        // The divider, phone keyboard and Back act on the open app, so they are added only while
        // one is current.
        if (current != null) {
            add { DockLine() }
            // Type on the phone instead; offered only when a handler is given.
            if (onPhoneKeyboard != null) add {
                IconButton(Glyph.Keyboard, accent, label = "Type on your phone",
                    onClick = onPhoneKeyboard)
            }
            add {
                // When sessions.back() returns false, the tap shows Home instead.
                IconButton(Glyph.Back, accent, onClick = {
                    if (!sessions.back()) sessions.showHome()
                })
            }
        }
        // Hide is added last, so on a Left dock it is the rightmost control, and the leftmost
        // otherwise.
        add { IconButton(Glyph.Hide, accent, onClick = onHide) }
    }
    // The 64dp bar centres the 46dp items vertically, leaving 9dp above and below each.
    Row(
        modifier
            .height(64.dp)
            .background(DockGround, corner)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // asReversed gives a reversed view of the list without copying it.
        if (logoFirst) items.forEach { it() } else items.asReversed().forEach { it() }
    }
}

/**
 * A 46dp square target with a transparent base, shared by Keyboard, Back and Hide.
 */
@Composable
private fun IconButton(
    glyph: Glyph,
    accent: Color,
    label: String? = null,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(46.dp)
            .selectable(
                RoundedCornerShape(12.dp), Color.Transparent, Palette.panelActive,
                accent, onClick,
            )
            .then(if (label != null) Modifier.semantics {
                // Only buttons given a label get a content description; Back and Hide are called
                // here without one.
                contentDescription = label
            } else Modifier),
        contentAlignment = Alignment.Center,
    ) { Glyph(glyph, Palette.text, 22.dp) }
}

/** Shown in place of an app that is unavailable, with a button to try again. */
@Composable
fun Unavailable(app: AppEntry, accent: Color, onRetry: () -> Unit) {
    // spacedBy with CenterVertically keeps 16dp gaps and centres the whole group in the screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(app, 72.dp)
        Label(
            "${app.name} is unavailable right now",
            size = 28, color = Palette.text, weight = FontWeight.Bold,
        )
        Label(
            "It may be offline, or this screen may have lost its connection.",
            size = 16, color = Palette.warn,
        )
        // The button is filled with the accent and uses the text colour as its lit colour.
        Box(
            Modifier
                .height(46.dp)
                .selectable(
                    RoundedCornerShape(12.dp), accent, Palette.text, Palette.text,
                    onClick = onRetry,
                )
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses the ground colour so it contrasts with the accent fill.
            Label("Try again", size = 15, color = Palette.ground, weight = FontWeight.SemiBold)
        }
    }
}

/** Draws a [Glyph] by hand on a [Canvas] in the given [color]. */
@Composable
fun Glyph(glyph: Glyph, color: Color, size: Dp) {
    // Every drawing uses only the width as its scale s; Modifier.size makes the canvas square, so
    // the height matches.
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        // Strokes are a tenth of the width, e.g. s = 60px gives 6px lines.
        val stroke = s * 0.1f
        // Coordinates are fractions of s: line(0.22f, 0.22f, 0.78f, 0.78f) at s = 100px runs from
        // (22, 22) to (78, 78).
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s),
            strokeWidth = stroke, cap = StrokeCap.Round
        )
        when (glyph) {
            Glyph.Logo -> {
                // A ring, a "W" stroke and a bar, laid out in a 120x120 box.
                val u = s / 120f
                val w = u * 10f
                drawCircle(color, 44f * u, Offset(60f * u, 60f * u), style = Stroke(w))
                // Five points zigzag down and up across the ring, peaking at the centre (60, 40).
                val mark = Path().apply {
                    moveTo(23f * u, 36f * u)
                    lineTo(42f * u, 84f * u)
                    lineTo(60f * u, 40f * u)
                    lineTo(78f * u, 84f * u)
                    lineTo(97f * u, 36f * u)
                }
                drawPath(mark, color, style = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // A horizontal bar at y = 76 from x 45.3 to 74.7, under the middle peak.
                drawBar(color, u, w, 45.3f, 76f, 74.7f, 76f)
            }
            // The ring edge along the diagonal sits at about 0.42 + 0.27 / √2 ≈ 0.61, so the
            // handle starting at 0.62 meets the ring.
            Glyph.Search -> {
                val r = s * 0.27f
                drawCircle(color, r, Offset(s * 0.42f, s * 0.42f), style = Stroke(stroke))
                line(0.62f, 0.62f, 0.86f, 0.86f)
            }
            // Three lines form a bracket open to the right; the last three draw an arrow leaving
            // it, tip at x = 0.88.
            Glyph.SignOut -> {
                line(0.45f, 0.15f, 0.15f, 0.15f)
                line(0.15f, 0.15f, 0.15f, 0.85f)
                line(0.15f, 0.85f, 0.45f, 0.85f)
                line(0.38f, 0.5f, 0.88f, 0.5f)
                line(0.7f, 0.32f, 0.88f, 0.5f)
                line(0.88f, 0.5f, 0.7f, 0.68f)
            }
            // A shaft with its arrowhead on the left, tip at x = 0.15.
            Glyph.Back -> {
                line(0.85f, 0.5f, 0.15f, 0.5f)
                line(0.45f, 0.2f, 0.15f, 0.5f)
                line(0.15f, 0.5f, 0.45f, 0.8f)
            }
            Glyph.Close -> {
                line(0.22f, 0.22f, 0.78f, 0.78f)
                line(0.78f, 0.22f, 0.22f, 0.78f)
            }
            // Y grows downward, so Hide's apex at 0.68 points down and Show's apex at 0.32 points
            // up.
            Glyph.Hide -> {
                line(0.2f, 0.38f, 0.5f, 0.68f)
                line(0.5f, 0.68f, 0.8f, 0.38f)
            }
            Glyph.Show -> {
                line(0.2f, 0.62f, 0.5f, 0.32f)
                line(0.5f, 0.32f, 0.8f, 0.62f)
            }
            Glyph.Keyboard -> {
                // A keyboard: frame, two rows of keys and a space bar.
                val thin = stroke * 0.85f
                // The frame fills the lower half, x 0.06 to 0.94 and y 0.44 to 0.90, leaving the
                // top for the arcs.
                drawRoundRect(
                    color, topLeft = Offset(0.06f * s, 0.44f * s),
                    size = Size(0.88f * s, 0.46f * s),
                    cornerRadius = CornerRadius(0.09f * s),
                    style = Stroke(thin),
                )
                // Each key is a 0.04-long dash whose round caps make it read as a dot; the second
                // row is offset by 0.08 to sit between the first.
                for (x in listOf(0.24f, 0.40f, 0.56f, 0.72f)) line(x, 0.57f, x + 0.04f, 0.57f)
                for (x in listOf(0.32f, 0.48f, 0.64f)) line(x, 0.68f, x + 0.04f, 0.68f)
                line(0.32f, 0.79f, 0.68f, 0.79f)
                // Two arcs above the frame.
                for (r in listOf(0.11f, 0.22f)) {
                    drawArc(
                        color, startAngle = 235f, sweepAngle = 70f, useCenter = false,
                        topLeft = Offset((0.50f - r) * s, (0.38f - r) * s),
                        size = Size(2 * r * s, 2 * r * s),
                        style = Stroke(thin, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

/**
 * Unlike line inside Glyph, coordinates here are multiplied by the design unit u rather than by
 * the full width s.
 */
private fun DrawScope.drawBar(color: Color, u: Float, w: Float, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), strokeWidth = w, cap = StrokeCap.Round)
}
