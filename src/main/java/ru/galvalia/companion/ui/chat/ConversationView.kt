package ru.galvalia.companion.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.serialization.json.Json
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors
import java.io.ByteArrayOutputStream

/** Json for a raw `ws/account` message: the event tag and the message's fields in one object. */
val chatJson = Json { ignoreUnknownKeys = true }

/** Быстрые вставки в поле ввода. */
private val SUGGESTIONS = listOf("👍", "😂", "🎲", "⚔️", "🛡️", "❤️", "🔥", "🤔")

/** Longest side of an image sent to the chat. */
private const val MAX_IMAGE_SIDE = 1280

/** Уменьшает картинку до [MAX_IMAGE_SIDE] по большей стороне и сжимает в JPEG. */
fun downscaleJpeg(bytes: ByteArray): ByteArray {
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
    val scale = MAX_IMAGE_SIDE.toFloat() / maxOf(src.width, src.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true)
    } else {
        src
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}

/**
 * Переписка одного канала: сообщения (старые догружаются при прокрутке вверх), просмотр картинки
 * во весь экран, быстрые вставки, поле ввода с отправкой и картинкой.
 */
@Composable
fun ConversationView(channel: ChatChannelDto, asMaster: Boolean, onBack: () -> Unit) {
    val vm: ConversationViewModel = viewModel(
        key = "conversation_${channel.id}_$asMaster",
        initializer = { ConversationViewModel(channel.id, asMaster = asMaster) },
    )
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // A failed send or upload is shown once, then forgotten.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.message = null
        }
    }
    val session = Graph.repository.session.collectAsState(initial = null)
    val viewerUrl = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val isDm = channel.kind == "dm"
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        if (bytes != null) vm.sendImage(bytes)
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val s = vm.state) {
                is Async.Loading -> LoadingBox()
                is Async.Error -> ErrorBox(s.message) { vm.load() }
                is Async.Success -> {
                    val items = vm.messages
                    // The list opens at the newest message.
                    val listState = rememberLazyListState(initialFirstVisibleItemIndex = items.size)
                    val newest = items.lastOrNull()?.id
                    LaunchedEffect(newest) {
                        if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1)
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        items(
                            count = items.size,
                            key = { index -> items[index].id },
                            contentType = { null },
                        ) { index ->
                            val msg = items[index]
                            // Reaching the oldest loaded message pages further back.
                            if (index == 0 && vm.hasOlder) LaunchedEffect(msg.id) { vm.loadOlder() }
                            // A header is shown for the first message, or when the author account or player id
                            // differs from the previous entry in vm.messages.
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
                                msg.author_account == session.value?.username.orEmpty()
                            }
                            val onImageClick: (String) -> Unit = remember { { url -> viewerUrl.value = url } }
                            MessageBubble(
                                msg = msg,
                                isMine = isMine,
                                showHeader = showHeader,
                                onImageClick = onImageClick,
                            )
                        }
                    }
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(count = SUGGESTIONS.size, contentType = { null }) { index ->
                // Tapping a suggestion appends it to the current input. For example, "hi" plus "!" gives "hi!".
                val text = SUGGESTIONS[index]
                val clickHandler: () -> Unit = remember(text) { { input.value = input.value + text } }
                Text(
                    text = text,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = clickHandler)
                        .padding(4.dp),
                    fontSize = 24.sp,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { pickImage.launch("image/*") }, enabled = !vm.sending) {
                Icon(Icons.Filled.Image, contentDescription = "Прикрепить картинку", tint = AppColors.textSecondary)
            }
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 4,
            )
            IconButton(
                onClick = {
                    vm.send(input.value)
                    input.value = ""
                },
                enabled = !vm.sending && input.value.isNotBlank(),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = AppColors.accent)
            }
        }
    }

    viewerUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { viewerUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                Modifier.fillMaxSize().background(AppColors.bg).clickable { viewerUrl.value = null },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(url, "Картинка во весь экран", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}

/** Одно сообщение: свои справа, чужие слева; имя автора — в начале серии его сообщений. */
@Composable
fun MessageBubble(msg: ChatMessageDto, isMine: Boolean, showHeader: Boolean, onImageClick: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        if (showHeader && !isMine) {
            Text(
                msg.author_name.ifBlank { msg.author_account },
                color = AppColors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isMine) AppColors.accentBgSoft else AppColors.surface)
                .padding(8.dp),
        ) {
            ServerAuth.chatAssetUrl(msg.image_hash)?.let { url ->
                AsyncImage(
                    url,
                    "Картинка",
                    Modifier
                        .size(width = 200.dp, height = 150.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onImageClick(url) },
                    contentScale = ContentScale.Fit,
                )
            }
            if (msg.text.isNotBlank()) Text(msg.text, color = AppColors.textPrimary, fontSize = 14.sp)
            if (msg.created_at.isNotBlank()) {
                Text(msg.created_at.replace('T', ' ').take(16), color = AppColors.textMuted, fontSize = 10.sp)
            }
        }
    }
}
