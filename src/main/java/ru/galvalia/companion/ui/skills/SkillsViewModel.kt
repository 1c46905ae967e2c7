/*
 * Backs a skills screen with four sections: learned skills, shop, library and carriers' memory.
 * Each section is built with the same event set and its own cache spec, and the screen reads each
 * one's Async state through a getter. load() reloads all four sections, and learn() sends a
 * learning request, reports the outcome as text and then refreshes two of them.
 */
package ru.galvalia.companion.ui.skills

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.SkillMemoryDto
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CacheSpec
import ru.galvalia.companion.ui.common.LiveSection
import ru.galvalia.companion.ui.common.LiveSections

/**
 * Навыки: выученные, магазин, библиотека, память носителей + заявка
 * «хочу выучить» (заявка мастеру — навык ляжет в память только после его одобрения).
 */
class SkillsViewModel : ViewModel() {
    private val repo = Graph.repository

    /**
     * Two fixed event names plus whatever catalog gives for the three topics; the Set union drops
     * any duplicate names.
     */
    private val events = setOf("skills_changed", "project_status") + catalog("skills", "players", "project")

    private val learnedSection = LiveSection<List<SkillDto>>(viewModelScope, events,
        cache = CacheSpec("skills_learned", ListSerializer(SkillDto.serializer())),
    ) { repo.skills() }

    private val shopSection = LiveSection<List<SkillDto>>(viewModelScope, events,
        cache = CacheSpec("skills_shop", ListSerializer(SkillDto.serializer())),
    ) { repo.shop() }

    private val librarySection = LiveSection<List<SkillDto>>(viewModelScope, events,
        cache = CacheSpec("skills_library", ListSerializer(SkillDto.serializer())),
    ) { repo.skillLibrary() }

    private val memorySection = LiveSection<SkillMemoryDto>(viewModelScope, events,
        cache = CacheSpec("skills_memory", SkillMemoryDto.serializer()),
    ) { repo.skillMemory() }

    /**
     * Groups all four sections into one object the screen can take whole.
     */
    val sections = LiveSections(learnedSection, shopSection, librarySection, memorySection)

    val learned: Async<List<SkillDto>> get() = learnedSection.state
    val shop: Async<List<SkillDto>> get() = shopSection.state
    val library: Async<List<SkillDto>> get() = librarySection.state
    /** Память носителей, если она уже загружена. */
    val memory: SkillMemoryDto?
        get() = (memorySection.state as? Async.Success)?.data

    var busy by mutableStateOf(false)
        private set

    fun load() { learnedSection.reload(); shopSection.reload(); librarySection.reload(); memorySection.reload() }

    fun learn(skillId: String, onDone: (String) -> Unit) {
        // A call made while a request is in flight returns at once and never invokes onDone.
        if (busy) return
        busy = true
        viewModelScope.launch {
            // onDone always gets a message: a fixed text on success, or the error's message, or a
            // fallback text when that message is null.
            repo.learnSkill(skillId)
                .onSuccess { onDone("Заявка у мастера: навык ляжет в память после одобрения") }
                .onFailure { onDone(it.message ?: "Не удалось отправить заявку") }
            // busy is cleared after onDone runs. Only the shop and memory sections are reloaded
            // here; the learned and library sections are left as they are.
            busy = false
            shopSection.reload()
            memorySection.reload()
        }
    }
}
