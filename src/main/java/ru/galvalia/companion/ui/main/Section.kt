/*
 * Defines the app's sections in a fixed order, each pairing a Russian display title with a filled
 * Material icon; declaration order sets each entry's ordinal and the order of entries and
 * values().
 */
package ru.galvalia.companion.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Разделы приложения с заголовком и иконкой. */
enum class Section(val title: String, val icon: ImageVector) {
    /**
     * INVENTORY is declared first, so it has ordinal 0 and comes first when iterating the entries.
     */
    INVENTORY("Инвентарь", Icons.Filled.Backpack),
    SKILLS("Навыки", Icons.Filled.AutoAwesome),
    TRAITS("Черты", Icons.Filled.Star),
    CRAFT("Мастерская", Icons.Filled.Handyman),
    BESTIARY("Бестиарий", Icons.Filled.Pets),
    MAPS("Карты", Icons.Filled.Map),
    CHARACTER("Персонаж", Icons.Filled.Person),
    NOTICES("События", Icons.Filled.Notifications),
    CHAT("Чат", Icons.Filled.Forum),
    /**
     * Reordering or inserting entries shifts every ordinal after that point.
     */
    MASTER("Мастер", Icons.Filled.AdminPanelSettings),
    /**
     * SETTINGS is the last of the eleven entries, with ordinal 10.
     */
    SETTINGS("Настройки", Icons.Filled.Settings),
}
