@file:JvmName("IconStoreKt")

package com.sollelor.launcher

import java.net.URL
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Smallest icon width in px worth showing. */
private const val MIN_ICON_PX = 32

/** Download cap per icon, in bytes. */
private const val MAX_ICON_BYTES = 1_000_000

/** Download cap per page, in bytes. */
private const val MAX_PAGE_BYTES = 400_000

/**
 * The tag ends at the first '>', even one inside a quoted value.
 */
private val LINK_TAG = Regex("""<link\b[^>]*>""", RegexOption.IGNORE_CASE)

/**
 * The first group that is non-empty is either the double-quoted, single-quoted or bare value. An
 * empty value gives null, and only the first occurrence counts.
 */
private fun attribute(tag: String, name: String): String? =
    Regex("""\b$name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)
        .find(tag)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }

/**
 * Absolute icon URLs from `<link rel="…icon…">` tags, largest declared size
 * first, ending with the implicit `/favicon.ico`.
 */
fun parseIconLinks(html: String, base: URL): List<String> = LINK_TAG.findAll(html)
    .mapNotNull { match ->
        val tag = match.value
        val rel = attribute(tag, "rel")?.lowercase() ?: return@mapNotNull null
        // This is a substring test, so "shortcut icon" and "apple-touch-icon-precomposed" both
        // pass.
        if ("icon" !in rel || "mask-icon" in rel) return@mapNotNull null // mask = silhouette, never the logo
        val href = attribute(tag, "href")?.replace("&amp;", "&") ?: return@mapNotNull null
        // SVG icons are skipped, by file name or by declared type.
        val isSvg = href.substringBefore('?').endsWith(".svg", ignoreCase = true) ||
            attribute(tag, "type")?.contains("svg", ignoreCase = true) == true
        if (isSvg) return@mapNotNull null
        // Only the first number counts, so "192x192" gives 192 and "16x16 32x32" gives 16. "any"
        // has no digits and falls back to the default.
        val sizes = attribute(tag, "sizes")
        // No size specification: assume small favicon (32), Apple Touch icon large (180).
        val px = sizes?.let { Regex("""\d+""").find(it)?.value?.toIntOrNull() }
            ?: if ("apple-touch-icon" in rel) 180 else 32
        // An href that cannot be resolved is dropped. Equal sizes keep document order.
        px to (runCatching { URL(base, href).toString() }.getOrNull() ?: return@mapNotNull null)
    }
    .sortedByDescending { it.first }
    .map { it.second }
    .toList()
    .let { (it + URL(base, "/favicon.ico").toString()).distinct() }
