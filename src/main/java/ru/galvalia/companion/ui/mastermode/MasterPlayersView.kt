/*
 * Lists a project's players for the master and, on tap, swaps the list for a detail view of that
 * player. Both views load through Graph.repository into an Async state inside a LaunchedEffect
 * keyed on a tick counter. ErrorBox's retry bumps tick, which restarts the effect and loads again.
 * The open player is kept in remembered state at the top of MasterPlayersView. While it is set,
 * the function renders only the detail and returns early. The detail's back action clears it,
 * which brings the list back.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.MasterPlayerDetailDto
import ru.galvalia.companion.data.api.MasterPlayerDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.chat.UnreadBadge
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.stacks.StackRow
import ru.galvalia.companion.ui.theme.AppColors

/** Игроки проекта; нажатие открывает характеристики, предметы и навыки игрока. */
@Composable
fun MasterPlayersView(projectId: String) {
    // Null means the list is shown. This is plain remember, so the open player is kept only while
    // this composable stays in composition.
    val openState: MutableState<MasterPlayerDto?> = remember { mutableStateOf(null) }
    openState.value?.let { player ->
        MasterPlayerDetail(projectId, player) { openState.value = null }
        // Returning here skips the list's state and effect below, so they leave composition. When
        // the detail is closed they start again from Loading and fetch the players anew.
        return
    }
    // Serves only to restart the effect below; no code reads its value.
    var tick by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Async<List<MasterPlayerDto>>>(Async.Loading) }
    // Re-runs whenever tick changes. The repository's Result is folded into Success with the list,
    // or into Error with the exception's message. A null message falls back to the fixed text.
    LaunchedEffect(tick) {
        state = Graph.repository.masterPlayers(projectId)
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить игроков") })
    }
    when (val s = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { tick++ }
        is Async.Success -> {
            val items = s.data
            // A successful but empty response shows a placeholder instead of an empty list.
            if (items.isEmpty()) {
                EmptyBox("Игроков нет.")
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by player_id, so each row's state follows its player when the
                    // list changes. LazyColumn requires these keys to be unique within one
                    // response.
                    items(
                        count = items.size,
                        key = { index -> items[index].player_id },
                        contentType = { null },
                    ) { index ->
                        val dto = items[index]
                        // The click captures this row's dto, so tapping stores exactly this player in openState,
                        // replacing any earlier one.
                        PlayerRow(dto) { openState.value = dto }
                    }
                }
            }
        }
    }
}

/** Строка списка игроков: портрет, имя, непрочитанные. */
@Composable
fun PlayerRow(player: MasterPlayerDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(AppColors.card),
                contentAlignment = Alignment.Center,
            ) {
                // assetUrl maps the portrait hash to an address or null. With null, the circle
                // shows the name's first character instead, or nothing at all for an empty name.
                val url = ServerAuth.assetUrl(player.portrait_hash)
                if (url != null) {
                    AsyncImage(url, player.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(player.name.take(1), color = AppColors.textSecondary)
                }
            }
            // Takes the remaining width, so the unread badge is pushed to the row's end.
            Text(
                player.name,
                Modifier.weight(1f),
                color = AppColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The badge appears only for a positive count; zero shows nothing.
            if (player.unread > 0) UnreadBadge(player.unread)
        }
    }
}

/** Карточка игрока для мастера: характеристики, предметы, навыки. */
@Composable
private fun MasterPlayerDetail(projectId: String, player: MasterPlayerDto, onBack: () -> Unit) {
    // Same tick-and-effect pattern as the list: the ErrorBox retry increments tick, which reloads
    // this player's detail.
    var tick by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Async<MasterPlayerDetailDto>>(Async.Loading) }
    LaunchedEffect(tick) {
        state = Graph.repository.masterPlayerDetail(projectId, player.player_id)
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить игрока") })
    }
    // The back button and name stay visible in every state, so the master can leave during loading
    // or after an error.
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = AppColors.textSecondary)
            }
            Text(player.name, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        when (val s = state) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(s.message) { tick++ }
            is Async.Success -> {
                val d = s.data
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each header is emitted even when its section is empty, so an empty section
                    // shows only its title.
                    item { DetailHeader("Характеристики") }
                    items(count = d.characteristics.size) { index ->
                        val (name, value) = d.characteristics.entries.elementAt(index)
                        Row {
                            Text(name, Modifier.weight(1f), color = AppColors.textSecondary)
                            Text(value.toString(), color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                        }
                    }
                    item { DetailHeader("Предметы") }
                    // Inventory rows reuse StackRow with empty tap and long-press handlers. The
                    // master can see the stacks but cannot act on them here.
                    items(count = d.inventory.size) { index ->
                        StackRow(d.inventory[index], onTap = {}, onLongPress = {})
                    }
                    item { DetailHeader("Навыки") }
                    items(count = d.skills.size) { index ->
                        val skill = d.skills[index]
                        // A blank rank shows just the skill name. Otherwise the text reads "name ·
                        // rank".
                        Text(
                            if (skill.rank.isNotBlank()) "${skill.name} · ${skill.rank}" else skill.name,
                            color = AppColors.textPrimary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Section title in the accent colour. The top padding separates it from the previous section's
 * rows.
 */
@Composable
private fun DetailHeader(title: String) {
    Text(
        title,
        Modifier.padding(top = 8.dp),
        color = AppColors.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
