package com.sollelor.launcher

/** The catalog from the server: its group names and its apps. */
data class Catalog(val groups: List<String>, val apps: List<Findable>)
