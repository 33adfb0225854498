/*
 * Defines the two values, Left and Right, for a side of the dock.
 */
package com.sollelor.launcher

enum class DockSide { Left, Right }
