/*
 * Holds the character profile from the repository, a locally edited draft of characteristics and
 * the copy last loaded from the server, and hasChanges compares the two. load refills all three,
 * bump edits only the draft, requestChanges sends the draft for the master's approval, and
 * setPortrait uploads a new portrait and saves its hash. requestChanges and setPortrait share the
 * busy flag, so neither starts while the other is running. Realtime "players_changed" events
 * trigger a silent reload only while the draft has no edits.
 */
package ru.galvalia.companion.ui.character

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.ui.common.Async

class CharacterViewModel : ViewModel() {
    private val repo: PlayerRepository = Graph.repository

    /** То, что сейчас лежит на сервере (источник истины). */
    var state by mutableStateOf<Async<MeDto>>(Async.Loading)
        private set

    /** Черновик характеристик — правим локально, на сервер уходит в «заявке на изменение». */
    var chars by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    /**
     * Copy from the last successful load; the draft is compared against it.
     */
    var serverChars by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    var portraitHash by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    /** Запрос на изменение характеристик уже отправлен и ждёт решения мастера. */
    var requested by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)

    init {
        load()
        // «Персонажи обновлены» с бэка — подтянуть актуал (только если нет несохранённого черновика).
        viewModelScope.launch { Realtime.events.collect { if (it == "players_changed" && !hasChanges) load(silent = true) } }
    }

    /**
     * Map equality compares contents, so stepping a value back to its loaded number clears
     * hasChanges.
     */
    val hasChanges: Boolean get() = chars != serverChars

    fun load(silent: Boolean = false) {
        // A silent reload keeps the current screen, but a failure still replaces state with Error.
        if (!silent) state = Async.Loading
        viewModelScope.launch {
            // On success, both draft and server copy are reset to the response, dropping unsent
            // edits.
            state = repo.me().fold(
                onSuccess = { me ->
                    chars = me.characteristics
                    serverChars = me.characteristics
                    portraitHash = me.portrait_hash
                    requested = false
                    Async.Success(me)
                },
                onFailure = { Async.Error(it.message ?: "Не удалось загрузить персонажа") },
            )
        }
    }

    fun bump(key: String, delta: Int) {
        // A missing key starts from 10: delta -3 gives 7; 39 plus 5 is clamped to 40.
        val value = ((chars[key] ?: 10) + delta).coerceIn(1, 40)
        // Any real edit makes the sent request stale, so requested is cleared.
        if (value != chars[key]) { chars = chars + (key to value); requested = false }
    }

    /** Отправить характеристики на апрув мастеру. */
    fun requestChanges() {
        // Nothing is sent when the draft matches the server copy.
        if (busy || !hasChanges) return
        busy = true
        viewModelScope.launch {
            repo.requestCharacteristics(chars)
                .onSuccess { requested = true; message = "Запрос отправлен мастеру" }
                .onFailure { message = it.message ?: "Не удалось отправить запрос" }
            // Cleared after either outcome.
            busy = false
        }
    }

    /** Новый портрет: уменьшаем в PNG, загружаем и сохраняем хэш в профиле. */
    fun setPortrait(bytes: ByteArray) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            // Image work runs on Dispatchers.Default, off the main thread.
            val compressed = withContext(Dispatchers.Default) { downscalePng(bytes) }
            // The profile is updated only after the upload succeeds, and portraitHash changes only
            // when both calls succeed.
            repo.uploadPortrait(compressed)
                .onSuccess { hash ->
                    repo.updateMe(portraitHash = hash)
                        .onSuccess { portraitHash = hash; message = "Портрет обновлён" }
                        .onFailure { message = it.message ?: "Не удалось сохранить портрет" }
                }
                .onFailure { message = it.message ?: "Не удалось загрузить портрет" }
            busy = false
        }
    }
}
