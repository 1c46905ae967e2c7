/*
 * Shows the bestiary creature list through a LiveSection bound to this ViewModel's scope, which
 * fetches through the repository and caches under the "bestiary" key with a creature list
 * serializer. The section also gets a set of event names, two fixed and the rest from catalog;
 * load asks it to reload.
 */
package ru.galvalia.companion.ui.bestiary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.serialization.builtins.ListSerializer
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

class BestiaryViewModel : ViewModel() {
    private val repo = Graph.repository
    private val content = LiveSection(
        scope = viewModelScope,
        events = setOf("creatures_changed", "project_status") +
            catalog("creatures", "items", "players", "project"),
        cache = CacheSpec("bestiary", ListSerializer(CreatureDto.serializer())),
        fetch = { repo.bestiary() },
    )
    val sections = LiveSections(content)
    /**
     * This getter runs on each read, so callers see the section's current state, not a copy taken
     * at construction.
     */
    val state: Async<List<CreatureDto>> get() = content.state

    fun load() = content.reload()
}
