/*
 * Loads the list of storages and their contents through a LiveSection that calls repo.storages(),
 * and exposes the result as state. take sends one take request at a time. It reports the outcome
 * in message, and reloads the content only after a successful take.
 */
package ru.galvalia.companion.ui.stacks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/** Хранилища с содержимым; взятие стека из хранилища. */
class StoragesViewModel : ViewModel() {
    private val repo: PlayerRepository = Graph.repository
    private val content = LiveSection(viewModelScope, STORAGE_EVENTS) { repo.storages() }
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    val sections = LiveSections(content)

    val state: Async<List<StorageDto>> get() = content.state

    fun load() = content.reload()

    fun take(storage: StorageDto, stack: StackDto, qty: Int) {
        // While a request is running, any further take call is ignored, so repeated taps cannot
        // send duplicate requests.
        if (busy) return
        busy = true
        viewModelScope.launch {
            // The stack's durability and enchant are passed along with its item id.
            val result = repo.takeStorage(storage.id, stack.item_id, qty, stack.durability, stack.enchant)
            // busy is cleared before handling the result, so it resets after both success and
            // failure.
            busy = false
            result.fold(
                onSuccess = {
                    message = "Взято ×$qty"
                    content.refresh()
                },
                onFailure = { message = it.message ?: "Ошибка операции" },
            )
        }
    }
}
