package ru.galvalia.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One dark palette for the whole app; Theme.kt maps these into the Material color scheme, so a
 * change here shows up in both places.
 */
object AppColors {
    val bg = Color(0xFF0F1117)
    val surface = Color(0xFF151924)
    val surfaceAlt = Color(0xFF171D2B)
    val card = Color(0xFF0F1421)
    val cardAlt = Color(0xFF131927)
    val border = Color(0xFF2A3448)
    val borderSoft = Color(0xFF242B3A)
    val borderStrong = Color(0xFF30394D)
    val accent = Color(0xFF7FC1FF)
    val accentOnText = Color(0xFF06111F) // text on accent bg
    val accentBgSoft = Color(0xFF1B2740)
    val gold = Color(0xFFFFD28A)
    val textPrimary = Color(0xFFF2F5FF)
    val textSecondary = Color(0xFF8F9BB3)
    val textMuted = Color(0xFF667085)
    val success = Color(0xFF91F0B9)
    val error = Color(0xFFFF6B6B)

    // The same colours under the capitalised names the settings screen uses (own JVM
    // getter names: getSurface() etc. are taken by the lower-case ones).
    @get:JvmName("getSurfaceAlias") val Surface get() = surface
    @get:JvmName("getBorderAlias") val Border get() = border
    @get:JvmName("getAccentAlias") val Accent get() = accent
    @get:JvmName("getAccentOnTextAlias") val AccentOnText get() = accentOnText
    @get:JvmName("getTextPrimaryAlias") val TextPrimary get() = textPrimary
    @get:JvmName("getTextSecondaryAlias") val TextSecondary get() = textSecondary
    @get:JvmName("getTextMutedAlias") val TextMuted get() = textMuted
}
