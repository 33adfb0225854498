/*
 * Shared Compose building blocks for the launcher: a single-line text label, an app icon tile and
 * a "selectable" modifier for clickable items. AppIcon looks up the app's bitmap by URL in the map
 * supplied through LocalIcons and, when there is none, draws Monogram instead, which renders the
 * app's letter with Label. The selectable modifier keeps its own interaction source, and both the
 * colour switch and the click handling read from that same source.
 */
package com.sollelor.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// App icons, provided through a CompositionLocal as a map of app URL -> icon.
// An app without an icon in the map falls back to its letter monogram.
// ---------------------------------------------------------------------------

val LocalIcons = staticCompositionLocalOf<Map<String, ImageBitmap>> { emptyMap() }

/**
 * lineHeight is a multiplier of the font size, so size 20 with lineHeight 1.2 gives 24.sp.
 * Tracking is in em. A zero for either leaves it unspecified. softWrap is false, so text breaks
 * only at explicit newlines and is cut with an ellipsis past maxLines.
 */
@Composable
fun Label(
    text: String,
    size: Int,
    color: Color,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float = 0f,
    tracking: Float = 0f
) = BasicText(
    text = text,
    modifier = modifier,
    style = TextStyle(
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = if (lineHeight > 0f) (size * lineHeight).sp else TextUnit.Unspecified,
        letterSpacing = if (tracking != 0f) tracking.em else TextUnit.Unspecified
    ),
    softWrap = false,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis
)

// The app's real icon when it loaded, else its colored letter monogram.
@Composable
fun AppIcon(app: AppEntry, size: Dp, modifier: Modifier = Modifier) {
    // With no provider, the default empty map makes every app fall back to its monogram.
    val icon = LocalIcons.current[app.url]
    if (icon == null) { Monogram(app, size, modifier); return }
    // Worked example for a 48.dp tile: the outer radius is 12.dp, and the bitmap is about 39.4.dp
    // wide with 8.dp corners, framed by the Palette.text background.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4))
            .background(Palette.text),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.82f).clip(RoundedCornerShape(size / 6)),
            filterQuality = FilterQuality.High
        )
    }
}

/**
 * Uses the same size and size / 4 corner shape as AppIcon, so monogram and bitmap tiles line up in
 * a grid.
 */
@Composable
fun Monogram(app: AppEntry, size: Dp, modifier: Modifier = Modifier) = Box(
    modifier = modifier
        .size(size)
        .clip(RoundedCornerShape(size / 4))
        .background(Color(app.color)),
    contentAlignment = Alignment.Center
) {
    // The dp value becomes the font size in sp, truncated: 48.dp gives (48 × 0.45).toInt() = 21.
    Label(app.letter, (size.value * 0.45f).toInt(), Palette.ground, weight = FontWeight.Bold)
}

// "Selectable item" surface: a rounded clickable whose surface shifts to
// `active` and gains a ring when the item is hovered, focused or pressed —
// `rest` otherwise.
fun Modifier.selectable(
    shape: RoundedCornerShape,
    rest: Color,
    active: Color,
    ring: Color,
    onClick: () -> Unit
): Modifier = composed {
    // remember inside composed keeps one source per use of the modifier across recompositions.
    // Passing it to clickable is what feeds the hovered, focused and pressed states.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val lit = hovered || focused || pressed
    // clip comes before background so the fill takes the rounded shape. With indication set to
    // null there is no default ripple, so the colour and ring change is the only feedback.
    this
        .clip(shape)
        .background(if (lit) active else rest)
        .then(if (lit) Modifier.border(3.dp, ring, shape) else Modifier)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
