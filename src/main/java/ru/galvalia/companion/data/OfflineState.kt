package ru.galvalia.companion.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Состояние связи для клиента: помнит, что отдаём кэш и какие связи с сервером
 * потеряны, и по этому формирует текст баннера.
 */
object OfflineState {
    private var servingCache = false
    /**
     * This is a set, so a link lost twice needs only one linkRestored.
     */
    private val brokenLinks = LinkedHashSet<String>()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun servedFromCache() = update { servingCache = true }
    fun gotFreshData() = update { servingCache = false }
    fun linkLost(name: String) = update { brokenLinks.add(name) }
    fun linkRestored(name: String) = update { brokenLinks.remove(name) }

    @Synchronized
    private fun update(change: () -> Unit) {
        change()
        // приоритет — общая «нет связи с сервером» (отдаём кэш)
        _message.value = when {
            servingCache -> "Нет связи с сервером — показаны сохранённые данные"
            brokenLinks.isNotEmpty() -> "Связь с сервером потеряна — данные не обновляются"
            else -> null
        }
    }
}
