package ru.galvalia.companion.ui.craft

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.CraftTimeDto
import ru.galvalia.companion.data.api.SalvageOptionDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/**
 * Craft, repair and the labour clock. Each catalogue is a [LiveSection] that refreshes
 * on the listed realtime events; load() forces a one-shot refresh.
 */
class CraftViewModel : ViewModel() {
    private val repo = Graph.repository
    var time by mutableStateOf(CraftTimeDto())
        private set
    var busy by mutableStateOf(false)
        private set

    private val events = setOf("craft_done", "inventory_changed", "project_status", "restore_changed", "request_resolved") +
        catalog("craft_stations", "recipes", "items", "players", "project")
    private val recipesSection = LiveSection(viewModelScope, events) { repo.craftRecipes() }
    private val stationsSection = LiveSection(viewModelScope, events) { repo.craftStations() }
    private val repairsSection = LiveSection(viewModelScope, events) { repo.craftRepairs() }
    private val jobsSection = LiveSection(viewModelScope, events) { repo.craftJobs() }

    init {
        loadTime()
        // The labour clock is refreshed on the same events as the sections.
        viewModelScope.launch { Realtime.events.collect { if (it in events) loadTime() } }
    }

    // Catalogue sections handed to the screen; the jobs feed is not among them.
    val sections = LiveSections(recipesSection, stationsSection, repairsSection)

    val recipes: Async<List<CraftRecipeDto>> get() = recipesSection.state
    val stations: Async<List<CraftStationDto>> get() = stationsSection.state
    val repairs: Async<List<CraftStationDto>> get() = repairsSection.state
    val jobs: Async<List<CraftJobDto>> get() = jobsSection.state

    var salvage by mutableStateOf<List<SalvageOptionDto>>(emptyList())
        private set

    private fun loadTime() {
        // On failure the previous clock stays. Each call starts its own request, so when several
        // overlap the last one to finish wins.
        viewModelScope.launch { repo.craftTime().onSuccess { time = it } }
    }

    /**
     * jobsSection is not reloaded here, so the jobs feed refreshes only on realtime events.
     */
    fun load() {
        recipesSection.reload()
        stationsSection.reload()
        repairsSection.reload()
        loadTime()
    }

    /** Loads the salvage options of the given station; an empty list on failure. */
    fun loadSalvage(stationId: String) {
        viewModelScope.launch {
            // A failure replaces any earlier options with an empty list.
            salvage = repo.salvageOptions(stationId).getOrDefault(emptyList())
        }
    }

    /** Salvages an item at the given station; onDone(result message). */
    fun doSalvage(stationId: String, itemId: String, onDone: (String) -> Unit) {
        // A second call while a salvage or craft is running is dropped, not queued. Both actions
        // share busy, so either one blocks the other.
        if (busy) return
        busy = true
        viewModelScope.launch {
            // A non-null awaitingMaster() message is shown instead of the result text. A blank
            // summary falls back to a fixed message.
            repo.salvage(stationId, itemId)
                .onSuccess { outcome ->
                    onDone(
                        outcome.awaitingMaster() ?: if (outcome.summary.isNotBlank()) "Получено: ${outcome.summary}" else "Разобрано",
                    )
                }
                .onFailure { onDone(it.message ?: "Не удалось разобрать") }
            // busy is cleared after onDone on both success and failure, and before the refresh, so
            // the refresh never holds the guard.
            busy = false
            load()
            // Options for the same station are fetched again after each attempt, whether it
            // succeeded or failed.
            loadSalvage(stationId)
        }
    }

    /** Starts a craft from the given recipe; onDone(result message). */
    fun craft(recipeId: String, onDone: (String) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            // awaitingMaster() takes precedence here too. A blank outcome_note drops the colon
            // suffix.
            repo.craftStart(recipeId)
                .onSuccess { outcome ->
                    onDone(
                        outcome.awaitingMaster() ?: if (outcome.success) "Получилось" + (if (outcome.outcome_note.isBlank()) "" else ": ${outcome.outcome_note}") else "Работа испорчена",
                    )
                }
                .onFailure { onDone(it.message ?: "Не удалось начать работу") }
            busy = false
            load()
        }
    }

    /** Upgrades an item by its upgrade recipe; the result message goes to a toast. */
    fun upgrade(recipe: CraftRecipeDto, context: Context) = UpgradeRecipeAction(this, recipe, context).invoke()
}
