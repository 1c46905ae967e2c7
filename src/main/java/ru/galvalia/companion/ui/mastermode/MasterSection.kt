/*
 * Lists the sections of a project in master mode. Each section pairs a Russian display title with
 * a Material filled icon. The order REQUESTS, PLAYERS, GROUP, CHATS, SETTINGS sets each section's
 * ordinal and the order of entries.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Разделы проекта в режиме ведущего.
 */
enum class MasterSection(val title: String, val icon: ImageVector) {
    REQUESTS("Запросы", Icons.Filled.AssignmentTurnedIn),
    PLAYERS("Игроки", Icons.Filled.Group),
    GROUP("Общий инвентарь", Icons.Filled.Backpack),
    CHATS("Чаты", Icons.Filled.Forum),
    SETTINGS("Настройки", Icons.Filled.Settings),
}
