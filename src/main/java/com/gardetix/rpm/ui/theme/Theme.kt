/*
 * RpmColors is one fixed dark palette. RpmTheme maps part of it onto a Material 3 dark color
 * scheme, so Material components and typography pick up these colors. Screens also read RpmColors
 * directly for the colors the scheme does not carry.
 */
package com.gardetix.rpm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Cores do app (tema escuro). `brand` é um degradê; o resto são cores sólidas. */
object RpmColors {
    val bg = Color(0xFF0B0A0C)
    val bgElev = Color(0xFF17151A)
    val text = Color(0xFFF2F0F5)
    val muted = Color(0xFFA29DAB)
    val gold = Color(0xFFF5C542)
    val onGold = Color(0xFF1A1405)
    /**
     * The gradient ends in gold, so branded surfaces blend into the primary color.
     */
    val brand: Brush = Brush.linearGradient(listOf(Color(0xFFFFD66B), gold))
    val online = Color(0xFF3BA55D)
    val idle = Color(0xFFFAA81A)
    val danger = Color(0xFFED4245)
    val glassStrong = Color(0x33FFFFFF)
    val glass = Color(0x14FFFFFF)
    val outline = Color(0x40FFFFFF)
}

@Composable
fun RpmTheme(content: @Composable () -> Unit) {
    // Roles not set here keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = RpmColors.gold,
            onPrimary = RpmColors.onGold,
            background = RpmColors.bg,
            onBackground = RpmColors.text,
            surface = RpmColors.bgElev,
            onSurface = RpmColors.text,
            onSurfaceVariant = RpmColors.muted,
            error = RpmColors.danger,
            outline = RpmColors.outline,
        ),
        content = content,
    )
}
