/*
 * Forwards the beta channel toggle to the shared settings store.
 */
package ru.galvalia.companion.ui.settings

import ru.galvalia.companion.Graph

suspend fun applyBetaChannelEnabled(enabled: Boolean) { Graph.settings.setBetaChannelEnabled(enabled) }
