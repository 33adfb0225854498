package com.sollelor.launcher

// Retry delay, in milliseconds.
private const val RETRY_MS = 60_000L
