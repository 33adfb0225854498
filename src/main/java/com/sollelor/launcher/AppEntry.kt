package com.sollelor.launcher

/** One app from the catalog's "apps" array. An omitted `icon` is null. */
data class AppEntry(
    val name: String,
    val tagline: String,
    val url: String,
    val letter: String,
    val color: Int,
    val idleSeconds: Int?,
    val icon: String? = null, // a picture address, or null for the letter tile
    val mobile: Boolean = false,
)
