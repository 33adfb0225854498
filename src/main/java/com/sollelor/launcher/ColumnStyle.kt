package com.sollelor.launcher

/** Spacing measures used when working out the room in a column. */
data class ColumnStyle(val overhead: Float, val rowGap: Float, val bandGap: Float, val maxRow: Float)
