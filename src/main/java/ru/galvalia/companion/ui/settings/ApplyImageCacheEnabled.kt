/*
 * Forwards the image cache toggle to the shared settings store.
 */
package ru.galvalia.companion.ui.settings

import ru.galvalia.companion.Graph

suspend fun applyImageCacheEnabled(enabled: Boolean) { Graph.settings.setImageCacheEnabled(enabled) }
