package com.sollelor.launcher

/**
 * What the search lens is searching.
 */
enum class SearchScope {
  /** The catalog. */
  Catalog,

  /** The solution scope. */
  Solution,

  /** Search is off. */
  Off;

  companion object {
    /**
     * Map a declared scope value to a scope (case-insensitive):
     *
     * - `solution`:     [Solution]
     * - `off`:          [Off]
     * - anything else:  [Catalog]
     */
    fun parse(value: String): SearchScope = when (value.lowercase()) {
      "solution" -> Solution
      "off" -> Off
      else -> Catalog
    }
  }
}
