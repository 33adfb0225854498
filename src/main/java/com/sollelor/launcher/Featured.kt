package com.sollelor.launcher

/** A headline and body text shown for an app. */
data class Featured(val headline: String, val body: String, val app: AppEntry)
