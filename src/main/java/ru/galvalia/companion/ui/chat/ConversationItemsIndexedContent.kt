package ru.galvalia.companion.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.galvalia.companion.data.SessionData
import ru.galvalia.companion.data.api.ChatMessageDto

/**
 * Builds the row content for an indexed lazy list. A header is shown for the first message, or
 * when the author account or player id differs from the previous entry in vm.messages.
 */
fun conversationItemsIndexedContent(
    items: List<ChatMessageDto>,
    vm: ConversationViewModel,
    isDm: Boolean,
    asMaster: Boolean,
    myAccount: State<SessionData?>,
    viewerUrl: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val msg = items[index]
    val prev = vm.messages.getOrNull(index - 1)
    val showHeader = prev == null ||
        prev.author_account != msg.author_account ||
        prev.author_player_id != msg.author_player_id
    val isMine = if (isDm) {
        // In direct messages the master's messages carry no player id
        if (asMaster) msg.author_player_id.isBlank() else msg.author_player_id.isNotBlank()
    } else {
        // Outside direct messages, a message is mine when its author account equals the signed-in
        // username.
        msg.author_account == myAccount.value?.username.orEmpty()
    }
    val onImageClick: (String) -> Unit = remember { { url -> viewerUrl.value = url } }
    MessageBubble(
        msg = msg,
        isMine = isMine,
        showHeader = showHeader,
        onImageClick = onImageClick,
    )
}
