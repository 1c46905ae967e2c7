/*
 * Builds a fixed dark Material 3 colour scheme from AppColors and applies it through
 * GalvaliaTheme. rarityColors matches rarity keys exactly and case-sensitively, so "Legendary" or
 * any unknown key gets AppColors.borderStrong and AppColors.card.
 */
package ru.galvalia.companion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles come from AppColors; every other Material role, such as secondary or tertiary,
 * keeps the darkColorScheme default.
 */
private val colorScheme = darkColorScheme(
    primary = AppColors.accent,
    onPrimary = AppColors.accentOnText,
    background = AppColors.bg,
    onBackground = AppColors.textPrimary,
    surface = AppColors.surface,
    onSurface = AppColors.textPrimary,
    surfaceVariant = AppColors.card,
    onSurfaceVariant = AppColors.textSecondary,
    error = AppColors.error,
    outline = AppColors.border,
)

/** Цвета рамки/фона карточки для редкости. Ключи: uncommon, rare, very_rare, legendary, artifact; остальные — базовые цвета. */
fun rarityColors(key: String): RarityColors = when (key) {
    "legendary" -> RarityColors(border = Color(0xFFF0A83A), bg = Color(0xFF1F1810))
    "very_rare" -> RarityColors(border = Color(0xFFB07CFF), bg = Color(0xFF18122E))
    "artifact" -> RarityColors(border = Color(0xFFE2544A), bg = Color(0xFF201116))
    "uncommon" -> RarityColors(border = Color(0xFF4CAF6E), bg = Color(0xFF102019))
    "rare" -> RarityColors(border = Color(0xFF4A9EFF), bg = Color(0xFF0F1B30))
    else -> RarityColors(border = AppColors.borderStrong, bg = AppColors.card)
}

@Composable
fun GalvaliaTheme(content: @Composable () -> Unit) {
    // Палитра всегда тёмная; результат не используется.
    isSystemInDarkTheme()

    // Any system light-mode setting is ignored: content always gets this scheme and stock
    // Typography, read inside via MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content,
    )
}
