package ru.galvalia.companion.ui.maps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.TitanColors
import ru.galvalia.companion.ui.theme.TitanType

private const val BADGE_DECODE_PX = 512

// События проекта, по которым экран карт перезагружает данные.
internal val MAP_EVENTS: Set<String> =
    setOf("maps_changed", "areas_changed", "project_status", "notes_changed") +
        catalog("maps", "areas", "characters", "players", "project")

/**
 * Карты, которые мастер открыл игроку. Тап по карте открывает её детальный экран,
 * «назад» возвращает к предыдущей карте или к списку.
 */
@Composable
fun MapsScreen(model: MapsViewModel = viewModel()) {
    // Стек открытых карт; пустой — показываем список.
    val openSlug = model.stack
    // Enabled only while a map is open, so at the list level the system back gesture passes to
    // outer handlers. Each press pops one map, returning to the previous one.
    BackHandler(enabled = openSlug.isNotEmpty()) { openSlug.removeAt(openSlug.lastIndex) }
    // The top of the stack is the visible map; the early return keeps the list from composing
    // beneath it.
    openSlug.lastOrNull()?.let { slug ->
        MapDetail(
            slug,
            onBack = { openSlug.removeAt(openSlug.lastIndex) },
            onOpenDerived = { openSlug.add(it) },
        )
        return
    }
    when (val s = model.atlas) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message, onRetry = { model.load() })
        is Async.Success -> if (s.data.isEmpty()) {
            EmptyBox("Мастер пока не открыл ни одной карты.")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique within the list; Compose throws on a duplicate id. Keying by
                // id keeps items stable when the data reloads.
                items(s.data, key = { it.id }) { map ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = TitanColors.card),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { openSlug.add(map.slug) },
                    ) {
                        Row(Modifier.fillMaxWidth().padding(12.dp)) {
                            // The weighted title takes the remaining width, so the layer count
                            // always stays visible at the right edge.
                            Text(
                                map.title,
                                style = TitanType.displayS,
                                color = TitanColors.text,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                "${map.layers.size} ${layerWord(map.layers.size)}",
                                style = TitanType.caption,
                                color = TitanColors.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}
