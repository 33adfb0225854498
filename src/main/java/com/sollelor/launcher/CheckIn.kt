package com.sollelor.launcher

/** Splits the code into groups of four characters joined by dashes. */
fun spacedCode(code: String) = code.chunked(4).joinToString("-")

/** The sign-out delay used when the check-in reply gives none. */
const val DEFAULT_SIGN_OUT_SECONDS = 120
