/*
 * Keeps a project's master-mode request list as Compose state and runs the approve, reject and
 * set-price actions on it. load fetches the list into state. Each action goes through resolve: it
 * sets busy, clears error, runs the repository call and then clears busy and calls load.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.ui.common.Async

/**
 * Запросы проекта в режиме ведущего: загрузка списка и их резолвы
 * (одобрить, отклонить, поставить цену).
 */
class MasterModeViewModel(private val projectId: String) : ViewModel() {
    private val repo: PlayerRepository = Graph.repository

    var state by mutableStateOf<Async<List<RequestDto>>>(Async.Loading)
        private set

    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    init { load() }

    fun load() {
        // The state goes back to Loading on every reload, including the reload after each action.
        // load does not check busy.
        state = Async.Loading
        viewModelScope.launch {
            repo.masterRequests(projectId).fold(
                onSuccess = { state = Async.Success(it) },
                onFailure = { state = Async.Error(it.message ?: "Не удалось загрузить запросы") },
            )
        }
    }

    /** Одобрить / отклонить / поставить цену запросу. После — перечитать список. */
    fun approve(id: String) = resolve { repo.masterApprove(projectId, id) }
    fun reject(id: String) = resolve { repo.masterReject(projectId, id) }
    fun setPrice(id: String, price: Int) = resolve { repo.masterSetRequestPrice(projectId, id, price) }

    private fun resolve(action: suspend () -> Result<Unit>) {
        // A call made while another action is still running is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            action().onFailure { error = it.message ?: "Не получилось" }
            // Busy is cleared and the list is reloaded whether the action succeeded or failed, so
            // a failure message appears next to a freshly read list.
            busy = false
            load()
        }
    }
}
