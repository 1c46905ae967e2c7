/*
 * Backs a stack list screen that shows either the group's stacks or the player's inventory,
 * depending on mode. A LiveSection loads the list and reloads it on REFRESH_EVENTS. Alongside it,
 * the model keeps the open storages and, in personal mode, the player list, each reloaded when
 * matching realtime events arrive. Every item action goes through act, which blocks overlapping
 * actions with busy, writes the outcome to message and refreshes the list on success.
 */
package ru.galvalia.companion.ui.stacks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.PlayerDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

class StacksViewModel(private val mode: StacksMode) : ViewModel() {
    private val repo = Graph.repository
    /**
     * The loader checks mode on each load: GROUP reads the group's stacks, and any other mode
     * reads the inventory.
     */
    private val content = LiveSection(
        scope = viewModelScope,
        events = REFRESH_EVENTS,
    ) {
        if (mode == StacksMode.GROUP) repo.group() else repo.inventory()
    }

    val sections = LiveSections(content)
    val state: Async<List<StackDto>> get() = content.state

    var players by mutableStateOf<List<PlayerDto>>(emptyList())
        private set
    /**
     * Holds only storages whose is_open is true; a failed fetch leaves the previous list in place.
     */
    var openStorages by mutableStateOf<List<StorageDto>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)

    init {
        loadStorages()
        // Перезагрузка открытых хранилищ по событиям realtime.
        viewModelScope.launch {
            Realtime.events.collect { event ->
                if (event in STORAGE_EVENTS) loadStorages()
            }
        }
        // Players are fetched and kept current only in PERSONAL mode, so in any other mode players
        // stays empty.
        if (mode == StacksMode.PERSONAL) {
            loadPlayers()
            viewModelScope.launch {
                Realtime.events.collect { if (it == "players_changed") loadPlayers() }
            }
        }
    }

    fun load() = content.reload()

    private fun refreshNow() {
        content.refresh()
    }

    private fun loadStorages() {
        viewModelScope.launch {
            repo.storages().onSuccess { openStorages = it.filter { s -> s.is_open } }
        }
    }

    private fun loadPlayers() {
        viewModelScope.launch {
            repo.players().onSuccess { players = it }
        }
    }

    /** Единый сценарий мутации: блокировка, итог в message, авто-перезагрузка. */
    private fun <T> act(okMsg: String, block: suspend () -> Result<T>) {
        // busy is set before the coroutine starts, so a second action while one is running is
        // dropped rather than queued. It is cleared before the result is handled.
        if (busy) return
        busy = true
        viewModelScope.launch {
            val result = block()
            busy = false
            // The list is refreshed only on success. On failure, message falls back to a fixed
            // text when the exception carries no message.
            result.fold(
                onSuccess = {
                    message = okMsg
                    refreshNow()
                },
                onFailure = { message = it.message ?: "Ошибка операции" },
            )
        }
    }

    /**
     * For qty 3 the message reads "Взято ×3". Each action passes the stack's item_id, durability
     * and enchant to the repository.
     */
    fun takeGroup(s: StackDto, qty: Int) = act("Взято ×$qty") {
        repo.takeGroup(s.item_id, qty, s.durability, s.enchant)
    }

    fun putGroup(s: StackDto, qty: Int) = act("Положено в общий ×$qty") {
        repo.putGroup(s.item_id, qty, s.durability, s.enchant)
    }

    fun putStorage(storage: StorageDto, s: StackDto, qty: Int) =
        act("Положено: ${storage.name} ×$qty") {
            // source follows mode, marking whether the items come from the group or the player.
            repo.putStorage(
                storage.id, s.item_id, qty, s.durability, s.enchant,
                source = if (mode == StacksMode.GROUP) "group" else "player",
            )
        }

    fun give(s: StackDto, qty: Int, target: String) = act("Отдано ×$qty") {
        repo.give(s.item_id, qty, target, s.durability, s.enchant)
    }

    /**
     * The success text only reports that a request was sent, as it does for dropGroup and wear.
     */
    fun drop(s: StackDto, qty: Int) = act("Запрос мастеру отправлен") {
        repo.drop(s.item_id, qty, "", s.durability, s.enchant)
    }

    // Выбросить из общей группы — запрос мастеру.
    fun dropGroup(s: StackDto, qty: Int) = act("Запрос мастеру отправлен") {
        repo.dropGroup(s.item_id, qty, "", s.durability, s.enchant)
    }

    fun wear(stack: StackDto) = act("Запрос мастеру отправлен") {
        repo.wear(stack.item_id, stack.durability, stack.enchant)
    }
}
