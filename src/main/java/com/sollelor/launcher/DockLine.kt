package com.sollelor.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A thin vertical hairline used as a divider in the dock. */
@Composable
fun DockLine() {
    // The Box has no content, so its fixed 1dp by 28dp background alone draws the line.
    Box(Modifier.width(1.dp).height(28.dp).background(Palette.line))
}
