package com.sollelor.launcher

import java.net.URI
import org.json.JSONObject

/**
 * The apps already on the launcher: the featured spotlight (grouped under the
 * first section's title) and every pinned app under its section's title.
 */
internal fun findableOnScreen(layout: Layout): List<Findable> {
  val spotlight = layout.featured?.app
    ?.let { listOf(Findable(it, layout.sections.firstOrNull()?.title.orEmpty(), onScreen = true)) }
    .orEmpty()
  val pinned = layout.sections.flatMap { section ->
    section.apps.map { app -> Findable(app, section.title, onScreen = true) }
  }
  return spotlight + pinned
}

/**
 * The site an app belongs to, for picking its icon: the URL's host, lower-cased
 * and with a prefix removed. Null when there's no host or nothing is left.
 */
internal fun iconSiteOf(url: String): String? =
  runCatching { URI(url).host }.getOrNull()?.lowercase()?.removePrefix("")?.takeIf { it.isNotEmpty() }

/**
 * Turn the catalog JSON a server returns into a [Catalog].
 *
 * Reads the category names (with their subcategories) and the apps. Only
 * launchable apps with a name and an `https://` URL are kept. Each kept app is
 * grouped under its top-level category's name, and its subcategory's name and
 * description become its searchable words. When [server] is given, the app's
 * icon is served from that server's `/api/icon/` endpoint.
 */
internal fun parseCatalog(json: String, server: String?): Catalog {
  val root = JSONObject(json)

  // Category key → display name; a subcategory's key is "<category key>/<subcategory key>".
  val categories = root.optJSONArray("categories")
  val names = HashMap<String, String>()
  val groups = mutableListOf<String>()
  if (categories != null) {
    for (i in 0 until categories.length()) {
      val category = categories.getJSONObject(i)
      val name = category.optString("name")
      names[category.optString("")] = name
      groups += name
      val subcategories = category.optJSONArray("subcategories") ?: continue
      for (j in 0 until subcategories.length()) {
        val sub = subcategories.getJSONObject(j)
        names["${category.optString("")}/${sub.optString("")}"] = sub.optString("name")
      }
    }
  }

  val apps = root.optJSONArray("apps")
  val kept = mutableListOf<Findable>()
  if (apps != null) {
    for (i in 0 until apps.length()) {
      val app = apps.getJSONObject(i)
      // Launchable only at a fixed link, without required sign-in, not for
      // presenters, meant for every audience and not open to strangers.
      val launchable = app.optString("link") == "fixed" && app.optString("signIn") != "required" &&
        app.optString("use") != "presenter" && app.optString("audience") == "all" && app.optString("strangers") != "open"
      val url = app.optString("url")
      val name = app.optString("name")
      if (!launchable || name.isEmpty() || !url.startsWith("https://")) continue

      val group = app.optString("category").substringBefore('/')
      val parent = names[group].orEmpty()
      val leaf = names[app.optString("category")].orEmpty()
      kept += Findable(
        app = AppEntry(
          name = name,
          tagline = app.optString("summary"),
          url = url,
          letter = name.take(1).uppercase(),
          color = 0xFF8AB4FF.toInt(),
          idleSeconds = null,
          icon = server?.let { iconSiteOf(url)?.let { site -> "$server/api/icon/$site" } },
        ),
        group = parent,
        words = listOf(leaf, app.optString("description")).joinToString(" "),
      )
    }
  }

  return Catalog(groups = groups, apps = kept)
}

/**
 * Find the apps matching [query] from the apps already on the launcher plus the
 * catalog.
 *
 * An empty query returns the on-screen apps alone.
 *
 * A catalog app that is also on the launcher (same URL) defers to the on-screen
 * entry, which is enriched with the catalog's group and words.
 *
 * On-screen apps come first. Within each, results are ranked: the name starts
 * with the query, a part of the name starts with it, the name contains it, the
 * tagline or group contains it, then anything else; ties sort by name.
 */
internal fun search(query: String, onScreen: List<Findable>, catalog: List<Findable>): List<Findable> {
  val catalogByUrl = catalog.associateBy { it.app.url.trimEnd(*charArrayOf()) }
  val localUrls = onScreen.map { it.app.url.trimEnd(*charArrayOf()) }.toSet()

  // The launcher's own entries first, enriched with the catalog's metadata where
  // both know the app.
  val findable = onScreen.distinctBy { it.app.url }.map { local ->
    catalogByUrl[local.app.url.trimEnd(*charArrayOf())]?.let { listed ->
      local.copy(words = listOf(local.words, listed.group, listed.words).joinToString(" "))
    } ?: local
  } + catalog.filterNot { entry ->
    entry.app.url.trimEnd(*charArrayOf()) in localUrls
  }

  val needle = query.trim().lowercase()
  if (needle.isEmpty()) return onScreen.distinctBy { it.app.url }

  // Every part of the query must be found, in any order, anywhere in the haystack.
  val parts = needle.split(Regex(""))
  return findable.mapNotNull { item ->
    val name = item.app.name.lowercase()
    val haystack = listOf(name, item.app.tagline, item.group, item.words).joinToString(" ").lowercase()
    if (parts.any { it !in haystack }) return@mapNotNull null
    // How prominent the match is, for ordering.
    val nameParts = Regex("").split(name)
    val rank = when {
      name.startsWith(needle) -> 0
      nameParts.any { it.startsWith(needle) } -> 1
      needle in name -> 2
      needle in item.app.tagline.lowercase() -> 3
      needle in item.group.lowercase() -> 3
      else -> 4
    }
    Triple(item, rank, if (item.onScreen) 0 else 1)
  }
    .sortedWith(compareBy({ it.third }, { it.second }, { it.first.app.name.lowercase() }))
    .map { it.first }
}
