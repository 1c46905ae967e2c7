package ru.galvalia.companion.ui.settings

import ru.galvalia.companion.Graph

/**
 * Suspends until the repository stores the chat notification preference.
 */
suspend fun applyChatNotifications(value: Boolean) { Graph.repository.setChatNotifications(value) }
