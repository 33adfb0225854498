package com.sollelor.launcher

import kotlin.math.ceil
import kotlin.math.min

/** Row heights with a tagline (the least) and with the name only. */
const val MIN_ROW_WITH_TAGLINE = 56f
const val NAME_ONLY_ROW = 48f

/** Splits the non-empty sections into as few bands as maxPerBand allows, spreads them
 *  evenly, and picks the row height that fits all bands into height. */
fun planColumns(
  sectionSizes: List<Int>,
  height: Float,
  maxPerBand: Int,
  style: ColumnStyle,
): ColumnPlan {
  require(maxPerBand > 0)
  val sections = sectionSizes.filter { it > 0 }
  if (sections.isEmpty()) return ColumnPlan(1, style.maxRow, true)
  val bands = ceil(sections.size / maxPerBand.toFloat()).toInt()
  // Evens the bands: 5 sections with maxPerBand 4 give 2 bands, target 3, so chunks of 3 and 2,
  // not 4 and 1.
  val target = ceil(sections.size / bands.toFloat()).toInt()
  // Each band is as deep as its deepest section.
  val deepest = sections.chunked(target).map { it.max() }
  val overhead = deepest.sumOf {
    (style.overhead + (it - 1) * style.rowGap).toDouble()
  }.toFloat() + (bands - 1) * style.bandGap
  // Height 600, overhead 100 and deepest rows summing to 8 give 62.5 per row.
  val maxRow = min(style.maxRow, (height - overhead) / deepest.sum())
  return if (maxRow >= MIN_ROW_WITH_TAGLINE) ColumnPlan(target, maxRow, true)
  else // Too short for rows with taglines: name-only rows, and the plan does not fit.
    ColumnPlan(target, NAME_ONLY_ROW, false)
}
