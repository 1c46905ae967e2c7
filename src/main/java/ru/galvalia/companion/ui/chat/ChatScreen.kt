package ru.galvalia.companion.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.galvalia.companion.ChatTarget
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Каналы чата с числом непрочитанных; канал открывает переписку. [target] (тап по уведомлению)
 * открывает свою переписку сразу, а [onClose] вызывается, когда из неё выходят.
 * В режиме мастера (у сессии есть проект мастера) сообщения уходят от имени мастера.
 */
@Composable
fun ChatScreen(target: ChatTarget? = null, onClose: () -> Unit = {}) {
    val session by Graph.repository.session.collectAsState(initial = null)
    val asMaster = session?.masterProjectId.orEmpty().isNotBlank()
    var open by remember { mutableStateOf<ChatChannelDto?>(null) }
    var openedFromTarget by remember { mutableStateOf(false) }
    var state by remember { mutableStateOf<Async<List<ChatChannelDto>>>(Async.Loading) }
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(target) {
        if (target != null) {
            open = ChatChannelDto(id = target.channelId, title = target.title)
            openedFromTarget = true
        }
    }
    // The list is read again each time it shows, so the unread counts follow the conversations read.
    LaunchedEffect(tick, open == null) {
        if (open != null) return@LaunchedEffect
        state = Graph.repository.chatChannels()
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить каналы") })
    }

    val current = open
    if (current != null) {
        // The notification carries only id and title; the loaded channel adds its kind.
        val channel = (state as? Async.Success)?.data?.firstOrNull { it.id == current.id } ?: current
        val onBack: () -> Unit = {
            open = null
            if (openedFromTarget) {
                openedFromTarget = false
                onClose()
            }
        }
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(AppColors.surface),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = AppColors.textSecondary)
                }
                Text(channel.title, color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            ConversationView(channel = channel, asMaster = asMaster, onBack = onBack)
        }
        return
    }

    when (val s = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { tick++ }
        is Async.Success -> {
            if (s.data.isEmpty()) {
                EmptyBox("Каналов пока нет.")
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(s.data, key = { it.id }) { ch ->
                        ChannelRow(ch) { open = ch }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelRow(channel: ChatChannelDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(channel.title, color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (channel.character_name.isNotBlank()) {
                    Text(channel.character_name, color = AppColors.textSecondary, fontSize = 12.sp)
                }
            }
            if (channel.unread > 0) UnreadBadge(channel.unread)
        }
    }
}

/** Число непрочитанных в кружке. */
@Composable
fun UnreadBadge(count: Int) {
    Text(
        count.toString(),
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.accent)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = AppColors.accentOnText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
