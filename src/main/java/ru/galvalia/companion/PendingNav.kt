package ru.galvalia.companion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ожидающие навигационные события, пришедшие снаружи Compose (из Intent'а открытия
 * приложения по тапу на уведомление).
 */
object PendingNav {
    private val _chatTarget = MutableStateFlow<ChatTarget?>(null)
    val chatTarget: StateFlow<ChatTarget?> = _chatTarget.asStateFlow()

    /**
     * Only the latest target is kept, and a second call replaces an unconsumed one. StateFlow
     * replays it to new collectors until clear() is called.
     */
    fun openChat(channelId: String, title: String) {
        _chatTarget.value = ChatTarget(channelId, title)
    }

    fun clear() {
        _chatTarget.value = null
    }
}
