/*
 * Draws a full-screen app search with a query field and close button, a row of category chips,
 * results split into apps on this screen and other matches, and a one-line footer. The caller owns
 * the query: the field, the clear button and the chips only pass new text to onQuery, and results
 * are recomputed from whatever comes back. Results come from search over the apps found on screen,
 * plus the catalogue's apps when the layout's search scope is the catalogue. fit cuts each group
 * to whole tile rows for the measured height, and the apps actually drawn are reported through
 * onShown.
 */
package com.sollelor.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val ALL_APPS = "All apps"
/**
 * Heights in dp that fit budgets for. TILE matches ResultTile's height and TILE_GAP the spacing
 * between rows. GROUP_LABEL is the 16dp heading row plus the TILE_GAP spacing below it, and
 * GROUP_GAP is the spacing between the two groups.
 */
private const val GROUP_GAP = 22f
private const val GROUP_LABEL = 28f
private const val TILE = 84f
private const val TILE_GAP = 12f

/**
 * Full screen search. Over the app's catalogue when the layout allows it,
 * otherwise over the apps actually on screen.
 *
 * Results are cut to whole rows that fit; a group that cannot show all of its
 * matches says how many there are.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(
    layout: Layout,
    catalog: Catalog,
    query: String,
    accent: Color,
    landscape: Boolean,
    reserveDock: Boolean,
    onQuery: (String) -> Unit,
    onOpen: (AppEntry) -> Unit,
    onShown: (List<AppEntry>) -> Unit,
    onClose: () -> Unit,
) {
    // System back closes the screen the same way the Close button does.
    BackHandler(onBack = onClose)

    val catalogBacked = layout.search == SearchScope.Catalog
    val onScreen = remember(layout) { findableOnScreen(layout) }
    // With any other scope this stays empty, so search sees only the apps found on screen.
    val catalogApps = if (catalogBacked) catalog.apps else emptyList()
    // Keyed on the inputs, so typing reruns search but recomposing with the same query does not.
    val results = remember(query, onScreen, catalogApps) {
        search(query, onScreen, catalogApps)
    }
    // Chips describe what the search reaches, not the whole catalogue.
    val chips = remember(layout, catalog, catalogBacked) {
        // Catalogue groups keep their catalogue order, and a group is dropped if no app belongs to
        // it. Without catalogue search the chips are the distinct section titles of the layout
        // instead.
        val categories = if (catalogBacked && catalog.apps.isNotEmpty()) {
            catalog.groups.filter { group -> catalog.apps.any { it.group == group } }
        } else {
            layout.sections.map { it.title }.distinct()
        }
        // "All apps" always comes first, so there is at least one chip even when there are no
        // categories.
        listOf(ALL_APPS) + categories
    }
    val keyboard = LocalSoftwareKeyboardController.current
    val edge = if (landscape) 40.dp else 32.dp

    // The bottom padding keeps results clear of the dock when reserveDock is set. imePadding
    // shrinks the column while the keyboard is open, which also shrinks the height passed to fit.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .imePadding()
            .padding(start = edge, top = 28.dp, end = edge, bottom = if (reserveDock) 64.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Header row: a field that grows and a close button.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(
                query = query,
                accent = accent,
                onQuery = onQuery,
                onDone = {
                    keyboard?.hide()
                },
                modifier = Modifier.weight(1f),
            )
            // A pill that calls onClose.
            Row(
                modifier = Modifier
                    .height(64.dp)
                    .selectable(
                        shape = RoundedCornerShape(32.dp),
                        rest = Palette.text,
                        active = Palette.soft,
                        ring = accent,
                        onClick = onClose,
                    )
                    .padding(horizontal = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Glyph(Glyph.Close, Palette.ground, 18.dp)
                Label("Close", 17, Palette.ground, weight = FontWeight.SemiBold)
            }
        }

        // Category chips put their name in the query; the chosen one clears it.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            chips.forEach { group ->
                val active = if (group == ALL_APPS) query.isBlank() else group.equals(query.trim(), ignoreCase = true)
                // Tapping a lit chip or "All apps" clears the query. Tapping any other chip
                // replaces the query with its name.
                Chip(
                    label = group,
                    active = active,
                    accent = accent,
                    onClick = {
                        onQuery(if (group == ALL_APPS || active) "" else group)
                        keyboard?.hide()
                    },
                )
            }
        }

        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // maxHeight is read in dp, the same unit as the constants fit works in.
            val perRow = if (landscape) 4 else 2
            // Matches on this screen get rows first; the others get the
            // height that is left.
            val inHere = results.filter { it.onScreen }
            val elsewhere = results.filterNot { it.onScreen }
            // For example, with here=3, more=10, 2 columns and 400dp, fit returns 3 to 2, as
            // traced in fit.
            val (showHere, showElsewhere) = fit(inHere.size, elsewhere.size, perRow, maxHeight.value)
            val shown = inHere.take(showHere) + elsewhere.take(showElsewhere)

            // Report the apps actually shown.
            LaunchedEffect(shown) { onShown(shown.map { it.app }) }

            Column(verticalArrangement = Arrangement.spacedBy(GROUP_GAP.dp)) {
                if (results.isEmpty()) {
                    Label("No apps match \u201c" + query.trim() + "\u201d", 17, Palette.muted)
                } else {
                    // A group that gets no whole row is left out entirely, heading included, even
                    // when it has matches.
                    if (showHere > 0) {
                        // Passes the full match count next to the cut list, so the heading can say
                        // how many are hidden.
                        ResultGroup("On this screen", inHere.size, inHere.take(showHere), perRow, accent, keyboard, onOpen)
                    }
                    if (showElsewhere > 0) {
                        ResultGroup("More apps", elsewhere.size, elsewhere.take(showElsewhere), perRow, accent, keyboard, onOpen)
                    }
                }
            }
        }

        Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.CenterStart) {
            // One line with no wrap, so this box keeps a fixed 60dp.
            Label(
                text = if (catalogBacked) "Every app here is free to use, needs no account and suits all ages." else "Showing the apps on this screen.",
                size = 14,
                color = Palette.muted,
                maxLines = 1,
            )
        }
    }
}

/** How many of each group fit, in whole rows of the column count. */
fun fit(here: Int, more: Int, columns: Int, height: Float): Pair<Int, Int> {
    // Ceiling division gives the rows the matches need. For here=3 with 2 columns that is 2 rows,
    // capped by what the whole height holds.
    val hereRows = minOf(rowsIn(height), (here + columns - 1) / columns)
    // The second group gets only what the first one left, minus the gap between groups when the
    // first is drawn. With height 400, hereRows=2 and used=208, that leaves 400-208-22=170 for a
    // single row.
    val moreRows = minOf(rowsIn(height - used(hereRows) - if (hereRows > 0) GROUP_GAP else 0f), (more + columns - 1) / columns)
    // Rows are turned back into item counts, capped by the real totals. Here that is min(3,4)=3
    // and min(10,2)=2.
    return minOf(here, hereRows * columns) to minOf(more, moreRows * columns)
}

private fun rowsIn(height: Float): Int {
    // Below one heading plus one tile nothing fits. This also covers zero or negative space left
    // by fit.
    if (height < GROUP_LABEL + TILE) return 0
    val row = TILE + TILE_GAP
    // Adding one TILE_GAP back counts the last row, which has no gap after it. For 400:
    // (400-28+12)/96 = 4, since 4 tiles, 3 gaps and the heading make exactly 400.
    return ((height - GROUP_LABEL + TILE_GAP) / row).toInt()
}

private fun used(rows: Int): Float {
    if (rows == 0) return 0f
    // Heading plus tiles plus the gaps between them. For 2 rows that is 168+28+12=208.
    return rows * TILE + GROUP_LABEL + (rows - 1) * TILE_GAP
}

@Composable
private fun SearchField(
    query: String,
    accent: Color,
    onQuery: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    // Shares focus state with BasicTextField, so the border can react to focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(32.dp)

    Row(
        modifier = modifier
            .height(64.dp)
            .background(Palette.field, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) accent else Palette.fieldEdge, shape)
            .padding(start = 24.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(Glyph.Search, Palette.text, 26.dp)

        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is drawn under the text field in the same Box, and only while the query is
            // empty.
            if (query.isEmpty()) {
                Label("Type an app or a topic", size = 22, color = Palette.muted, maxLines = 1)
            }
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.text, fontSize = 22.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onDone() }),
                cursorBrush = SolidColor(accent),
                interactionSource = interaction,
            )
        }

        // The clear button and the Spacer are the same size, so the text area keeps its width
        // whether or not there is text.
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .selectable(
                        shape = RoundedCornerShape(20.dp),
                        rest = Palette.clear,
                        active = Palette.hover,
                        ring = accent,
                        onClick = { onQuery("") },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Glyph(Glyph.Close, Palette.text, 16.dp)
            }
        } else {
            Spacer(Modifier.size(40.dp))
        }
    }
}

@Composable
private fun Chip(label: String, active: Boolean, accent: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier = Modifier
            .height(44.dp)
            .then(if (!active) Modifier.border(1.dp, Palette.fieldEdge, shape) else Modifier)
            .selectable(
                shape = shape,
                rest = if (active) accent else Palette.field,
                active = if (active) accent else Palette.hover,
                ring = accent,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            label,
            15,
            if (active) Palette.ground else Palette.text,
            maxLines = 1,
            weight = if (active) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

@Composable
private fun ResultGroup(
    title: String,
    available: Int,
    shown: List<Findable>,
    perRow: Int,
    accent: Color,
    keyboard: SoftwareKeyboardController?,
    onOpen: (AppEntry) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TILE_GAP.dp)) {
        // The fixed 16dp height, plus the column's TILE_GAP spacing, matches the GROUP_LABEL that
        // fit reserves.
        Row(
            modifier = Modifier.height(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Say how much there is when not all of it fits.
            val heading = if (shown.size < available) {
                "$title · ${shown.size} of $available, type more to narrow"
            } else {
                title
            }.uppercase()
            Label(heading, 13, Palette.muted, weight = FontWeight.SemiBold, maxLines = 1, tracking = 0.09f)
            // A thin line fills the rest of the heading row.
            Box(Modifier.weight(1f).height(1.dp).background(Palette.rule))
        }

        // Each row holds up to perRow tiles, matching the columns fit counted.
        shown.chunked(perRow).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { findable ->
                    ResultTile(findable.app, accent, Modifier.weight(1f)) {
                        // Hides the keyboard before opening the app.
                        keyboard?.hide()
                        onOpen(it)
                    }
                }
                // Pads a short last row with empty weights, so its tiles keep the same width as
                // full rows.
                repeat(perRow - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun ResultTile(entry: AppEntry, accent: Color, modifier: Modifier, onOpen: (AppEntry) -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Its height is TILE, which fit assumes for every row.
    Row(
        modifier = modifier
            .height(TILE.dp)
            .border(1.dp, Palette.rule, shape)
            .selectable(
                shape = shape,
                rest = Palette.field,
                active = Palette.hover,
                ring = accent,
                onClick = { onOpen(entry) },
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(entry, 52.dp)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Label(entry.name, 17, Palette.text, maxLines = 1, weight = FontWeight.SemiBold)
            // The tagline line is left out when empty, and the name stays centred beside the icon.
            if (entry.tagline.isNotEmpty()) {
                Label(entry.tagline, 14, Palette.muted, maxLines = 1)
            }
        }
    }
}
