/*
 * Supplies the UI with the repository's note list. A LiveSection runs repo.notes() and reloads it
 * on the listed note, map and area events and on catalog changes, and caches results under "notes"
 * as a serialized NoteDto list. The UI reads state and calls load to fetch again.
 */
package ru.galvalia.companion.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.serialization.builtins.ListSerializer
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

class NotesViewModel : ViewModel() {
    /**
     * Read from Graph once, when the view model is created.
     */
    private val repo: PlayerRepository = Graph.repository

    // Перезагружается по событиям заметок, карт и областей, а также при смене
    // каталогов карт, областей, персонажей и игроков.
    private val content = LiveSection(viewModelScope,
        events = setOf("notes_changed", "maps_changed", "areas_changed") +
            catalog("maps", "areas", "characters", "players"),
        cache = CacheSpec("notes", ListSerializer(NoteDto.serializer())),
    ) { repo.notes() }
    val sections = LiveSections(content)
    val state: Async<List<NoteDto>> get() = content.state
    fun load() = content.reload()
}
