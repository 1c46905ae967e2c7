package ru.galvalia.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** Цвета рамки/фона для редкости. */
data class RarityColors(val border: Color, val bg: Color)
