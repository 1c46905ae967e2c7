package ru.galvalia.companion.ui.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.MasterChatDto
import ru.galvalia.companion.ui.chat.ConversationView
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox

/** Private chat with the project's master, shown through the shared ConversationView. */
@Composable
fun MasterScreen() {
    // The error box's retry increments this, and the new key restarts the effect below to refetch.
    var tick by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Async<MasterChatDto>>(Async.Loading) }
    // State is not reset to Loading here, so on retry the error box stays until the new result
    // arrives.
    LaunchedEffect(tick) {
        state = Graph.repository.masterChat()
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить чат с мастером") })
    }
    when (val s = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { tick++ }
        is Async.Success -> {
            val m = s.data
            // A blank channel id is treated like an unavailable master, since there is no
            // conversation to open.
            if (!m.available || m.channel.isBlank()) {
                EmptyBox("У этого проекта пока нет мастера для личной переписки.")
            } else {
                ConversationView(
                    channel = ChatChannelDto(m.channel, "dm", m.master_name.ifBlank { "Мастер" }),
                    isAdmin = false,
                    // The conversation draws no back arrow, and there is no list to go back to here.
                    onBack = {},
                )
            }
        }
    }
}
