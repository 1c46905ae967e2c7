/*
 * Shows the private chat with the project's master. It fetches the chat once for each value of a
 * retry counter, then renders a loading, error, empty or conversation state. Tapping retry in the
 * error box bumps the counter, which restarts the LaunchedEffect and fetches again. An available
 * chat is wrapped as a dm ChatChannelDto and handed to ConversationView beneath a plain title bar.
 */
package ru.galvalia.companion.ui.master

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.MasterChatDto
import ru.galvalia.companion.ui.chat.ConversationView
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/** Private chat with the project's master, shown through the shared ConversationView. */
@Composable
fun MasterScreen() {
    // Retry counter: each increment changes the LaunchedEffect key, which cancels any running
    // fetch and starts a new one.
    var tick by remember { mutableStateOf(0) }
    // Survives recomposition and is not reset to Loading on retry, so the previous error stays
    // visible until the new result arrives.
    var state by remember { mutableStateOf<Async<MasterChatDto>>(Async.Loading) }
    LaunchedEffect(tick) {
        state = Graph.repository.masterChat()
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить чат с мастером") })
    }
    when (val s = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { tick++ }
        is Async.Success -> {
            val chat = s.data
            // A chat flagged available but with a blank channel id is treated like having no
            // master, so ConversationView is never given an empty channel.
            if (!chat.available || chat.channel.isBlank()) {
                EmptyBox("У этого проекта пока нет мастера для личной переписки.")
            } else {
                // A blank master_name falls back to the generic title, so an empty name shows as
                // Мастер.
                val channel = ChatChannelDto(chat.channel, "dm", chat.master_name.ifBlank { "Мастер" })
                // ConversationView draws no title: the master's name stands above it, as a channel's does in Чат.
                Column(Modifier.fillMaxSize()) {
                    Text(
                        channel.title,
                        Modifier.fillMaxWidth().background(AppColors.surface).padding(12.dp),
                        color = AppColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    ConversationView(
                        channel = channel,
                        asMaster = false,
                        // The conversation draws no back arrow, and there is no list to go back to here.
                        onBack = {},
                    )
                }
            }
        }
    }
}
