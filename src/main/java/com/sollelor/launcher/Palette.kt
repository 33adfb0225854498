package com.sollelor.launcher

import androidx.compose.ui.graphics.Color

/** The colours of the launcher's interface. */
object Palette {
    val Ground = Color(0xFF0D1117)
    val Panel = Color(0xFF16202E)
    val PanelActive = Color(0xFF1D2A3C)
    val Bar = Color(0xFF121923)
    val Line = Color(0xFF3A4656)
    val Text = Color(0xFFF2F5F9)
    val Soft = Color(0xFFB7C0CC)
    val Muted = Color(0xFF9AA4B2)
    val Warn = Color(0xFFFBBF24)
    val Column = Color(0xFF121A24)
    val ColumnEdge = Color(0xFF1C2634)
    val Field = Color(0xFF141C27)
    val FieldEdge = Color(0xFF2A3646)
    val Rule = Color(0xFF1F2A38)
    val Hover = Color(0xFF1E2A3B)
    val Clear = Color(0xFF233044)
}
