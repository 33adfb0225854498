package com.sollelor.launcher

import org.json.JSONObject

/** What you're looking at ([screenName]) and what's on it ([siteName], [featured], [sections]). */
data class Layout(
    val siteName: String,
    val screenName: String,
    val accent: Int,
    val idleSeconds: Int,
    val featured: Featured?,
    val sections: List<Section>,
    /** Where search goes; defaults to [SearchScope.Catalog]. */
    val search: SearchScope = SearchScope.Catalog,
) {
    /** The app's own idle timeout, or the layout's when the app sets none. */
    fun idleSecondsFor(app: AppEntry) = app.idleSeconds ?: idleSeconds

    /** Every app on the wall: the featured one first, then each section's in order. */
    val apps get() = listOfNotNull(featured?.app) + sections.flatMap { it.apps }

    companion object {
        fun parse(json: String): Layout {
            val root = JSONObject(json)
            val sections = root.getJSONArray("sections")

            return Layout(
                siteName = root.getString("siteName"),
                screenName = root.optString("screenName"),
                accent = parseColor(root.optString("accent", "")),
                idleSeconds = root.optInt("idleSeconds", 120),
                featured = root.optJSONObject("featured")?.let {
                    Featured(it.getString("headline"), it.optString("body"), app(it.getJSONObject("app")))
                },
                sections = List(sections.length()) { i ->
                    sections.getJSONObject(i).let { s ->
                        val apps = s.getJSONArray("apps")
                        Section(s.getString("title"), List(apps.length()) { app(apps.getJSONObject(it)) })
                    }
                },
                search = SearchScope.parse(root.optString("search")),
            )
        }

        private fun app(o: JSONObject) = o.getString("name").let { name ->
            AppEntry(
                name = name,
                tagline = o.optString("tagline"),
                url = o.getString("url"),
                letter = o.optString("letter", name.take(1)),
                color = parseColor(o.optString("color", "")),
                idleSeconds = if (o.has("idleSeconds")) o.getInt("idleSeconds") else null,
                icon = o.optString("icon").ifEmpty { null },
                mobile = o.optBoolean("mobile", false),
            )
        }
    }
}

/** "#RRGGBB" or "#AARRGGBB" to an Android colour; six digits are made opaque. Fails loudly rather than guessing. */
fun parseColor(hex: String): Int {
    val h = hex.removePrefix("#")
    require(hex.startsWith("#") && (h.length == 6 || h.length == 8)) { "Not a colour: $hex" }
    val v = h.toLong(16)
    val argb = if (h.length == 6) v or 0xFF000000L else v
    return argb.toInt()
}
