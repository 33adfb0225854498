package com.sollelor.launcher

/** How a column of rows should be laid out to fill the height it is given. */
data class ColumnPlan(val perBand: Int, val rowHeight: Float, val tagline: Boolean)
