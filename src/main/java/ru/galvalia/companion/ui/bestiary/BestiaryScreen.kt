package ru.galvalia.companion.ui.bestiary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CropTransformation
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.theme.rarityColors

/**
 * «Бестиарий» — существа, открытые мастером, с поиском по названию и виду.
 * Нажатие на карточку раскрывает описание, защиту, атаки и добычу.
 */
@Composable
fun BestiaryScreen(model: BestiaryViewModel = viewModel()) {
    KeepFresh(model.sections)
    val query = remember { mutableStateOf("") }
    val openId = remember { mutableStateOf<String?>(null) }

    when (val s = model.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { model.load() }
        is Async.Success -> {
            if (s.data.isEmpty()) {
                EmptyBox("Вы пока не встречали существ.")
                return
            }
            val q = query.value.trim().lowercase()
            val creatures = s.data.filter {
                q.isEmpty() || it.name.lowercase().contains(q) || it.kind.lowercase().contains(q)
            }
            Column(Modifier.fillMaxSize()) {
                OutlinedTextField(
                    query.value, { query.value = it },
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    placeholder = { Text("Поиск") },
                    singleLine = true,
                )
                if (creatures.isEmpty()) {
                    EmptyBox("Ничего не найдено.")
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(creatures, key = { it.id }) { c ->
                            CreatureCard(c, openId.value == c.id) {
                                openId.value = if (openId.value == c.id) null else c.id
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CreatureCard(creature: CreatureDto, expanded: Boolean, onClick: () -> Unit) {
    Card(
        onClick, Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val url = ServerAuth.assetUrl(creature.image_hash)
                if (url != null) {
                    val request = ImageRequest.Builder(LocalContext.current)
                        .data(url)
                        .transformations(CropTransformation(creature.image_crop))
                        .build()
                    AsyncImage(
                        model = request,
                        contentDescription = creature.name,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(9.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(creature.name, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                    if (creature.kind.isNotBlank()) {
                        Text(creature.kind, color = AppColors.textSecondary, fontSize = 12.sp)
                    }
                }
                if (creature.danger.isNotBlank()) {
                    Text("Опасность: ${creature.danger}", color = AppColors.gold, fontSize = 12.sp)
                }
            }
            if (expanded) CreatureDetails(creature)
        }
    }
}

@Composable
private fun CreatureDetails(creature: CreatureDto) {
    if (creature.description.isNotBlank()) {
        Text(
            creature.description, color = AppColors.textSecondary,
            fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp),
        )
    }
    DetailHeader("Защита и здоровье")
    DetailLine(
        "Уклонение ${creature.dodge} · Броня ${creature.armor} · Стойкость ${creature.guard_hp} · " +
            "Здоровье ${creature.health} · Инициатива ${creature.initiative}",
    )
    creature.extra_stats.forEach { DetailLine("${it.name}: ${it.value}") }
    if (creature.attacks.isNotEmpty()) {
        DetailHeader("Атаки")
        creature.attacks.forEach { a ->
            val parts = listOfNotNull(
                a.name,
                "попадание +${a.to_hit}",
                a.damage.takeIf { it.isNotBlank() },
                a.damage_type.takeIf { it.isNotBlank() },
                a.reach.takeIf { it.isNotBlank() },
            )
            DetailLine(parts.joinToString(" · "))
            if (a.description.isNotBlank()) DetailLine(a.description, AppColors.textMuted)
        }
    }
    if (creature.damage_relations.isNotEmpty()) {
        DetailHeader("Урон")
        creature.damage_relations.forEach { DetailLine("${it.type}: ${it.relation}") }
    }
    if (creature.loot.isNotEmpty()) {
        DetailHeader("Добыча")
        // Loot is tinted with its rarity's border colour, the same palette as the items.
        creature.loot.forEach { DetailLine(it.name, rarityColors(it.rarity).border) }
    }
}

@Composable
private fun DetailHeader(title: String) {
    Text(
        title, color = AppColors.accent, fontSize = 13.sp,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
private fun DetailLine(text: String, color: Color = AppColors.textSecondary) {
    Text(text, color = color, fontSize = 12.sp)
}
