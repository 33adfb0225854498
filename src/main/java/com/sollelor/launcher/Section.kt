package com.sollelor.launcher

/**
 * A titled group of apps on the launcher.
 */
data class Section(
  val title: String,
  val apps: List<AppEntry>,
)
