/*
 * Exposes the player's trait choice and the trait catalog to the UI as two sections, each fetched
 * from the player repository, refreshed by events and cached under its own key; load() reloads
 * both.
 */
package ru.galvalia.companion.ui.traits

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.serialization.builtins.ListSerializer
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.MyTraitsDto
import ru.galvalia.companion.data.api.TraitDto
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/** Карточки трейтов: каталог и выбор игрока. Секции обновляются по событиям и кэшируются через [CacheSpec]. */
class TraitsViewModel : ViewModel() {
    private val repo: PlayerRepository = Graph.repository

    // Обе секции слушают общий набор событий и объединены в одном LiveSections.
    private val events = setOf("traits_changed", "project_status") + catalog("traits", "players", "project")
    /**
     * Each section has its own cache key, so the two payloads are stored apart, and the
     * serializer's type matches what repo.myTraits() returns.
     */
    private val mineSection = LiveSection(viewModelScope, events, cache = CacheSpec("traits_mine", MyTraitsDto.serializer())) { repo.myTraits() }
    /**
     * The catalog is a list, so the element serializer is wrapped in ListSerializer.
     */
    private val catalogSection = LiveSection(viewModelScope, events, cache = CacheSpec("traits_catalog", ListSerializer(TraitDto.serializer()))) { repo.traitCatalog() }
    val sections = LiveSections(mineSection, catalogSection)
    /**
     * Getters rather than stored values, so each read returns the section's current state instead
     * of a snapshot taken at construction.
     */
    val mine: Async<MyTraitsDto> get() = mineSection.state
    val catalog: Async<List<TraitDto>> get() = catalogSection.state

    /**
     * Reloads the player's section first, then the catalog.
     */
    fun load() { mineSection.reload(); catalogSection.reload() }
}
