package ru.galvalia.companion.ui.notes

import ru.galvalia.companion.data.api.NoteDto

/**
 * Клиентский фильтр заметок по тегу, автору (`author_id`) и карте. Пустое условие
 * не ограничивает выборку.
 */
data class NoteFilter(val tag: String = "", val authorId: String = "", val mapId: String = "") {
    /**
     * Whitespace-only values count as unset, the same way matches() treats them.
     */
    val active: Boolean get() = tag.isNotBlank() || authorId.isNotBlank() || mapId.isNotBlank()
    /**
     * Every set condition must hold, and values are compared exactly, case included.
     */
    fun matches(n: NoteDto): Boolean =
        (tag.isBlank() || n.tag == tag) &&
            (authorId.isBlank() || n.author_id == authorId) &&
            (mapId.isBlank() || n.map_id == mapId)
}
