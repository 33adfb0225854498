/*
 * Shows a full-screen overlay with a centered card that asks whether the user is still there,
 * shows the remaining seconds and offers two buttons. The caller owns the countdown. This
 * composable only displays seconds and never changes it or ends the session itself. Each button
 * simply runs the onKeep or onEnd callback it is given.
 */
package com.sollelor.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// End-of-session confirmation: the user can keep going or end the session now.

@Composable
fun StillThere(seconds: Int, accent: Color, onKeep: () -> Unit, onEnd: () -> Unit) {
    // The outer Box covers the whole screen behind the card and centers the card both ways.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB30D1117)),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 560dp on wide screens but still lets it shrink on narrow ones.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(Palette.panel, RoundedCornerShape(24.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Label("Still there?", size = 30, color = Palette.text, weight = FontWeight.Bold)
            // Only exactly 1 drops the plural s, so 1 gives "1 second" while 0 and 5 give "0
            // seconds" and "5 seconds".
            Label(
                "Your session ends in $seconds second${if (seconds == 1) "" else "s"}. " +
                    "Everything you signed in to on this screen will be signed out.",
                size = 17, color = Palette.soft, lineHeight = 1.45f,
            )
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both buttons use the same height, shape and padding so they line up in the Row.
                // Only their colors and callbacks differ.
                Box(
                    modifier = Modifier
                        .height(52.dp)
                        .selectable(RoundedCornerShape(14.dp), accent, Palette.text, Palette.text, onKeep)
                        .padding(horizontal = 22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label("Keep going", size = 17, color = Palette.ground, weight = FontWeight.SemiBold)
                }
                Box(
                    modifier = Modifier
                        .height(52.dp)
                        .selectable(RoundedCornerShape(14.dp), Palette.ground, Palette.panelActive, accent, onEnd)
                        .padding(horizontal = 22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label("End session now", size = 17, color = Palette.text, weight = FontWeight.SemiBold)
                }
            }
        }
    }
}
