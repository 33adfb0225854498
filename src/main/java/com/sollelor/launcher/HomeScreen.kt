/*
 * Draws the launcher's home screen from a Layout: a header with an accent mark, site and screen
 * names, an optional search field and a live clock; then an optional featured app; then the
 * non-empty sections as bordered columns of app rows; then a footer hint. HomeScreen picks the
 * landscape or portrait arrangement, and each passes its sections to SectionColumns with the
 * matching ColumnLook. SectionColumns measures its height and asks planColumns for one ColumnPlan,
 * which every SectionColumn and AppRow then shares, so rows and tagline choice match across
 * columns. Every app tap goes back through onOpen, and the search field exists only when onSearch
 * is non-null.
 */
package com.sollelor.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Fixed per-orientation presets handed to SectionColumns; each ColumnLook carries the ColumnStyle
 * that planColumns reads plus the paddings, sizes and limits read by SectionColumn and AppRow, so
 * changing a value here reflows every column in that orientation.
 */
private val LANDSCAPE = ColumnLook(ColumnStyle(78f, 6f, 16f, 72f), 4, 20.dp, 12.dp, 12.dp, 20, 28.dp, 48f)
private val PORTRAIT = ColumnLook(ColumnStyle(72f, 4f, 14f, 70f), 2, 18.dp, 10.dp, 10.dp, 19, 24.dp, 46f)

/**
 * Shared by the section columns and both featured cards so their corners match; SectionColumn
 * clips to it before painting so its background stays inside the rounded corners.
 */
private val COLUMN_SHAPE = RoundedCornerShape(22.dp)

/**
 * Home screen: a header strip, then the sections laid out in columns. Landscape sets the
 * featured panel beside the columns; portrait stacks a featured row above them.
 */
@Composable
fun HomeScreen(
    layout: Layout,
    accent: Color,
    landscape: Boolean,
    showHint: Boolean,
    pairing: String?,
    onOpen: (AppEntry) -> Unit,
    onSearch: (() -> Unit)?,
) {
    // Home is absolute: nothing above it, so back resolves to nothing rather than to the shell.
    BackHandler {}

    // The caller decides the orientation; both branches take the same arguments, so the content is
    // the same and only arrangement and sizes differ.
    if (landscape) {
        Landscape(layout, accent, showHint, pairing, onOpen, onSearch)
    } else {
        Portrait(layout, accent, showHint, pairing, onOpen, onSearch)
    }
}

/**
 * Landscape arrangement: a fixed 96 dp header row, then a body row that takes all remaining height
 * through its weight, then the hint strip.
 */
@Composable
private fun Landscape(
    layout: Layout,
    accent: Color,
    showHint: Boolean,
    pairing: String?,
    onOpen: (AppEntry) -> Unit,
    onSearch: (() -> Unit)?,
) {
    Column(
        Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: site and screen name on the left, then a fixed-width search field and the clock.
        Row(
            Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the name block whatever width the fixed-width search field and clock
            // leave, so long names stay on one line instead of pushing the clock off screen.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                AccentSquare(accent)
                // Baseline alignment puts the size 26 site name and the size 15 screen name on one
                // text baseline rather than centring their boxes.
                Label(layout.siteName, 26, Palette.text, Modifier.alignByBaseline(), weight = FontWeight.Bold, maxLines = 1, tracking = -0.01f)
                if (layout.screenName.isNotEmpty())
                    Label(layout.screenName, 15, Palette.muted, Modifier.alignByBaseline(), maxLines = 1)
            }
            // With no search callback the pill is not composed at all, and the weighted name block
            // widens into the freed space.
            onSearch?.let { SearchPill(accent, height = 52.dp, textSize = 16, onClick = it, Modifier.width(340.dp)) }
            Clock(landscape = true)
        }

        // Body
        Row(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The featured panel takes a fixed 400 dp at full height; without a featured item the
            // section columns get the whole width.
            layout.featured?.let {
                FeaturedPanel(it, accent, Modifier.width(400.dp).fillMaxHeight(), onOpen)
            }
            // Weight 1 after the fixed panel means the columns measure only the width left over,
            // and fillMaxHeight hands SectionColumns the full body height it plans rows against.
            SectionColumns(layout.sections, accent, LANDSCAPE, Modifier.weight(1f).fillMaxHeight(), onOpen)
        }
        // The strip keeps its 60 dp whether or not the hint is visible, so toggling the hint never
        // changes the body height.
        Hint(showHint, pairing, Modifier.height(60.dp).padding(horizontal = 40.dp))
    }
}

/**
 * Portrait arrangement: a padded header column whose height follows its content, then the body,
 * then a taller hint strip.
 */
@Composable
private fun Portrait(
    layout: Layout,
    accent: Color,
    showHint: Boolean,
    pairing: String?,
    onOpen: (AppEntry) -> Unit,
    onSearch: (() -> Unit)?,
) {
    Column(
        Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: site and screen name with the clock beside them, the search field below.
        Column(
            Modifier.fillMaxWidth().padding(start = 32.dp, top = 36.dp, end = 32.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        AccentSquare(accent)
                        Label(layout.siteName, 28, Palette.text, weight = FontWeight.Bold, maxLines = 1, tracking = -0.01f)
                    }
                    if (layout.screenName.isNotEmpty())
                        // The 24 dp start padding lines the screen name up under the site name
                        // text: the 12 dp accent square plus the 12 dp spacing.
                        Label(layout.screenName, 15, Palette.muted, Modifier.padding(start = 24.dp), maxLines = 1)
                }
                Clock(landscape = false)
            }
            onSearch?.let { SearchPill(accent, height = 56.dp, textSize = 17, onClick = it, Modifier.fillMaxWidth()) }
        }

        // Weight 1 gives this body everything between header and hint; the featured row is
        // measured first at its natural height and the weighted columns get what is left.
        Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            layout.featured?.let { FeaturedRow(it, accent, onOpen) }
            SectionColumns(layout.sections, accent, PORTRAIT, Modifier.fillMaxWidth().weight(1f), onOpen)
        }
        // Same fixed-height rule as the landscape hint, here 72 dp.
        Hint(showHint, pairing, Modifier.height(72.dp).padding(horizontal = 32.dp))
    }
}

// --- Chrome -----------------------------------------------------------------

@Composable
private fun AccentSquare(accent: Color) {
    // A 12 dp accent-coloured square with slightly rounded corners, set before the site name in
    // both headers.
    Box(Modifier.size(12.dp).background(accent, RoundedCornerShape(3.dp)))
}

/**
 * The delay is the time left until the next whole second: at 12:00:03.250 the loop waits 750 ms,
 * so the minute changes close to the boundary instead of drifting; the loop ends when Clock leaves
 * composition and produceState's coroutine is cancelled.
 */
@Composable
private fun Clock(landscape: Boolean) {
    // Ticks on each full second.
    val now by produceState(Date()) { while (true) { value = Date(); delay(1_000 - (System.currentTimeMillis() % 1_000)) } }
    // The formatters are remembered so they are built once per Clock instead of on every tick,
    // using the default locale as it was at that moment.
    val time = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val date = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    // Landscape sets the date and the larger time side by side on a shared baseline; portrait
    // stacks the time above the date, right-aligned.
    if (landscape) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Label(date.format(now), 15, Palette.muted, Modifier.alignByBaseline())
            Label(time.format(now), 30, Palette.text, Modifier.alignByBaseline(), FontWeight.Bold)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
            Label(time.format(now), 34, Palette.text, weight = FontWeight.Bold, lineHeight = 1f)
            Label(date.format(now), 15, Palette.muted)
        }
    }
}

@Composable
private fun SearchPill(accent: Color, height: Dp, textSize: Int, onClick: () -> Unit, modifier: Modifier) {
    // Half the height as corner radius gives fully round ends, for example 26 dp on the 52 dp
    // landscape pill; the taller 56 dp portrait pill also gets 22 dp side padding instead of 20
    // dp.
    val shape = RoundedCornerShape(height / 2)
    Row(
        modifier.height(height).border(1.dp, Palette.fieldEdge, shape)
            .selectable(shape, Palette.field, Palette.hover, accent, onClick)
            .padding(horizontal = if (height > 52.dp) 22.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(Glyph.Search, Palette.text, 22.dp)
        Label("Search apps", textSize, Palette.muted, maxLines = 1)
    }
}

// --- Sections columns -------------------------------------------------------

/**
 * The column field: the sections that have apps, laid in bands of equal-width columns.
 * A band alone on screen takes the whole height.
 */
@Composable
private fun SectionColumns(
    sections: List<Section>,
    accent: Color,
    look: ColumnLook,
    modifier: Modifier,
    onOpen: (AppEntry) -> Unit,
) {
    // BoxWithConstraints exposes maxHeight, so the plan is computed from the height actually
    // available to the column field.
    BoxWithConstraints(modifier) {
        // Empty sections are dropped before planning, so they take no column and do not count
        // toward the band split.
        val live = sections.filter { it.apps.isNotEmpty() }
        // planColumns gets only the app count of each live section, the height in dp, the band
        // limit and the style; its plan supplies perBand, rowHeight and tagline for everything
        // below.
        val plan = planColumns(live.map { it.apps.size }, maxHeight.value, look.maxPerBand, look.style)
        // chunked keeps section order and requires perBand above zero: 5 sections with perBand 2
        // give bands of 2, 2 and 1.
        val bands = live.chunked(plan.perBand)

        Column(verticalArrangement = Arrangement.spacedBy(look.style.bandGap.dp), horizontalAlignment = Alignment.Start) {
            // A single band fills the whole box; with several, each band row is sized to its
            // tallest column through IntrinsicSize.Min, so the columns in a band share one height.
            bands.forEach { band ->
                Row(
                    if (bands.size == 1) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(look.style.bandGap.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every column takes weight 1 and full band height; in the 2, 2, 1 example the
                    // last band gets one spacer of the same weight.
                    band.forEach { section ->
                        SectionColumn(section, accent, look, plan, Modifier.weight(1f).fillMaxHeight(), onOpen)
                    }
                    // Pad a short last band so its columns keep the width of the bands above.
                    repeat(plan.perBand - band.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun SectionColumn(
    section: Section,
    accent: Color,
    look: ColumnLook,
    plan: ColumnPlan,
    modifier: Modifier,
    onOpen: (AppEntry) -> Unit,
) {
    // Paddings and the gap between children come from the look; spacedBy also puts rowGap between
    // the title row and the first app row.
    Column(
        modifier
            .clip(COLUMN_SHAPE)
            .background(Palette.column)
            .border(1.dp, Palette.columnEdge, COLUMN_SHAPE)
            .padding(start = look.padSide, top = look.padTop, end = look.padSide, bottom = look.padBottom),
        verticalArrangement = Arrangement.spacedBy(look.style.rowGap.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes weight 1 so the accent bar keeps its fixed width at the end of the
            // row.
            Label(section.title, look.titleSize, Palette.text, Modifier.weight(1f), FontWeight.Bold, maxLines = 1)
            // A short bar in the accent colour.
            Box(Modifier.width(look.barWidth).height(4.dp).background(accent, RoundedCornerShape(2.dp)))
        }

        // All of a section's apps are drawn here with no limit; fitting them into the column
        // height rests on rowHeight from the plan.
        section.apps.forEach { app -> AppRow(app, accent, look, plan, onOpen) }
    }
}

@Composable
private fun AppRow(app: AppEntry, accent: Color, look: ColumnLook, plan: ColumnPlan, onOpen: (AppEntry) -> Unit) {
    // With taglines the icon grows with the row height, from 40 up to the look's icon size.
    val icon = if (plan.tagline) {
        // t is how far the row height lies between MIN_ROW_WITH_TAGLINE and the style's maxRow,
        // clamped to 0..1; at t = 0.5 the icon sits midway, so 56 if look.icon were 72, while rows
        // at or under the minimum get 40.
        val t = ((plan.rowHeight - MIN_ROW_WITH_TAGLINE) / (look.style.maxRow - MIN_ROW_WITH_TAGLINE)).coerceIn(0f, 1f)
        40f + (look.icon - 40f) * t
    } else 36f

    // Row height comes from the shared plan, so app rows in neighbouring columns line up.
    Row(
        Modifier.fillMaxWidth().height(plan.rowHeight.dp)
            .selectable(RoundedCornerShape(14.dp), Color.Transparent, Palette.hover, accent) { onOpen(app) }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app, icon.dp)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Label(app.name, 16, Palette.text, weight = FontWeight.SemiBold, maxLines = 1)
            // The second line shows only when the plan allows taglines and the app has one; a row
            // without it keeps the same height with its name centred vertically.
            if (plan.tagline && app.tagline.isNotEmpty()) {
                Label(app.tagline, 13, Palette.muted, maxLines = 1)
            }
        }
    }
}

// --- Featured ---------------------------------------------------------------

@Composable
private fun FeaturedPanel(featured: Featured, accent: Color, modifier: Modifier, onOpen: (AppEntry) -> Unit) {
    // The whole panel is one selectable target opening the featured app; SpaceBetween pins the
    // headline block to the top and the app line to the bottom of the full-height panel.
    Column(
        modifier
            .border(1.dp, Palette.columnEdge, COLUMN_SHAPE)
            .selectable(COLUMN_SHAPE, Palette.column, Palette.hover, accent) { onOpen(featured.app) }
            .padding(28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Label("FEATURED", 13, accent, weight = FontWeight.SemiBold, tracking = 0.09f)
            Label(featured.headline, 36, Palette.text, weight = FontWeight.Bold, lineHeight = 1.1f)
            Label(featured.body, 17, Palette.muted, lineHeight = 1.45f)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(featured.app, 56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Label(featured.app.name, 18, Palette.text, weight = FontWeight.SemiBold, maxLines = 1)
                Label("Select to open", 14, Palette.muted)
            }
        }
    }
}

@Composable
private fun FeaturedRow(featured: Featured, accent: Color, onOpen: (AppEntry) -> Unit) {
    // Portrait form of the featured card: icon first, headline held to two lines and no body text,
    // so it keeps a compact natural height above the columns.
    Row(
        Modifier.fillMaxWidth()
            .border(1.dp, Palette.columnEdge, COLUMN_SHAPE)
            .selectable(COLUMN_SHAPE, Palette.column, Palette.hover, accent) { onOpen(featured.app) }
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(featured.app, 56.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Label("FEATURED", 12, accent, weight = FontWeight.SemiBold, tracking = 0.09f)
            Label(featured.headline, 20, Palette.text, weight = FontWeight.Bold, lineHeight = 1.15f, maxLines = 2)
        }
    }
}

// --- Hint -------------------------------------------------------------------

@Composable
private fun Hint(visible: Boolean, pairing: String?, modifier: Modifier) {
    // The box is always laid out at the caller's height, leaving an empty strip when hidden; when
    // shown, a pairing message takes precedence over the default instruction.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        if (visible) {
            if (pairing != null) Label(pairing, 16, Palette.warn, weight = FontWeight.SemiBold, maxLines = 1)
            else Label("Point and click, or touch, to start an app.", 14, Palette.muted)
        }
    }
}
