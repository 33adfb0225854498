package com.sollelor.launcher

/** The glyphs this launcher draws itself. */
enum class Glyph { Logo, Search, SignOut, Back, Close, Hide, Show, Keyboard }
