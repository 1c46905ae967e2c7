/*
 * Loads the character list from the shared repository into state that Compose observes, and passes
 * a chosen character back, sending characters flagged is_master to selectMaster. The list loads
 * once on construction, and load can be called again, which first resets state to Loading.
 */
package ru.galvalia.companion.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CharacterDto
import ru.galvalia.companion.ui.common.Async

class CharacterSelectViewModel : ViewModel() {
    private val repo = Graph.repository
    var state: Async<List<CharacterDto>> by mutableStateOf(Async.Loading)
        private set

    init { load() }

    fun load() {
        state = Async.Loading
        viewModelScope.launch {
            // A failure becomes an Error holding the exception message, or a fixed fallback text
            // when that message is null.
            state = repo.characters()
                .fold(
                    onSuccess = { Async.Success(it) },
                    onFailure = { Async.Error(it.message ?: "Не удалось загрузить персонажей") },
                )
        }
    }

    fun select(character: CharacterDto) {
        viewModelScope.launch {
            if (character.is_master) repo.selectMaster(character) else repo.selectCharacter(character)
        }
    }
}
