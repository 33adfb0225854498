package com.sollelor.launcher

import androidx.compose.ui.unit.Dp

/** How a column of apps is laid out: its style, band size, padding and sizes. */
internal class ColumnLook(
    val style: ColumnStyle,
    val maxPerBand: Int,
    val padTop: Dp,
    val padSide: Dp,
    val padBottom: Dp,
    val titleSize: Int,
    val barWidth: Dp,
    val icon: Float,
)
