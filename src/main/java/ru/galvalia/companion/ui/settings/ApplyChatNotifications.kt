/*
 * Passes the chat notifications switch to the shared player repository.
 */
package ru.galvalia.companion.ui.settings

import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository

suspend fun applyChatNotifications(value: Boolean) { Graph.repository.setChatNotifications(value) }

/**
 * Alias that calls setChatNotifications on the receiver.
 */
suspend fun PlayerRepository.setChatNotificationsEnabled(enabled: Boolean) = setChatNotifications(enabled)
