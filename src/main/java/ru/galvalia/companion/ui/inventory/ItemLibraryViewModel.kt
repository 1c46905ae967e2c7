/*
 * Provides the item library list for the inventory's library page and hands loading, caching and
 * event-driven reloads to a single LiveSection. The screen reads state and calls load, while
 * sections exposes that same section through LiveSections.
 */
package ru.galvalia.companion.ui.inventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.serialization.builtins.ListSerializer
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.LibraryItemDto
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/** «Библиотека» — реестр предметов проекта; перезагружается по событиям
 *  предметов, игроков и проекта, кэшируется под ключом "item_library". */
class ItemLibraryViewModel : ViewModel() {
    private val repo: PlayerRepository = Graph.repository
    /**
     * Reloads on two fixed event names plus whatever catalog returns for items, players and
     * project, and caches the list under the "item_library" key using a list serializer of
     * LibraryItemDto.
     */
    private val content = LiveSection<List<LibraryItemDto>>(
        scope = viewModelScope,
        events = setOf("items_changed", "project_status") + catalog("items", "players", "project"),
        cache = CacheSpec("item_library", ListSerializer(LibraryItemDto.serializer())),
        fetch = { repo.itemLibrary() },
    )
    val sections = LiveSections(content)
    /**
     * This is a getter, so each read returns the section's current state rather than a value
     * captured at construction.
     */
    val state: Async<List<LibraryItemDto>> get() = content.state
    fun load() = content.reload()
}
