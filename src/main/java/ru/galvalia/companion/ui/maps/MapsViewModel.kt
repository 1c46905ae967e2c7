/*
 * Loads the player map list into an observable Async state and reloads it quietly whenever a
 * realtime event in MAP_EVENTS arrives. Only non-silent loads reset the atlas to Loading; the
 * fetch itself runs in viewModelScope and stops when the view model is cleared.
 */
package ru.galvalia.companion.ui.maps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.ui.common.Async

/** Drives the project Worlds Atlas and detail drill-down. */
class MapsViewModel : ViewModel() {
    private val repo = Graph.repository

    /** Drill-down stack of map ids. */
    val stack = mutableStateListOf<String>()
    var atlas by mutableStateOf<Async<List<PlayerMapDto>>>(Async.Loading)
        private set

    init {
        load()
        viewModelScope.launch { Realtime.events.collect { if (it in MAP_EVENTS) load(silent = true) } }
    }

    fun load(silent: Boolean = false) {
        if (!silent) atlas = Async.Loading
        viewModelScope.launch {
            val r = repo.playerMaps()
            // A failed background refresh keeps the atlas already on screen rather than swapping
            // it for an error.
            if (silent && r.isFailure) return@launch
            atlas = r.fold({ Async.Success(it) }, { Async.Error(it.message ?: "Ошибка") })
        }
    }
}
