package com.sollelor.launcher

/** An app together with the group and words a search can match against. */
data class Findable(
    val app: AppEntry,
    val group: String,
    val words: String = "",
    val onScreen: Boolean = false,
)
