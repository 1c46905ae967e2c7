/*
 * Exposes the notices list to the UI through one LiveSection, which fetches it with
 * repo.notices(), is tied to five named server events and caches under "notices"; state and load
 * both route to that section.
 */
package ru.galvalia.companion.ui.notices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.serialization.builtins.ListSerializer

import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.NoticeDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/** Notices list, reloaded live when one of the listed server signals arrives. */
class NoticesViewModel : ViewModel() {
    private val repo = Graph.repository

    /**
     * The trailing lambda is the fetch, and the cache serializer matches its List<NoticeDto>
     * shape.
     */
    private val content = LiveSection(
        scope = viewModelScope,
        events = setOf(
            "notice_created", "inventory_changed", "request_resolved",
            "craft_done", "project_status",
        ),
        cache = CacheSpec("notices", ListSerializer(NoticeDto.serializer())),
    ) { repo.notices() }

    val sections = LiveSections(content)

    /**
     * The getter reads content.state on every access instead of storing a copy.
     */
    val state: Async<List<NoticeDto>>
        get() = content.state

    fun load() = content.reload()
}
