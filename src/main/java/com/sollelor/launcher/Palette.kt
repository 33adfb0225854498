/*
 * Holds the launcher interface's fixed dark colours in one object; every value is opaque ARGB,
 * from the near-black ground through panel and line shades to light text, plus an amber warning.
 */
package com.sollelor.launcher

import androidx.compose.ui.graphics.Color

/** The colours of the launcher's interface. */
object Palette {
    val ground = Color(0xFF0D1117)
    val panel = Color(0xFF16202E)
    val panelActive = Color(0xFF1D2A3C)
    val bar = Color(0xFF121923)
    val line = Color(0xFF3A4656)
    val text = Color(0xFFF2F5F9)
    val soft = Color(0xFFB7C0CC)
    val muted = Color(0xFF9AA4B2)
    val warn = Color(0xFFFBBF24)
    val column = Color(0xFF121A24)
    val columnEdge = Color(0xFF1C2634)
    val field = Color(0xFF141C27)
    val fieldEdge = Color(0xFF2A3646)
    val rule = Color(0xFF1F2A38)
    val hover = Color(0xFF1E2A3B)
    val clear = Color(0xFF233044)
}
