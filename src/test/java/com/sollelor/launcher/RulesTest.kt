/*
 * Plain JUnit checks, with no screen, of the launcher's pure rules: colours and layouts, check-in
 * replies, column and search fitting, sites and user agent, icon links, keyboard sealing, and
 * catalog search. The layout and catalog files are read by relative path, so these tests run from
 * the project root.
 */
package com.sollelor.launcher

import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without a screen. */
class RulesTest {
    private val bundled = Layout.parse(File("src/main/assets/layout.json").readText())
    private val catalog = parseCatalog(File("stubs/fleet/catalog.json").readText(), "https://fleet.test")

    @Test fun layoutColours() {
        assertEquals(0xFF102030.toInt(), parseColor("#102030"))
        assertEquals(0x80102030.toInt(), parseColor("#80102030"))
        // A colour needs its leading #. Six hex digits get full alpha, and eight put alpha first.
        assertThrows(IllegalArgumentException::class.java) { parseColor("102030") }
        val noColour = """{"siteName":"S","accent":"#000000","sections":[{"title":"T","apps":[{"name":"A","url":"https://a"}]}]}"""
        assertThrows(IllegalArgumentException::class.java) { Layout.parse(noColour) }
        assertEquals(300, bundled.idleSecondsFor(bundled.sections[0].apps[1]))
        assertEquals(120, bundled.idleSecondsFor(bundled.sections[0].apps[0]))
    }

    @Test fun checkInReplyDefaultsAndClamps() {
        // An empty object parses to defaults, among them a 120-second sign-out delay.
        assertEquals(CheckInReply(false, null, 60, "", null, 120), CheckInReply.parse("{}"))
        val r = CheckInReply.parse("""{"claimed":true,"code":"AB","checkinSeconds":5,"signOutSeconds":9999,"layout":{"a":1}}""")
        // Check-in seconds are raised to at least 15, and a sign-out delay of 9999 is lowered to
        // 3600. The line below shows check-in seconds also capped at 3600.
        assertEquals(listOf(15, 3600), listOf(r.seconds, r.signOutSeconds))
        assertEquals("""{"a":1}""", r.layoutJson)
        assertEquals(3600, CheckInReply.parse("""{"checkinSeconds":99999}""").seconds)
        assertEquals("ABCD-EFGH", spacedCode("ABCDEFGH"))
    }

    @Test fun columnPlans() {
        val style = ColumnStyle(78f, 6f, 16f, 72f)
        // five sections, four to a band: two even bands of three and two
        val plan = planColumns(listOf(3, 2, 4, 1, 2, 0), 600f, 4, style)
        assertEquals(3, plan.perBand)
        // At 600 of height the expected row height is (600 − 196) / 6 ≈ 67.33, within float
        // tolerance.
        assertEquals((600f - 196f) / 6f, plan.rowHeight, 0.01f)
        // At 400 of height the rows fall back to NAME_ONLY_ROW.
        assertEquals(ColumnPlan(3, NAME_ONLY_ROW, false), planColumns(listOf(3, 2, 4, 1, 2), 400f, 4, style))
        // A single empty section gives one per band and a row height of 72, the style's last
        // value.
        assertEquals(ColumnPlan(1, 72f, true), planColumns(listOf(0), 400f, 4, style))
    }

    @Test fun searchFitsWholeRows() {
        assertEquals(5 to 4, fit(5, 10, 2, 600f))
        assertEquals(0 to 0, fit(3, 3, 4, 100f))
        assertEquals(0 to 16, fit(0, 20, 4, 400f))
    }

    @Test fun sitesAndIdentity() {
        // siteOf reduces M.Example.com. to example.com and leaves an IP address whole.
        assertEquals("example.com", siteOf("M.Example.com."))
        assertEquals("10.1.2.3", siteOf("10.1.2.3"))
        assertTrue(isSignInHost("Accounts.Google.com"))
        assertEquals(false, isSignInHost("google.com"))
        val agent = desktopUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/131.0.1 Mobile", "0.1.0")
        // The desktop agent keeps the device's Chrome version followed by a space, takes X11 Linux
        // x86_64 as its platform, and ends with SolleLor/ and the app version. With no Chrome
        // token the version is left empty.
        assertTrue(agent, agent.contains("X11; Linux x86_64") && agent.contains("Chrome/131.0.1 ") && agent.endsWith("SolleLor/0.1.0"))
        assertTrue(desktopUserAgent("none", "1").contains("Chrome/ "))
    }

    @Test fun iconLinks() {
        val html = """<link rel="icon" href="/a.png" sizes="16x16"><link rel='apple-touch-icon' href=b.png>
            <link rel="mask-icon" href="m.png"><link rel="icon" href="s.svg?v=1"><link rel="icon" type="image/svg+xml" href="t">
            <link rel="stylesheet" href="x.css"><link rel="shortcut icon" href="c.png?a=1&amp;b=2" sizes="64x64 16x16">"""
        // The order is the apple-touch-icon, the 64 px shortcut icon, the 16 px icon, then
        // /favicon.ico. The mask-icon, SVG icons and stylesheet are left out. Hrefs resolve
        // against the page URL, and &amp; is decoded.
        assertEquals(
            listOf("https://h.test/d/b.png", "https://h.test/d/c.png?a=1&b=2", "https://h.test/a.png", "https://h.test/favicon.ico"),
            parseIconLinks(html, URL("https://h.test/d/page")),
        )
    }

    @Test fun keyboardSeal() {
        val key = KeyboardSeal.newKey()
        val sealed = KeyboardSeal.seal(key, "b1", JSONObject().put("code", "42"))
        assertEquals("42", KeyboardSeal.open(key, "b1", sealed)?.getString("code"))
        // Opening gives null for another board id, for another key, or for a short malformed
        // string.
        assertNull(KeyboardSeal.open(key, "b2", sealed))
        assertNull(KeyboardSeal.open(KeyboardSeal.newKey(), "b1", sealed))
        assertNull(KeyboardSeal.open(key, "b1", "c2hvcnQ"))
    }

    @Test fun catalogKeepsOnlyOpenFixedApps() {
        assertEquals(listOf("Catalogue", "World Press", "Poetry Shelf", "Star Atlas", "Word Garden", "Sheets"), catalog.apps.map { it.app.name })
        assertEquals(listOf("Reading", "Learning", "Tools"), catalog.groups)
        val atlas = catalog.apps[3]
        assertEquals("Learning", atlas.group)
        assertTrue(atlas.words.contains("Science"))
        // Icon URLs join the given base's /api/icon/ path to the app's host. With a null base
        // there is no icon.
        assertEquals("https://fleet.test/api/icon/stars.example.com", atlas.app.icon)
        assertNull(parseCatalog(File("stubs/fleet/catalog.json").readText(), null).apps[0].app.icon)
    }

    @Test fun searchRanksOnScreenFirst() {
        val onScreen = findableOnScreen(bundled)
        // A blank query returns each on-screen URL once, in on-screen order.
        assertEquals(onScreen.distinctBy { it.app.url }, search(" ", onScreen, catalog.apps))
        val found = search("cat", onScreen, catalog.apps)
        assertEquals("Catalogue", found.first().app.name)
        assertEquals(1, found.count { it.app.name == "Catalogue" })
        // On-screen results come before catalog ones, and Catalogue, found in both, appears once.
        assertEquals(found.sortedBy { !it.onScreen }, found)
        assertTrue(found.any { !it.onScreen })
        // a catalog app on screen takes the catalog's group and words
        assertTrue(search("sy", onScreen, catalog.apps).any { it.app.name == "Catalogue" && it.onScreen })
        // Without the catalog, the on-screen Catalogue no longer matches sy, so that match came
        // from catalog words.
        assertTrue(search("sy", onScreen, emptyList()).none { it.app.name == "Catalogue" })
        assertEquals(emptyList<Findable>(), search("qqxz", onScreen, catalog.apps))
    }
}
