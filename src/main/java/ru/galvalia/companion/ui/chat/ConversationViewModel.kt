/*
 * Keeps one chat channel's messages in Compose state, oldest first. It loads the newest page on
 * creation, merges in matching realtime events and older pages, and marks the newest id as read
 * after each load or new message. The `known` id set, shared by load, append and loadOlder, drops
 * duplicates. The `sending` flag lets only one text or image send run at a time.
 */
package ru.galvalia.companion.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.net.ChatRealtime
import ru.galvalia.companion.ui.common.Async

/**
 * ViewModel одной переписки. Новые сообщения приходят через [ChatRealtime].
 */
class ConversationViewModel(
    private val channelId: String,
    private val asMaster: Boolean = false,
) : ViewModel() {

    private val repo: PlayerRepository = Graph.repository

    /**
     * Tracks only the first-page fetch; failures from older pages and sends go to `message`
     * instead.
     */
    var state: Async<Unit> by mutableStateOf(Async.Loading)
        private set

    /// От старых к новым.
    var messages: List<ChatMessageDto> by mutableStateOf(emptyList())
        private set

    /**
     * True when the last fetched page was full, so a final page of exactly 50 still reports more.
     */
    var hasOlder by mutableStateOf(false)
        private set

    var sending by mutableStateOf(false)
        private set

    /**
     * Holds one-off error text and has a public setter, so the UI can clear it after showing it.
     */
    var message: String? by mutableStateOf(null)

    /**
     * Holds the ids already in `messages`; `add` returns false for a repeat, which is how append
     * and loadOlder skip it.
     */
    private val known = HashSet<Long>()

    init {
        load()
        // Новые сообщения этой переписки из realtime-событий.
        viewModelScope.launch {
            // Each frame is parsed twice: once as generic JSON to read the event tag, then as a
            // message. Bad frames and other events are skipped.
            ChatRealtime.events.collect { raw ->
                val obj = runCatching {
                    chatJson.parseToJsonElement(raw).jsonObject
                }.getOrNull() ?: return@collect
                val tag = obj["event"]?.jsonPrimitive?.content
                if (tag != "chat_message") return@collect
                val msg = runCatching {
                    chatJson.decodeFromString<ChatMessageDto>(raw)
                }.getOrNull() ?: return@collect
                if (msg.channel == channelId) append(msg)
            }
        }
    }

    private fun append(msg: ChatMessageDto) {
        // A message that comes both from chatSend and from realtime is shown once and does not
        // trigger a second markRead.
        if (!known.add(msg.id)) return
        // Re-sorting by id keeps the order even when realtime delivers messages out of order.
        messages = (messages + msg).sortedBy { it.id }
        markRead()
    }

    private fun markRead() {
        val newest = messages.maxOfOrNull { it.id } ?: return
        viewModelScope.launch {
            repo.markChatRead(channelId, newest, asMaster)
        }
    }

    fun load() {
        state = Async.Loading
        viewModelScope.launch {
            repo.chatMessages(channelId, limit = PAGE)
                .onSuccess { page ->
                    known.clear()
                    known.addAll(page.map { it.id })
                    messages = page
                    hasOlder = page.size >= PAGE
                    state = Async.Success(Unit)
                    markRead()
                }
                .onFailure { state = Async.Error(it.message ?: "Не удалось загрузить сообщения") }
        }
    }

    fun loadOlder() {
        val oldest = messages.minOfOrNull { it.id } ?: return
        viewModelScope.launch {
            repo.chatMessages(channelId, beforeId = oldest, limit = PAGE)
                .onSuccess { older ->
                    hasOlder = older.size >= PAGE
                    // `filter` with `known.add` both tests and records each id, so rows already
                    // shown are dropped.
                    val fresh = older.filter { known.add(it.id) }
                    messages = (fresh + messages).sortedBy { it.id }
                }
                .onFailure { message = it.message ?: "Не удалось загрузить сообщения" }
        }
    }

    fun send(text: String) {
        val body = text.trim()
        // Blank text is ignored, and so is a send while another is in flight; it is not queued.
        if (body.isEmpty() || sending) return
        sending = true
        viewModelScope.launch {
            repo.chatSend(channelId, text = body, asMaster = asMaster)
                .onSuccess { append(it) }
                .onFailure { message = it.message ?: "Не отправилось" }
            sending = false
        }
    }

    /** Отправить картинку: уменьшить до JPEG, загрузить и отправить ссылку на неё. */
    fun sendImage(bytes: ByteArray) {
        if (sending) return
        sending = true
        viewModelScope.launch {
            val jpeg = withContext(Dispatchers.Default) { downscaleJpeg(bytes) }
            val hash = repo.chatUploadImage(jpeg)
                .getOrElse {
                    message = it.message ?: "Не удалось загрузить картинку"
                    sending = false
                    return@launch
                }
            repo.chatSend(channelId, imageHash = hash, asMaster = asMaster)
                .onSuccess { append(it) }
                .onFailure { message = it.message ?: "Не отправилось" }
            sending = false
        }
    }

    private companion object {
        /**
         * Used as the page size for both the first page and older pages.
         */
        const val PAGE = 50
    }
}
